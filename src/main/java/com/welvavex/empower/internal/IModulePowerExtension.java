/*
 * Defines a Binder contract that carries four notifications from one process to another: two with
 * no arguments, and two that each carry a pair of strings. A receiving side extends Stub and
 * implements the four methods, and onTransact turns each incoming transaction code into the
 * matching call. A caller gets an IModulePowerExtension from asInterface. In the same process that
 * is the implementation itself; otherwise it is a Proxy that writes the interface token and
 * arguments, makes a blocking transact, and rethrows any exception the other side reported. Both
 * sides must write and read the fields in the same order, because the parcel has no other framing.
 */
package com.welvavex.empower.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method may throw RemoteException when the transaction itself fails, for example when the
 * other process has died.
 */
public interface IModulePowerExtension extends IInterface {
    void postPowerOn()
            throws RemoteException;

    void prePowerOff()
            throws RemoteException;

    /**
     * The strings travel as component first, then state, and Stub reads them by position, so
     * swapping the parameters on only one side would swap their meanings on the other.
     */
    void stateChanged(String component, String state)
            throws RemoteException;

    void stateChanging(String component, String state)
            throws RemoteException;

    public abstract class Stub extends Binder implements IModulePowerExtension {
        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
         * so both processes must hold the identical string or calls fail before reaching the
         * implementation.
         */
        private static final String DESCRIPTOR = "com.welvavex.empower.internal.IModulePowerExtension";
        /**
         * These transaction codes are the wire contract. stateChanging is 3 and stateChanged is 4,
         * which is not declaration order, so renumbering breaks peers built against the old codes.
         */
        static final int TRANSACTION_postPowerOn = 1;
        static final int TRANSACTION_prePowerOff = 2;
        static final int TRANSACTION_stateChanged = 4;
        static final int TRANSACTION_stateChanging = 3;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, which is how
            // asInterface skips the Proxy for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the object itself for a local binder; otherwise it
         * returns a new Proxy on every call, so two results for one binder need not be the same
         * object.
         */
        public static IModulePowerExtension asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IModulePowerExtension)) {
                return (IModulePowerExtension) localInterface;
            }
            return new Proxy(binder);
        }

        /**
         * Tests codes 1, 2, 3 and 4 in turn, then the standard descriptor query, and hands
         * anything else to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_postPowerOn) {
                if (code != TRANSACTION_prePowerOff) {
                    if (code != TRANSACTION_stateChanging) {
                        if (code != TRANSACTION_stateChanged) {
                            if (code != INTERFACE_TRANSACTION) {
                                return super.onTransact(code, data, reply, flags);
                            }
                            // A descriptor query carries no interface token, so this branch
                            // answers without calling enforceInterface.
                            reply.writeString(DESCRIPTOR);
                            return true;
                        }
                        data.enforceInterface(DESCRIPTOR);
                        // Reads component first and state second, the order Proxy.stateChanged
                        // writes them in.
                        stateChanged(data.readString(), data.readString());
                        // Writes the header that Proxy's readException consumes; if the
                        // implementation throws, control never reaches this line.
                        reply.writeNoException();
                        return true;
                    }
                    data.enforceInterface(DESCRIPTOR);
                    stateChanging(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                prePowerOff();
                reply.writeNoException();
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            postPowerOn();
            reply.writeNoException();
            return true;
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IModulePowerExtension {
            /**
             * All calls are sent through this binder, and asBinder returns it, so passing this
             * proxy to asInterface again yields a Proxy on the same binder.
             */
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
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call: transact blocks until the other side has
                    // run postPowerOn and filled reply.
                    this.mRemote.transact(TRANSACTION_postPowerOn, data, reply, 0);
                    // Rethrows here an exception the other side wrote into the reply; otherwise it
                    // only consumes the no-exception header.
                    reply.readException();
                } finally {
                    // The parcels go back to the pool in finally, so they are released even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void prePowerOff() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_prePowerOff, data, reply, 0);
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
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(component);
                    data.writeString(state);
                    this.mRemote.transact(TRANSACTION_stateChanging, data, reply, 0);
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
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(component);
                    data.writeString(state);
                    this.mRemote.transact(TRANSACTION_stateChanged, data, reply, 0);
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
