/*
 * Defines the binder contract for one call that carries a byte array each way. A Stub serves the
 * call and a Proxy makes it. A client turns an IBinder into the interface through asInterface. A
 * local Stub is called directly. Otherwise a Proxy writes the interface token and request into a
 * Parcel and transacts. On the serving side, onTransact checks the token, reads the array, calls
 * the implementation, and writes a no-exception marker and then the result, which the Proxy reads
 * back in that order.
 */
package com.welvavex.bluebottle.remoteapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The receiver service's single entry point: a serialized ServiceMethod goes in, a serialized
 * ServiceMethodReturnVal comes back. Either array may be null.
 */
public interface IBlueBottleService extends IInterface {
    byte[] BluebottleServiceFunction(byte[] request) throws RemoteException;

    public abstract class Stub extends Binder implements IBlueBottleService {
        /**
         * Written first in every request and checked by enforceInterface, so both ends must use
         * the same string; asInterface also uses it to find a local implementation.
         */
        private static final String DESCRIPTOR = "com.welvavex.bluebottle.remoteapi.IBlueBottleService";
        static final int TRANSACTION_BluebottleServiceFunction = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface returns it, letting
            // same-process callers skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a local Stub is returned as is; any other binder is wrapped in
         * a Proxy.
         */
        public static IBlueBottleService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IBlueBottleService)) {
                return (IBlueBottleService) localInterface;
            }
            return new Proxy(binder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_BluebottleServiceFunction) {
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Throws if the caller didn't write this descriptor first, so a parcel meant for
            // another interface is rejected before its array is read.
            data.enforceInterface(DESCRIPTOR);
            byte[] result = BluebottleServiceFunction(data.createByteArray());
            // Must precede the payload, because the Proxy's readException consumes this marker
            // before createByteArray.
            reply.writeNoException();
            // writeByteArray marks null with a length of -1, which createByteArray turns back
            // into null.
            reply.writeByteArray(result);
            return true;
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IBlueBottleService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public byte[] BluebottleServiceFunction(byte[] request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(request);
                    // Flags 0 make this a synchronous call that waits for the reply.
                    this.mRemote.transact(TRANSACTION_BluebottleServiceFunction, data, reply, 0);
                    // Rethrows an exception written into the reply in place of the no-exception
                    // marker.
                    reply.readException();
                    return reply.createByteArray();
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
