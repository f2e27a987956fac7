/*
 * Defines the binder contract through which a client drives one module it has claimed. A Stub
 * unpacks calls for the service implementation, and a Proxy packs them on the client side. Each
 * method takes a RemoteCallResult that is never sent: the Stub creates a fresh one, lets the
 * implementation fill it, and writes it after any return value, and the Proxy copies it into the
 * caller's object. Every reply has the no-exception marker, then the return value if any, then a 1
 * and the result, and both sides must keep exactly that order. Pin handles and listeners cross as
 * binder objects, other values as ints, strings or parcelables.
 */
package com.welvavex.empower.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.welvavex.empower.ModuleStatus;
import com.welvavex.empower.ScioConfiguration;

/**
 * A claimed module's control, handed out by IModuleManagerService.claimModule. Every call
 * fills in the caller's RemoteCallResult.
 */
public interface IAgentAdapter extends IInterface {
    /**
     * Returns null when the implementation has no status; the Proxy turns the 0 marker back into
     * null.
     */
    ModuleStatus getStatus(RemoteCallResult remoteCallResult)
            throws RemoteException;

    /**
     * A null wrapper is sent as a lone 0 marker and reaches the implementation as null.
     */
    void setProperties(HashMapWrapper properties, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void clearProperties(RemoteCallResult remoteCallResult)
            throws RemoteException;

    /**
     * The flag crosses as an int, 1 for true and 0 for false, and the Stub treats any non-zero
     * value as true.
     */
    void notifyAgentEnable(boolean enable, RemoteCallResult remoteCallResult)
            throws RemoteException;

    /**
     * The error code crosses as a plain string, so both sides must agree on its spelling; either
     * string may be null.
     */
    void notifyUnrecoverableError(String errorCode, String errorMsg, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void setVbusOnSuspend(boolean enable, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void setAirplaneModeSupport(boolean enable, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void release(RemoteCallResult remoteCallResult)
            throws RemoteException;

    /**
     * The pin id is sent as a raw int, and a null array from the implementation reaches the caller
     * as null.
     */
    ScioConfiguration[] getScioConfigurations(int hostPinId, RemoteCallResult remoteCallResult)
            throws RemoteException;

    /**
     * A non-null result is a handle on a binder object in the service process, so calls on it
     * travel back there.
     */
    IScioHostPin registerScioConfiguration(ScioConfiguration config, RemoteCallResult remoteCallResult)
            throws RemoteException;

    /**
     * The listener crosses as a binder, so the service calls back into the caller's process
     * through it.
     */
    void addScioConfigurationListener(IScioConfigurationListener listener, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void removeScioConfigurationListener(IScioConfigurationListener listener, RemoteCallResult remoteCallResult)
            throws RemoteException;

    /**
     * Service-side base class: the implementation extends it and supplies the twelve methods, and
     * onTransact maps each transaction code to one of them.
     */
    public abstract class Stub extends Binder implements IAgentAdapter {
        /**
         * Sent first in every request and checked by enforceInterface in each case, so a parcel
         * meant for another interface is rejected; asInterface also uses it to find a local
         * implementation.
         */
        private static final String DESCRIPTOR = "com.welvavex.empower.internal.IAgentAdapter";
        /**
         * Codes run 1 to 12 in method order, and Stub and Proxy share these constants, so a peer
         * built with different numbers would run the wrong method.
         */
        static final int TRANSACTION_getStatus = 1;
        static final int TRANSACTION_setProperties = 2;
        static final int TRANSACTION_clearProperties = 3;
        static final int TRANSACTION_notifyAgentEnable = 4;
        static final int TRANSACTION_notifyUnrecoverableError = 5;
        static final int TRANSACTION_setVbusOnSuspend = 6;
        static final int TRANSACTION_setAirplaneModeSupport = 7;
        static final int TRANSACTION_release = 8;
        static final int TRANSACTION_getScioConfigurations = 9;
        static final int TRANSACTION_registerScioConfiguration = 10;
        static final int TRANSACTION_addScioConfigurationListener = 11;
        static final int TRANSACTION_removeScioConfigurationListener = 12;

        /**
         * Lets queryLocalInterface return this Stub, so a caller in the same process gets it from
         * asInterface and calls it without parceling.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a local Stub with this descriptor is returned as is, and any
         * other binder becomes a Proxy that forwards each call through transact.
         */
        public static IAgentAdapter asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IAgentAdapter)) {
                return (IAgentAdapter) localInterface;
            }
            return new Proxy(binder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answered before the switch and without enforceInterface, since a descriptor query
            // carries no interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    // Starts empty and is filled only by the implementation; nothing from the
                    // caller's RemoteCallResult is read from data.
                    RemoteCallResult result = new RemoteCallResult();
                    ModuleStatus ret = getStatus(result);
                    reply.writeNoException();
                    // Writes 1 and then the status, or 0 alone, so the Proxy can tell a null
                    // return from a present one.
                    if (ret != null) {
                        reply.writeInt(1);
                        ret.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    // Always 1, since the result here is never null; the Proxy still checks the
                    // marker and leaves the caller's object untouched on 0.
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_setProperties: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the 1/0 marker the Proxy wrote before the wrapper; 0 means null
                    // properties.
                    HashMapWrapper properties = data.readInt() != 0 ? HashMapWrapper.CREATOR.createFromParcel(data) : null;
                    RemoteCallResult result = new RemoteCallResult();
                    setProperties(properties, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_clearProperties: {
                    data.enforceInterface(DESCRIPTOR);
                    RemoteCallResult result = new RemoteCallResult();
                    clearProperties(result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_notifyAgentEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int means true, matching the 1 or 0 the Proxy writes.
                    boolean enable = data.readInt() != 0;
                    RemoteCallResult result = new RemoteCallResult();
                    notifyAgentEnable(enable, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_notifyUnrecoverableError: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order written: error code first, then message.
                    String errorCode = data.readString();
                    String errorMsg = data.readString();
                    RemoteCallResult result = new RemoteCallResult();
                    notifyUnrecoverableError(errorCode, errorMsg, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_setVbusOnSuspend: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean enable = data.readInt() != 0;
                    RemoteCallResult result = new RemoteCallResult();
                    setVbusOnSuspend(enable, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_setAirplaneModeSupport: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean enable = data.readInt() != 0;
                    RemoteCallResult result = new RemoteCallResult();
                    setAirplaneModeSupport(enable, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_release: {
                    data.enforceInterface(DESCRIPTOR);
                    RemoteCallResult result = new RemoteCallResult();
                    release(result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getScioConfigurations: {
                    data.enforceInterface(DESCRIPTOR);
                    int hostPinId = data.readInt();
                    RemoteCallResult result = new RemoteCallResult();
                    ScioConfiguration[] ret = getScioConfigurations(hostPinId, result);
                    reply.writeNoException();
                    // Written before the result to match the Proxy, which calls createTypedArray
                    // before reading the result marker; a null array reads back as null.
                    reply.writeTypedArray(ret, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_registerScioConfiguration: {
                    data.enforceInterface(DESCRIPTOR);
                    // Uses the same marker scheme as the properties, so 0 gives a null
                    // configuration.
                    ScioConfiguration config = data.readInt() != 0 ? ScioConfiguration.CREATOR.createFromParcel(data) : null;
                    RemoteCallResult result = new RemoteCallResult();
                    IScioHostPin ret = registerScioConfiguration(config, result);
                    reply.writeNoException();
                    // Sends the pin's binder, not a copy, so the client's later calls reach this
                    // process; a null pin goes out as a null binder.
                    reply.writeStrongBinder(ret != null ? ret.asBinder() : null);
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_addScioConfigurationListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // Turns the binder sent by the Proxy back into a listener, so callbacks reach
                    // the client's object.
                    IScioConfigurationListener listener = IScioConfigurationListener.Stub.asInterface(data.readStrongBinder());
                    RemoteCallResult result = new RemoteCallResult();
                    addScioConfigurationListener(listener, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_removeScioConfigurationListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IScioConfigurationListener listener = IScioConfigurationListener.Stub.asInterface(data.readStrongBinder());
                    RemoteCallResult result = new RemoteCallResult();
                    removeScioConfigurationListener(listener, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                // Codes outside 1 to 12 get Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Returns itself, so writing this Stub into a parcel passes the live object that the other
         * side can call.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client side of every call. Each method takes two pooled Parcels, writes the token and
         * arguments, transacts synchronously, reads the reply in the Stub's write order, and
         * recycles both Parcels in finally whether or not the call threw.
         */
        private static class Proxy implements IAgentAdapter {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /**
             * Returns the remote binder, so passing this Proxy on sends the service's object
             * rather than the wrapper.
             */
            public IBinder asBinder() {
                return this.mRemote;
            }

            public ModuleStatus getStatus(RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call wait for the reply; without it there would be nothing
                    // to read below.
                    this.mRemote.transact(TRANSACTION_getStatus, data, reply, 0);
                    // Rethrows an exception written in place of the no-exception marker, before
                    // any reply data is read.
                    reply.readException();
                    // The status marker must be read before the result marker, the order the Stub
                    // wrote them.
                    ModuleStatus ret = reply.readInt() != 0 ? ModuleStatus.CREATOR.createFromParcel(reply) : null;
                    if (reply.readInt() != 0) {
                        // remoteCallResult must be non-null, since the Stub always writes 1 here
                        // and this fills the caller's object in place.
                        remoteCallResult.readFromParcel(reply);
                    }
                    return ret;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setProperties(HashMapWrapper properties, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Null properties are sent as a lone 0, so the Stub's marker check reads them
                    // as null.
                    if (properties != null) {
                        data.writeInt(1);
                        // Flags 0 because the wrapper is an argument, not a return value.
                        properties.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_setProperties, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void clearProperties(RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_clearProperties, data, reply, 0);
                    reply.readException();
                    // Only the result comes back, as there is no return value.
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void notifyAgentEnable(boolean enable, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // true is sent as 1 and false as 0.
                    data.writeInt(enable ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_notifyAgentEnable, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void notifyUnrecoverableError(String errorCode, String errorMsg, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Code before message, the order the Stub reads them back.
                    data.writeString(errorCode);
                    data.writeString(errorMsg);
                    this.mRemote.transact(TRANSACTION_notifyUnrecoverableError, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setVbusOnSuspend(boolean enable, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enable ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_setVbusOnSuspend, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setAirplaneModeSupport(boolean enable, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enable ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_setAirplaneModeSupport, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void release(RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends only the token; the outcome is reported through the result alone.
                    this.mRemote.transact(TRANSACTION_release, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public ScioConfiguration[] getScioConfigurations(int hostPinId, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as a raw int with no range check on this side.
                    data.writeInt(hostPinId);
                    this.mRemote.transact(TRANSACTION_getScioConfigurations, data, reply, 0);
                    reply.readException();
                    // Read before the result marker because the Stub wrote the array first.
                    ScioConfiguration[] ret = reply.createTypedArray(ScioConfiguration.CREATOR);
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                    return ret;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public IScioHostPin registerScioConfiguration(ScioConfiguration config, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (config != null) {
                        data.writeInt(1);
                        config.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_registerScioConfiguration, data, reply, 0);
                    reply.readException();
                    // Wraps the returned binder as a pin handle whose calls go back to the
                    // service; the result marker and result follow it.
                    IScioHostPin ret = IScioHostPin.Stub.asInterface(reply.readStrongBinder());
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                    return ret;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void addScioConfigurationListener(IScioConfigurationListener listener, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the listener's own binder so the service can call back into this
                    // process; a null listener sends a null binder.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_addScioConfigurationListener, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void removeScioConfigurationListener(IScioConfigurationListener listener, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the listener's binder the same way addScioConfigurationListener does.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_removeScioConfigurationListener, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Returns the descriptor locally, without a transaction.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
