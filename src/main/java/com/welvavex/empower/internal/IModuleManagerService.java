/*
 * Carries calls from clients to the module manager over Android Binder: bay count and lookup,
 * status and properties, listener registration, overcurrent state, user enable, module claims and
 * fake status setters. For every call that takes a RemoteCallResult, Stub.onTransact builds a
 * fresh result, calls the abstract method and writes four things in order: the exception header,
 * the return value (if any), a presence flag of 1 and the filled result. Proxy writes the
 * arguments, makes a synchronous transact and reads the reply in that same order. It copies the
 * result into the caller's object with readFromParcel, so that argument serves only as output.
 * Listener, power extension and agent adapter objects cross as binders, which are rewrapped
 * through their own Stub.asInterface.
 */
package com.welvavex.empower.internal;

import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.welvavex.empower.ModuleStatus;

/**
 * The Module Manager Service's API: reads and watches the module bays and hands out claims.
 * Calls that can fail fill in the caller's RemoteCallResult; the reply carries the exception
 * header, the return value, then the result.
 */
public interface IModuleManagerService extends IInterface {
    int getModuleBayCount()
            throws RemoteException;

    int getModuleBayIndex(UsbDevice usbDevice)
            throws RemoteException;

    ModuleStatus getModuleStatus(int bayIndex, RemoteCallResult remoteCallResult)
            throws RemoteException;

