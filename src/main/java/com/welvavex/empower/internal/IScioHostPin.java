package com.welvavex.empower.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method takes a caller-owned RemoteCallResult as an out parameter. Its prior contents are
 * never sent; the proxy overwrites it in place with what the remote side reports.
 */
public interface IScioHostPin extends IInterface {
    void addLevelListener(IScioLevelListener iScioLevelListener, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void close(RemoteCallResult remoteCallResult)
            throws RemoteException;

    int getChannel(RemoteCallResult remoteCallResult)
            throws RemoteException;

    boolean getLevel(RemoteCallResult remoteCallResult)
            throws RemoteException;

    void removeLevelListener(IScioLevelListener iScioLevelListener, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void setModeHiZ(RemoteCallResult remoteCallResult)
            throws RemoteException;

    void setModeInput(String inputMode, boolean firstOption, boolean secondOption, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void setModeOutput(boolean outputOption, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void setOutputLevel(boolean level, RemoteCallResult remoteCallResult)
            throws RemoteException;

    public abstract class Stub extends Binder implements IScioHostPin {
        private static final String DESCRIPTOR = "com.welvavex.empower.internal.IScioHostPin";
        /**
         * Codes do not follow declaration order, and the proxy repeats them as literals. Changing
         * one here without the matching proxy call breaks the wire contract.
         */
        static final int TRANSACTION_addLevelListener = 7;
        static final int TRANSACTION_close = 9;
        static final int TRANSACTION_getChannel = 1;
        static final int TRANSACTION_getLevel = 6;
        static final int TRANSACTION_removeLevelListener = 8;
        static final int TRANSACTION_setModeHiZ = 2;
        static final int TRANSACTION_setModeInput = 3;
        static final int TRANSACTION_setModeOutput = 4;
        static final int TRANSACTION_setOutputLevel = 5;

        public Stub() {
            attachInterface(this, "com.welvavex.empower.internal.IScioHostPin");
        }

        public static IScioHostPin asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.welvavex.empower.internal.IScioHostPin");
            if (localInterface != null && (localInterface instanceof IScioHostPin)) {
                return (IScioHostPin) localInterface;
            }
            return new Proxy(binder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Starts as false and is set only when the second option's flag is nonzero. Only case
            // 3 reads it.
            boolean secondOption = false;
            // The descriptor query is answered before the switch and skips the token check.
            if (code == 1598968902) {
                reply.writeString("com.welvavex.empower.internal.IScioHostPin");
                return true;
            }
            switch (code) {
                case 1:
                    data.enforceInterface("com.welvavex.empower.internal.IScioHostPin");
                    // The server side always starts from a fresh RemoteCallResult, which the
                    // called method fills in.
                    RemoteCallResult channelResult = new RemoteCallResult();
                    int channel = getChannel(channelResult);
                    reply.writeNoException();
                    // Reply layout: exception header, return value, presence flag 1, then the
                    // result. The proxy reads in this order, so the return value must stay ahead
                    // of the result.
                    reply.writeInt(channel);
                    reply.writeInt(1);
                    // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the object as
                    // written back to the caller.
                    channelResult.writeToParcel(reply, 1);
                    return true;
                case 2:
                    data.enforceInterface("com.welvavex.empower.internal.IScioHostPin");
                    RemoteCallResult hiZResult = new RemoteCallResult();
                    setModeHiZ(hiZResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    hiZResult.writeToParcel(reply, 1);
                    return true;
                case 3:
                    data.enforceInterface("com.welvavex.empower.internal.IScioHostPin");
                    // Read order must match the proxy: mode string, first option, then second
                    // option.
                    String inputMode = data.readString();
                    boolean firstOption = data.readInt() != 0;
                    if (data.readInt() != 0) {
                        secondOption = true;
                    }
                    RemoteCallResult inputResult = new RemoteCallResult();
                    setModeInput(inputMode, firstOption, secondOption, inputResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    inputResult.writeToParcel(reply, 1);
                    return true;
                case 4:
                    data.enforceInterface("com.welvavex.empower.internal.IScioHostPin");
                    boolean outputOption = data.readInt() != 0;
                    RemoteCallResult outputResult = new RemoteCallResult();
                    setModeOutput(outputOption, outputResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    outputResult.writeToParcel(reply, 1);
                    return true;
                case 5:
                    data.enforceInterface("com.welvavex.empower.internal.IScioHostPin");
                    boolean outputLevel = data.readInt() != 0;
                    RemoteCallResult outputLevelResult = new RemoteCallResult();
                    setOutputLevel(outputLevel, outputLevelResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    outputLevelResult.writeToParcel(reply, 1);
                    return true;
                case 6:
                    data.enforceInterface("com.welvavex.empower.internal.IScioHostPin");
                    RemoteCallResult levelResult = new RemoteCallResult();
                    boolean level = getLevel(levelResult);
                    reply.writeNoException();
                    reply.writeInt(level ? 1 : 0);
                    reply.writeInt(1);
                    levelResult.writeToParcel(reply, 1);
                    return true;
                case 7:
                    data.enforceInterface("com.welvavex.empower.internal.IScioHostPin");
                    // For a remote caller, each transaction wraps the binder in a new Proxy. Add
                    // and remove therefore receive different listener objects for the same
                    // callback, and only asBinder() identifies it across calls. A null binder
                    // yields a null listener.
                    IScioLevelListener addedListener = IScioLevelListener.Stub.asInterface(data.readStrongBinder());
                    RemoteCallResult addResult = new RemoteCallResult();
                    addLevelListener(addedListener, addResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    addResult.writeToParcel(reply, 1);
                    return true;
                case 8:
                    data.enforceInterface("com.welvavex.empower.internal.IScioHostPin");
                    IScioLevelListener removedListener = IScioLevelListener.Stub.asInterface(data.readStrongBinder());
                    RemoteCallResult removeResult = new RemoteCallResult();
                    removeLevelListener(removedListener, removeResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    removeResult.writeToParcel(reply, 1);
                    return true;
                case 9:
                    data.enforceInterface("com.welvavex.empower.internal.IScioHostPin");
                    RemoteCallResult closeResult = new RemoteCallResult();
                    close(closeResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    closeResult.writeToParcel(reply, 1);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IScioHostPin {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public int getChannel(RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welvavex.empower.internal.IScioHostPin");
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    // The return value is read before the result, matching the order onTransact
                    // writes them.
                    int channel = reply.readInt();
                    // onTransact always writes 1 here, so the caller's object is filled in place.
                    // A null remoteCallResult then throws NullPointerException.
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                    return channel;
                } finally {
                    // If the remote side throws, readException fires before the result is read and
                    // remoteCallResult is left unchanged.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setModeHiZ(RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welvavex.empower.internal.IScioHostPin");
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

            public void setModeInput(String inputMode, boolean firstOption, boolean secondOption, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welvavex.empower.internal.IScioHostPin");
                    data.writeString(inputMode);
                    // Booleans travel as 1 or 0 to match the nonzero tests in onTransact.
                    data.writeInt(firstOption ? 1 : 0);
                    data.writeInt(secondOption ? 1 : 0);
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

            public void setModeOutput(boolean outputOption, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welvavex.empower.internal.IScioHostPin");
                    data.writeInt(outputOption ? 1 : 0);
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

            public void setOutputLevel(boolean level, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welvavex.empower.internal.IScioHostPin");
                    data.writeInt(level ? 1 : 0);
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

            public boolean getLevel(RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welvavex.empower.internal.IScioHostPin");
                    this.mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    // The level comes back as an int, and nonzero means true.
                    boolean level = reply.readInt() != 0;
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                    return level;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void addLevelListener(IScioLevelListener iScioLevelListener, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welvavex.empower.internal.IScioHostPin");
                    // A null listener is sent as a null binder and reaches the remote method as
                    // null.
                    data.writeStrongBinder(iScioLevelListener != null ? iScioLevelListener.asBinder() : null);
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

            public void removeLevelListener(IScioLevelListener iScioLevelListener, RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welvavex.empower.internal.IScioHostPin");
                    data.writeStrongBinder(iScioLevelListener != null ? iScioLevelListener.asBinder() : null);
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

            public void close(RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.welvavex.empower.internal.IScioHostPin");
                    this.mRemote.transact(9, data, reply, 0);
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
                return "com.welvavex.empower.internal.IScioHostPin";
            }
        }
    }
}
