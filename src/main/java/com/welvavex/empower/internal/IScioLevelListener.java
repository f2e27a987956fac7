/*
 * Binder plumbing for a callback with one method that reports a level on a channel. A caller
 * holding an IBinder calls asInterface, which returns the local object when the binder lives in
 * this process and otherwise wraps it in Proxy. Proxy writes the interface token, the channel and
 * the level as an int, then transacts code 1. Stub.onTransact checks the token, reads the same
 * fields, calls the implementer's levelChanged and writes an empty no-exception reply.
 */
package com.welvavex.empower.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback telling a SCIO host pin's new level on its channel.
 */
public interface IScioLevelListener extends IInterface {
    void levelChanged(int channel, boolean level) throws RemoteException;

    public abstract class Stub extends Binder implements IScioLevelListener {
        private static final String DESCRIPTOR = "com.welvavex.empower.internal.IScioLevelListener";
        static final int TRANSACTION_levelChanged = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IScioLevelListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface finds an object only when a Stub constructor attached it under
            // this same descriptor, so a call within the process skips parcels entirely.
            if (localInterface != null && (localInterface instanceof IScioLevelListener)) {
                return (IScioLevelListener) localInterface;
            }
            return new Proxy(binder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_levelChanged) {
                // INTERFACE_TRANSACTION is the framework's query for the descriptor; any other
                // unknown code falls to Binder's default handling.
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            // Read in the order the proxy writes: channel, then level.
            int channel = data.readInt();
            // Any nonzero int reads as true, matching the 1 or 0 the proxy writes.
            levelChanged(channel, data.readInt() != 0);
            reply.writeNoException();
            return true;
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IScioLevelListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void levelChanged(int channel, boolean level) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channel);
                    data.writeInt(level ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_levelChanged, data, reply, 0);
                    // Rethrows an exception the remote side wrote into the reply; the finally
                    // block recycles both parcels even when transact or this line throws.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
