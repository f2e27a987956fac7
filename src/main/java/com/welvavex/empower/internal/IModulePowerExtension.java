package com.welvavex.empower.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for power-sequence callbacks. Each call blocks until the other side returns and
 * throws RemoteException if that process cannot be reached.
 */
public interface IModulePowerExtension extends IInterface {
    void postPowerOn()
            throws RemoteException;

    void prePowerOff()
            throws RemoteException;

    void stateChanged(java.lang.String component, java.lang.String state)
            throws RemoteException;

    void stateChanging(java.lang.String component, java.lang.String state)
            throws RemoteException;

    public abstract class Stub extends Binder implements IModulePowerExtension {
        /**
         * Must be identical on both sides. The proxy writes this string as the interface token,
         * and onTransact rejects any other token.
         */
        private static final String DESCRIPTOR = "com.welvavex.empower.internal.IModulePowerExtension";
        /**
         * These transaction codes are the wire contract, and the proxy and onTransact repeat them
         * as literals. stateChanging is 3 and stateChanged is 4, which is not declaration order,
         * so renumbering either side breaks peers built against the other.
         */
        static final int TRANSACTION_postPowerOn = 1;
        static final int TRANSACTION_prePowerOff = 2;
        static final int TRANSACTION_stateChanged = 4;
        static final int TRANSACTION_stateChanging = 3;

        public Stub() {
            // Registering this object as the local interface lets asInterface in the same process
            // hand it back directly, with no parcels involved.
            attachInterface(this, "com.welvavex.empower.internal.IModulePowerExtension");
        }

        /**
         * A null binder gives null. An in-process Stub comes back as itself, so its methods run on
         * the caller's thread. Otherwise a new Proxy wraps the binder on every call.
         */
        public static IModulePowerExtension asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.welvavex.empower.internal.IModulePowerExtension");
            if (localInterface != null && (localInterface instanceof IModulePowerExtension)) {
                return (IModulePowerExtension) localInterface;
            }
            return new Proxy(binder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        if (code != 4) {
                            // This code is the descriptor query. It is answered with the
                            // descriptor string and skips the interface check.
                            if (code != 1598968902) {
                                return super.onTransact(code, data, reply, flags);
                            }
                            reply.writeString("com.welvavex.empower.internal.IModulePowerExtension");
                            return true;
                        }
                        // enforceInterface throws SecurityException on a token mismatch, before
                        // any argument is read.
                        data.enforceInterface("com.welvavex.empower.internal.IModulePowerExtension");
                        // Arguments are read in the order the proxy writes them: component, then
                        // state.
                        stateChanged(data.readString(), data.readString());
                        // There is no return value, so writeNoException alone lets the proxy's
                        // readException complete normally.
                        reply.writeNoException();
                        return true;
                    }
                    data.enforceInterface("com.welvavex.empower.internal.IModulePowerExtension");
                    stateChanging(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                data.enforceInterface("com.welvavex.empower.internal.IModulePowerExtension");
                prePowerOff();
                reply.writeNoException();
                return true;
            }
            data.enforceInterface("com.welvavex.empower.internal.IModulePowerExtension");
            postPowerOn();
            reply.writeNoException();
            return true;
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IModulePowerExtension {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void postPowerOn() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welvavex.empower.internal.IModulePowerExtension");
                    // Flags 0 makes the call synchronous, so the caller waits for the remote
                    // method to finish.
                    this.mRemote.transact(1, data, reply, 0);
                    // Rethrows an exception the remote side reported in the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    // Neither may be touched after this.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void prePowerOff() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welvavex.empower.internal.IModulePowerExtension");
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stateChanging(String component, String state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welvavex.empower.internal.IModulePowerExtension");
                    // A null string is allowed and arrives as null.
                    data.writeString(component);
                    data.writeString(state);
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stateChanged(String component, String state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welvavex.empower.internal.IModulePowerExtension");
                    data.writeString(component);
                    data.writeString(state);
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return "com.welvavex.empower.internal.IModulePowerExtension";
            }
        }
    }
}