    HashMapWrapper getModuleProperties(int bayIndex, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void addModuleListener(int bayIndex, IModuleListener listener, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void removeModuleListener(int bayIndex, IModuleListener listener, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void addOvercurrentListener(IOvercurrentListener listener, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void removeOvercurrentListener(IOvercurrentListener listener, RemoteCallResult remoteCallResult)
            throws RemoteException;

    boolean getOvercurrentStatus(RemoteCallResult remoteCallResult)
            throws RemoteException;

    void notifyUserEnable(int bayIndex, boolean enable, RemoteCallResult remoteCallResult)
            throws RemoteException;

    IAgentAdapter claimModule(IBinder token, int bayIndex, String credentials, IModulePowerExtension powerExt, RemoteCallResult remoteCallResult)
            throws RemoteException;

    boolean setFakeOvercurrentStatus(boolean overcurrent, RemoteCallResult remoteCallResult)
            throws RemoteException;

    boolean setFakePortOvercurrentStatus(int bayIndex, boolean overcurrent, RemoteCallResult remoteCallResult)
            throws RemoteException;

    boolean setFakePortAttachedStatus(int bayIndex, boolean attached, RemoteCallResult remoteCallResult)
            throws RemoteException;

    public abstract class Stub extends Binder implements IModuleManagerService {
        /**
         * This name is written as the interface token by every Proxy method and checked by
         * enforceInterface in every Stub case, so both sides must agree on it.
         */
        private static final String DESCRIPTOR = "com.welvavex.empower.internal.IModuleManagerService";
        /**
         * Codes 1 to 14 are the wire contract: Stub dispatches on them and Proxy sends them, so
         * renumbering or reordering breaks any peer that still uses the old values.
         */
        static final int TRANSACTION_getModuleBayCount = 1;
        static final int TRANSACTION_getModuleBayIndex = 2;
        static final int TRANSACTION_getModuleStatus = 3;
        static final int TRANSACTION_getModuleProperties = 4;
        static final int TRANSACTION_addModuleListener = 5;
        static final int TRANSACTION_removeModuleListener = 6;
        static final int TRANSACTION_addOvercurrentListener = 7;
        static final int TRANSACTION_removeOvercurrentListener = 8;
        static final int TRANSACTION_getOvercurrentStatus = 9;
        static final int TRANSACTION_notifyUserEnable = 10;
        static final int TRANSACTION_claimModule = 11;
        static final int TRANSACTION_setFakeOvercurrentStatus = 12;
        static final int TRANSACTION_setFakePortOvercurrentStatus = 13;
        static final int TRANSACTION_setFakePortAttachedStatus = 14;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local Stub when the binder lives in this process, so calls run directly
         * without parceling; any other non-null binder is wrapped in a new Proxy; null gives null.
         */
        public static IModuleManagerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IModuleManagerService)) {
                return (IModuleManagerService) localInterface;
            }
            return new Proxy(binder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's descriptor query is answered with the interface name, before any
            // token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getModuleBayCount: {
                    data.enforceInterface(DESCRIPTOR);
                    // A call with no arguments: after the token, the reply is just the exception
                    // header followed by one int.
                    int ret = getModuleBayCount();
                    reply.writeNoException();
                    reply.writeInt(ret);
                    return true;
                }
                case TRANSACTION_getModuleBayIndex: {
                    data.enforceInterface(DESCRIPTOR);
                    // A presence flag precedes the device, and a flag of 0 passes null to
                    // getModuleBayIndex without reading a body.
                    UsbDevice usbDevice = data.readInt() != 0 ? UsbDevice.CREATOR.createFromParcel(data) : null;
                    int ret = getModuleBayIndex(usbDevice);
                    reply.writeNoException();
                    reply.writeInt(ret);
                    return true;
                }
                case TRANSACTION_getModuleStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int bayIndex = data.readInt();
                    // The result is built on this side and never read from data, so whatever the
                    // caller's RemoteCallResult held before the call does not reach the
                    // implementation.
                    RemoteCallResult result = new RemoteCallResult();
                    ModuleStatus ret = getModuleStatus(bayIndex, result);
                    reply.writeNoException();
                    // A null return is sent as flag 0 with no body, which Proxy turns back into
                    // null.
                    if (ret != null) {
                        reply.writeInt(1);
                        ret.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    // The flag is always 1 here because result is never null, so Proxy's flag
                    // check always passes and it reads the result back.
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getModuleProperties: {
                    data.enforceInterface(DESCRIPTOR);
                    int bayIndex = data.readInt();
                    RemoteCallResult result = new RemoteCallResult();
                    HashMapWrapper ret = getModuleProperties(bayIndex, result);
                    reply.writeNoException();
                    if (ret != null) {
                        reply.writeInt(1);
                        ret.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_addModuleListener: {
                    data.enforceInterface(DESCRIPTOR);
                    int bayIndex = data.readInt();
                    // asInterface hands over the local listener when it lives in this process and
                    // a new Proxy otherwise, so two calls for the same remote listener produce
                    // different Java objects; a null binder becomes a null listener.
                    IModuleListener listener = IModuleListener.Stub.asInterface(data.readStrongBinder());
                    RemoteCallResult result = new RemoteCallResult();
                    addModuleListener(bayIndex, listener, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_removeModuleListener: {
                    data.enforceInterface(DESCRIPTOR);
                    int bayIndex = data.readInt();
                    IModuleListener listener = IModuleListener.Stub.asInterface(data.readStrongBinder());
                    RemoteCallResult result = new RemoteCallResult();
                    removeModuleListener(bayIndex, listener, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_addOvercurrentListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // Overcurrent listeners are unwrapped the same way as module listeners,
                    // through their own Stub.asInterface, with no bay index before them.
                    IOvercurrentListener listener = IOvercurrentListener.Stub.asInterface(data.readStrongBinder());
                    RemoteCallResult result = new RemoteCallResult();
                    addOvercurrentListener(listener, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_removeOvercurrentListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IOvercurrentListener listener = IOvercurrentListener.Stub.asInterface(data.readStrongBinder());
                    RemoteCallResult result = new RemoteCallResult();
                    removeOvercurrentListener(listener, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getOvercurrentStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    RemoteCallResult result = new RemoteCallResult();
                    boolean ret = getOvercurrentStatus(result);
                    reply.writeNoException();
                    // Booleans cross as ints: 1 for true, 0 for false.
                    reply.writeInt(ret ? 1 : 0);
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_notifyUserEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    int bayIndex = data.readInt();
                    // Any nonzero int reads as true, so a peer that sends 2 still enables.
                    boolean enable = data.readInt() != 0;
                    RemoteCallResult result = new RemoteCallResult();
                    notifyUserEnable(bayIndex, enable, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_claimModule: {
                    data.enforceInterface(DESCRIPTOR);
                    // The token is read as a raw binder with no interface wrapping, so the
                    // implementation gets the same binder object the client passed, or a proxy to
                    // it.
                    IBinder token = data.readStrongBinder();
                    int bayIndex = data.readInt();
                    // The order is the token, then the bay index, then the credentials string
                    // (which may be null), then the power extension binder; it must match the
                    // writes in Proxy.claimModule exactly.
                    String credentials = data.readString();
                    IModulePowerExtension powerExt = IModulePowerExtension.Stub.asInterface(data.readStrongBinder());
                    RemoteCallResult result = new RemoteCallResult();
                    IAgentAdapter ret = claimModule(token, bayIndex, credentials, powerExt, result);
                    reply.writeNoException();
                    // The returned adapter crosses as its binder, and null is allowed; Proxy
                    // rewraps it through IAgentAdapter.Stub.asInterface.
                    reply.writeStrongBinder(ret != null ? ret.asBinder() : null);
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_setFakeOvercurrentStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    // Unlike the other setters, this one has no bay index, so the overcurrent flag
                    // comes directly after the token.
                    boolean overcurrent = data.readInt() != 0;
                    RemoteCallResult result = new RemoteCallResult();
                    boolean ret = setFakeOvercurrentStatus(overcurrent, result);
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_setFakePortOvercurrentStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int bayIndex = data.readInt();
                    boolean overcurrent = data.readInt() != 0;
                    RemoteCallResult result = new RemoteCallResult();
                    boolean ret = setFakePortOvercurrentStatus(bayIndex, overcurrent, result);
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_setFakePortAttachedStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int bayIndex = data.readInt();
                    boolean attached = data.readInt() != 0;
                    RemoteCallResult result = new RemoteCallResult();
                    boolean ret = setFakePortAttachedStatus(bayIndex, attached, result);
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                default:
                    // Codes this interface does not define go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IModuleManagerService {
            /**
             * This is the remote service's binder, and every Proxy method sends its transaction
             * through it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public int getModuleBayCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the transact call blocking, so the reply is filled before
                    // readInt runs.
                    this.mRemote.transact(TRANSACTION_getModuleBayCount, data, reply, 0);
                    // If the service wrote an exception, readException rethrows it here and the
                    // return value is never read.
                    reply.readException();
                    int ret = reply.readInt();
                    return ret;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getModuleBayIndex(UsbDevice usbDevice) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (usbDevice != null) {
                        data.writeInt(1);
                        // Flag 0 is used for a null device, matching the Stub's read; passing 0 to
                        // writeToParcel means this is not a return value.
                        usbDevice.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_getModuleBayIndex, data, reply, 0);
                    reply.readException();
                    int ret = reply.readInt();
                    return ret;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public ModuleStatus getModuleStatus(int bayIndex, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(bayIndex);
                    this.mRemote.transact(TRANSACTION_getModuleStatus, data, reply, 0);
                    reply.readException();
                    // Reads follow the Stub's write order: the status flag and body first, then
                    // the result flag and body. Swapping them would misread the stream.
                    ModuleStatus ret = reply.readInt() != 0 ? ModuleStatus.CREATOR.createFromParcel(reply) : null;
                    // The Stub always writes 1 here, so readFromParcel always runs and fills the
                    // caller's object in place; a null remoteCallResult therefore throws
                    // NullPointerException at this point.
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                    return ret;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public HashMapWrapper getModuleProperties(int bayIndex, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(bayIndex);
                    this.mRemote.transact(TRANSACTION_getModuleProperties, data, reply, 0);
                    reply.readException();
                    HashMapWrapper ret = reply.readInt() != 0 ? HashMapWrapper.CREATOR.createFromParcel(reply) : null;
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                    return ret;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void addModuleListener(int bayIndex, IModuleListener listener, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(bayIndex);
                    // A null listener is sent as a null binder, which the Stub side turns back
                    // into a null listener.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_addModuleListener, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void removeModuleListener(int bayIndex, IModuleListener listener, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(bayIndex);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_removeModuleListener, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void addOvercurrentListener(IOvercurrentListener listener, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_addOvercurrentListener, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void removeOvercurrentListener(IOvercurrentListener listener, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The listener goes by binder, so the service sees the same binder object it
                    // got when the listener was added, even though the Java wrapper around it
                    // differs.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_removeOvercurrentListener, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean getOvercurrentStatus(RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getOvercurrentStatus, data, reply, 0);
                    reply.readException();
                    boolean ret = reply.readInt() != 0;
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                    return ret;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void notifyUserEnable(int bayIndex, boolean enable, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(bayIndex);
                    data.writeInt(enable ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_notifyUserEnable, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public IAgentAdapter claimModule(IBinder token, int bayIndex, String credentials, IModulePowerExtension powerExt, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The token is written unwrapped, so the service receives this binder rather
                    // than an interface.
                    data.writeStrongBinder(token);
                    data.writeInt(bayIndex);
                    data.writeString(credentials);
                    data.writeStrongBinder(powerExt != null ? powerExt.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_claimModule, data, reply, 0);
                    reply.readException();
                    // A null binder in the reply yields a null adapter; otherwise the caller gets
                    // the local object or a new Proxy.
                    IAgentAdapter ret = IAgentAdapter.Stub.asInterface(reply.readStrongBinder());
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                    return ret;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean setFakeOvercurrentStatus(boolean overcurrent, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The fake overcurrent flag goes as 1 or 0 and is the only argument after the
                    // token.
                    data.writeInt(overcurrent ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_setFakeOvercurrentStatus, data, reply, 0);
                    reply.readException();
                    boolean ret = reply.readInt() != 0;
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                    return ret;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean setFakePortOvercurrentStatus(int bayIndex, boolean overcurrent, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(bayIndex);
                    data.writeInt(overcurrent ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_setFakePortOvercurrentStatus, data, reply, 0);
                    reply.readException();
                    boolean ret = reply.readInt() != 0;
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                    return ret;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean setFakePortAttachedStatus(int bayIndex, boolean attached, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(bayIndex);
                    data.writeInt(attached ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_setFakePortAttachedStatus, data, reply, 0);
                    reply.readException();
                    // The boolean return is read before the result flag, matching the Stub's write
                    // order.
                    boolean ret = reply.readInt() != 0;
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                    return ret;
                } finally {
                    // The finally block recycles both parcels whether transact succeeds, fails or
                    // readException throws.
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
