package com.welvavex.empower.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.welvavex.empower.ModuleStatus;
import com.welvavex.empower.ScioConfiguration;

/**
 * A claimed module's control, handed out by IModuleManagerService.claimModule. Every call
 * fills in the caller's RemoteCallResult.
 */
public interface IAgentAdapter extends IInterface {
    ModuleStatus getStatus(RemoteCallResult remoteCallResult)
            throws RemoteException;

    void setProperties(HashMapWrapper properties, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void clearProperties(RemoteCallResult remoteCallResult)
            throws RemoteException;

    void notifyAgentEnable(boolean enable, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void notifyUnrecoverableError(String errorCode, String errorMsg, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void setVbusOnSuspend(boolean enable, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void setAirplaneModeSupport(boolean enable, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void release(RemoteCallResult remoteCallResult)
            throws RemoteException;

    ScioConfiguration[] getScioConfigurations(int hostPinId, RemoteCallResult remoteCallResult)
            throws RemoteException;

    IScioHostPin registerScioConfiguration(ScioConfiguration config, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void addScioConfigurationListener(IScioConfigurationListener listener, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void removeScioConfigurationListener(IScioConfigurationListener listener, RemoteCallResult remoteCallResult)
            throws RemoteException;

    public abstract class Stub extends Binder implements IAgentAdapter {
        private static final String DESCRIPTOR = "com.welvavex.empower.internal.IAgentAdapter";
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

        public Stub() {
            attachInterface(this, "com.welvavex.empower.internal.IAgentAdapter");
        }

        public static IAgentAdapter asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.welvavex.empower.internal.IAgentAdapter");
            if (localInterface != null && (localInterface instanceof IAgentAdapter)) {
                return (IAgentAdapter) localInterface;
            }
            return new Proxy(binder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1598968902) {
                reply.writeString("com.welvavex.empower.internal.IAgentAdapter");
                return true;
            }
            switch (code) {
                case 1: {
                    data.enforceInterface("com.welvavex.empower.internal.IAgentAdapter");
                    RemoteCallResult result = new RemoteCallResult();
                    ModuleStatus ret = getStatus(result);
                    reply.writeNoException();
                    if (ret != null) {
                        reply.writeInt(1);
                        ret.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.welvavex.empower.internal.IAgentAdapter");
                    HashMapWrapper properties = data.readInt() != 0 ? HashMapWrapper.CREATOR.createFromParcel(data) : null;
                    RemoteCallResult result = new RemoteCallResult();
                    setProperties(properties, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.welvavex.empower.internal.IAgentAdapter");
                    RemoteCallResult result = new RemoteCallResult();
                    clearProperties(result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.welvavex.empower.internal.IAgentAdapter");
                    boolean enable = data.readInt() != 0;
                    RemoteCallResult result = new RemoteCallResult();
                    notifyAgentEnable(enable, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.welvavex.empower.internal.IAgentAdapter");
                    String errorCode = data.readString();
                    String errorMsg = data.readString();
                    RemoteCallResult result = new RemoteCallResult();
                    notifyUnrecoverableError(errorCode, errorMsg, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                    return true;
                }
                case 6: {
                    data.enforceInterface("com.welvavex.empower.internal.IAgentAdapter");
                    boolean enable = data.readInt() != 0;
                    RemoteCallResult result = new RemoteCallResult();
                    setVbusOnSuspend(enable, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                    return true;
                }
                case 7: {
                    data.enforceInterface("com.welvavex.empower.internal.IAgentAdapter");
                    boolean enable = data.readInt() != 0;
                    RemoteCallResult result = new RemoteCallResult();
                    setAirplaneModeSupport(enable, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                    return true;
                }
                case 8: {
                    data.enforceInterface("com.welvavex.empower.internal.IAgentAdapter");
                    RemoteCallResult result = new RemoteCallResult();
                    release(result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                    return true;
                }
                case 9: {
                    data.enforceInterface("com.welvavex.empower.internal.IAgentAdapter");
                    int hostPinId = data.readInt();
                    RemoteCallResult result = new RemoteCallResult();
                    ScioConfiguration[] ret = getScioConfigurations(hostPinId, result);
                    reply.writeNoException();
                    reply.writeTypedArray(ret, 1);
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                    return true;
                }
                case 10: {
                    data.enforceInterface("com.welvavex.empower.internal.IAgentAdapter");
                    ScioConfiguration config = data.readInt() != 0 ? ScioConfiguration.CREATOR.createFromParcel(data) : null;
                    RemoteCallResult result = new RemoteCallResult();
                    IScioHostPin ret = registerScioConfiguration(config, result);
                    reply.writeNoException();
                    reply.writeStrongBinder(ret != null ? ret.asBinder() : null);
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                    return true;
                }
                case 11: {
                    data.enforceInterface("com.welvavex.empower.internal.IAgentAdapter");
                    IScioConfigurationListener listener = IScioConfigurationListener.Stub.asInterface(data.readStrongBinder());
                    RemoteCallResult result = new RemoteCallResult();
                    addScioConfigurationListener(listener, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                    return true;
                }
                case 12: {
                    data.enforceInterface("com.welvavex.empower.internal.IAgentAdapter");
                    IScioConfigurationListener listener = IScioConfigurationListener.Stub.asInterface(data.readStrongBinder());
                    RemoteCallResult result = new RemoteCallResult();
                    removeScioConfigurationListener(listener, result);
                    reply.writeNoException();
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IAgentAdapter {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public ModuleStatus getStatus(RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welvavex.empower.internal.IAgentAdapter");
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    ModuleStatus ret = reply.readInt() != 0 ? ModuleStatus.CREATOR.createFromParcel(reply) : null;
                    if (reply.readInt() != 0) {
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
                    data.writeInterfaceToken("com.welvavex.empower.internal.IAgentAdapter");
                    if (properties != null) {
                        data.writeInt(1);
                        properties.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(2, data, reply, 0);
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
                    data.writeInterfaceToken("com.welvavex.empower.internal.IAgentAdapter");
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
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
                    data.writeInterfaceToken("com.welvavex.empower.internal.IAgentAdapter");
                    data.writeInt(enable ? 1 : 0);
                    this.mRemote.transact(4, data, reply, 0);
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
                    data.writeInterfaceToken("com.welvavex.empower.internal.IAgentAdapter");
                    data.writeString(errorCode);
                    data.writeString(errorMsg);
                    this.mRemote.transact(5, data, reply, 0);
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
                    data.writeInterfaceToken("com.welvavex.empower.internal.IAgentAdapter");
                    data.writeInt(enable ? 1 : 0);
                    this.mRemote.transact(6, data, reply, 0);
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
                    data.writeInterfaceToken("com.welvavex.empower.internal.IAgentAdapter");
                    data.writeInt(enable ? 1 : 0);
                    this.mRemote.transact(7, data, reply, 0);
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
                    data.writeInterfaceToken("com.welvavex.empower.internal.IAgentAdapter");
                    this.mRemote.transact(8, data, reply, 0);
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
                    data.writeInterfaceToken("com.welvavex.empower.internal.IAgentAdapter");
                    data.writeInt(hostPinId);
                    this.mRemote.transact(9, data, reply, 0);
                    reply.readException();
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
                    data.writeInterfaceToken("com.welvavex.empower.internal.IAgentAdapter");
                    if (config != null) {
                        data.writeInt(1);
                        config.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(10, data, reply, 0);
                    reply.readException();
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
                    data.writeInterfaceToken("com.welvavex.empower.internal.IAgentAdapter");
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(11, data, reply, 0);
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
                    data.writeInterfaceToken("com.welvavex.empower.internal.IAgentAdapter");
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(12, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return "com.welvavex.empower.internal.IAgentAdapter";
            }
        }
    }
}
