/*
 * Defines a one-method Binder callback that carries a single boolean across processes. Stub turns
 * an incoming transaction into a globalOcChanged call on the implementation. Proxy, which
 * asInterface returns when the binder is remote, packs the flag as an int and waits for the reply
 * before returning.
 */
package com.welvavex.empower.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOvercurrentListener extends IInterface {
    void globalOcChanged(boolean active) throws RemoteException;

    public abstract class Stub extends Binder implements IOvercurrentListener {
        private static final String DESCRIPTOR = "com.welvavex.empower.internal.IOvercurrentListener";
        static final int TRANSACTION_globalOcChanged = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; an in-process binder gives the implementation itself; any
         * other binder gives a fresh Proxy.
         */
        public static IOvercurrentListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IOvercurrentListener)) {
                return (IOvercurrentListener) localInterface;
            }
            return new Proxy(binder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only code 1 and the descriptor query are handled here; every other code goes to
            // Binder's default handling.
            if (code != TRANSACTION_globalOcChanged) {
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            // The boolean crosses as an int, and any nonzero value means true, so a peer that
            // sends 2 is still read as active.
            globalOcChanged(data.readInt() != 0);
            reply.writeNoException();
            return true;
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IOvercurrentListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void globalOcChanged(boolean active) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 for true and 0 for false, the encoding the stub's nonzero test
                    // expects.
                    data.writeInt(active ? 1 : 0);
                    // This is a two-way call with flags 0, so an implementation that blocks also
                    // holds this caller until it returns.
                    this.mRemote.transact(TRANSACTION_globalOcChanged, data, reply, 0);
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
