/*
 * Defines a two-method Binder callback in which each method carries one nullable ScioConfiguration
 * across processes. Proxy writes a presence flag and, when the value is not null, the object's own
 * parcel form after it. Stub reads the flag and either rebuilds the object through
 * ScioConfiguration.CREATOR or passes null. Both sides must agree on this layout and on the order
 * of the object's fields, because nothing else in the parcel marks where the data begins or ends.
 */
package com.welvavex.empower.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.welvavex.empower.ScioConfiguration;

public interface IScioConfigurationListener extends IInterface {
    void configurationDeregistered(ScioConfiguration scioConfiguration)
            throws RemoteException;

    void configurationRegistered(ScioConfiguration scioConfiguration)
            throws RemoteException;

    public abstract class Stub extends Binder implements IScioConfigurationListener {
        private static final String DESCRIPTOR = "com.welvavex.empower.internal.IScioConfigurationListener";
        /**
         * Deregistered is 2 and registered is 1; peers built against these codes depend on them.
         */
        static final int TRANSACTION_configurationDeregistered = 2;
        static final int TRANSACTION_configurationRegistered = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local implementation when one is attached in this
         * process, and a new Proxy otherwise.
         */
        public static IScioConfigurationListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IScioConfigurationListener)) {
                return (IScioConfigurationListener) localInterface;
            }
            return new Proxy(binder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This stays null and becomes the argument whenever the incoming presence flag is 0.
            ScioConfiguration configuration = null;
            if (code != TRANSACTION_configurationRegistered) {
                if (code != TRANSACTION_configurationDeregistered) {
                    if (code != INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                // A flag of 0 delivers null. Any nonzero flag means the configuration's fields
                // follow, and CREATOR reads them from the current parcel position.
                configurationDeregistered(data.readInt() != 0 ? ScioConfiguration.CREATOR.createFromParcel(data) : configuration);
                reply.writeNoException();
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            configurationRegistered(data.readInt() != 0 ? ScioConfiguration.CREATOR.createFromParcel(data) : configuration);
            reply.writeNoException();
            return true;
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IScioConfigurationListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /**
             * Returns the wrapped remote binder rather than this proxy, so the object can be
             * passed on and unwrapped again.
             */
            public IBinder asBinder() {
                return this.mRemote;
            }

            public void configurationRegistered(ScioConfiguration scioConfiguration) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // For example, a non-null configuration is sent as the token, the int 1, then
                    // whatever writeToParcel writes; null is sent as the token and the int 0, with
                    // nothing after it.
                    if (scioConfiguration != null) {
                        data.writeInt(1);
                        scioConfiguration.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Blocks until the other side has called configurationRegistered and replied,
                    // after which readException rethrows any exception that side reported.
                    this.mRemote.transact(TRANSACTION_configurationRegistered, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void configurationDeregistered(ScioConfiguration scioConfiguration) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (scioConfiguration != null) {
                        data.writeInt(1);
                        scioConfiguration.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Same layout as configurationRegistered; only the transaction code differs,
                    // so that code alone tells the receiver which method to call.
                    this.mRemote.transact(TRANSACTION_configurationDeregistered, data, reply, 0);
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
