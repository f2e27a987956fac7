/*
 * Sends a module bay's status or property changes to a listener through Android Binder, which may
 * live in another process. On the sending side, Proxy writes the descriptor token, the bay index,
 * a presence flag and, if the flag is 1, the parcelable body. It then makes a synchronous transact
 * and rethrows any exception the receiver wrote into the reply. On the receiving side,
 * Stub.onTransact checks the token, reads the same fields in the same order and calls the matching
 * abstract method. asInterface chooses between the local object and a Proxy.
 */
package com.welvavex.empower.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.welvavex.empower.ModuleStatus;

/**
 * Callback telling a module bay's new status and its module's properties. Either parcelable may
 * be null, sent as a 0 presence flag.
 */
public interface IModuleListener extends IInterface {
    void statusChanged(int bayIndex, ModuleStatus status) throws RemoteException;

    void propertiesChanged(int bayIndex, HashMapWrapper properties) throws RemoteException;

    public abstract class Stub extends Binder implements IModuleListener {
        /**
         * Both ends must use this exact string: enforceInterface on the receiving side rejects a
         * call whose token differs.
         */
        private static final String DESCRIPTOR = "com.welvavex.empower.internal.IModuleListener";
        /**
         * These codes are the wire contract with the peer, so renumbering them makes older peers
         * run the wrong method.
         */
        static final int TRANSACTION_statusChanged = 1;
        static final int TRANSACTION_propertiesChanged = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * When the binder belongs to this process, the Stub itself comes back and calls skip
         * parceling; otherwise it is wrapped in a new Proxy. A null binder yields null.
         */
        public static IModuleListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IModuleListener)) {
                return (IModuleListener) localInterface;
            }
            return new Proxy(binder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query with the interface name, before any token
            // check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_statusChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    int bayIndex = data.readInt();
                    // The reads mirror Proxy's writes: the index, then the flag, then the body
                    // only when the flag is nonzero, so a flag of 0 delivers a null status.
                    statusChanged(bayIndex, data.readInt() != 0 ? ModuleStatus.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_propertiesChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    int bayIndex = data.readInt();
                    propertiesChanged(bayIndex, data.readInt() != 0 ? HashMapWrapper.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes outside 1 and 2 fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IModuleListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void statusChanged(int bayIndex, ModuleStatus status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(bayIndex);
                    if (status != null) {
                        data.writeInt(1);
                        status.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make this a blocking two-way call; the reply carries only the
                    // exception header, which readException turns back into a thrown exception.
                    this.mRemote.transact(TRANSACTION_statusChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    // The finally block returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void propertiesChanged(int bayIndex, HashMapWrapper properties) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(bayIndex);
                    if (properties != null) {
                        data.writeInt(1);
                        properties.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_propertiesChanged, data, reply, 0);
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
