/*
 * Defines a Binder interface with nine methods for one pin: read its channel and level, switch it
 * to high-impedance, input or output mode, set an output level, add or remove a level listener,
 * and close it. Every method also takes a RemoteCallResult that the implementation fills. Stub's
 * onTransact gives each call a new RemoteCallResult and invokes the implementation. It then writes
 * the no-exception header, the return value if there is one, the int 1, and the result object.
 * Proxy reads the reply in that same order and loads the result into the caller's object with
 * readFromParcel.
 */
package com.welvavex.empower.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Across processes the RemoteCallResult argument works only as an out parameter: the
 * implementation receives a new object, and the caller's object only receives what comes back in
 * the reply.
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

    /**
     * The wire order is inputMode, firstOption, secondOption, and Stub reads the two booleans by
     * position, so swapping them on only one side swaps their meaning.
     */
    void setModeInput(String inputMode, boolean firstOption, boolean secondOption, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void setModeOutput(boolean outputOption, RemoteCallResult remoteCallResult)
            throws RemoteException;

    void setOutputLevel(boolean level, RemoteCallResult remoteCallResult)
            throws RemoteException;

    public abstract class Stub extends Binder implements IScioHostPin {
        /**
         * Every Proxy method writes this as its token, and every Stub case except the descriptor
         * query enforces it, so both processes must use the same string.
         */
        private static final String DESCRIPTOR = "com.welvavex.empower.internal.IScioHostPin";
        /**
         * Codes do not follow declaration order. They are the wire contract, so changing one breaks
         * peers built against the old codes.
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
            // Attaching the descriptor makes asInterface return this object directly to callers in
            // the same process, so those callers pass their own RemoteCallResult straight to the
            // implementation with no parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. Otherwise this returns the local implementation if
         * queryLocalInterface finds one, and a new Proxy on each call if not.
         */
        public static IScioHostPin asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IScioHostPin)) {
                return (IScioHostPin) localInterface;
            }
            return new Proxy(binder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Declared outside the switch and starting as false; only the setModeInput case sets
            // it, and only when the second flag is nonzero.
            boolean secondOption = false;
            // Descriptor queries carry no interface token, so they are answered before the switch,
            // where every other case enforces one.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getChannel:
                    // The transaction fails before the implementation runs if the caller wrote a
                    // different token, so Proxy must write the token before any argument.
                    data.enforceInterface(DESCRIPTOR);
                    // A new object is made for each call and none comes from the caller; whatever
                    // getChannel stores in it is what the proxy side receives.
                    RemoteCallResult channelResult = new RemoteCallResult();
                    int channel = getChannel(channelResult);
                    reply.writeNoException();
                    // The reply layout is the header, then the return value, then the int 1 as a
                    // presence flag, then the result object. Proxy.getChannel reads these fields
                    // in the same order.
                    reply.writeInt(channel);
                    reply.writeInt(1);
                    // The return-value flag tells writeToParcel that the object is being written
                    // as a result rather than as an argument.
                    channelResult.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_setModeHiZ:
                    data.enforceInterface(DESCRIPTOR);
                    RemoteCallResult hiZResult = new RemoteCallResult();
                    setModeHiZ(hiZResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    hiZResult.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_setModeInput:
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order the proxy writes them: the mode string, then the first
                    // flag, then the second flag.
                    String inputMode = data.readString();
                    // For example, the ints 1 then 0 give firstOption true and secondOption false;
                    // any nonzero int counts as true.
                    boolean firstOption = data.readInt() != 0;
                    if (data.readInt() != 0) {
                        secondOption = true;
                    }
                    RemoteCallResult inputResult = new RemoteCallResult();
                    setModeInput(inputMode, firstOption, secondOption, inputResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    inputResult.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_setModeOutput:
                    data.enforceInterface(DESCRIPTOR);
                    boolean outputOption = data.readInt() != 0;
                    RemoteCallResult outputResult = new RemoteCallResult();
                    setModeOutput(outputOption, outputResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    outputResult.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_setOutputLevel:
                    data.enforceInterface(DESCRIPTOR);
                    boolean outputLevel = data.readInt() != 0;
                    RemoteCallResult outputLevelResult = new RemoteCallResult();
                    setOutputLevel(outputLevel, outputLevelResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    outputLevelResult.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_getLevel:
                    data.enforceInterface(DESCRIPTOR);
                    RemoteCallResult levelResult = new RemoteCallResult();
                    boolean level = getLevel(levelResult);
                    reply.writeNoException();
                    // For getLevel the reply is the header, the level as 1 or 0, the flag 1, then
                    // the result; a true level puts the ints 1 and 1 before the result object.
                    reply.writeInt(level ? 1 : 0);
                    reply.writeInt(1);
                    levelResult.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_addLevelListener:
                    data.enforceInterface(DESCRIPTOR);
                    // The listener is rebuilt, through IScioLevelListener.Stub.asInterface, from
                    // the binder that Proxy wrote with writeStrongBinder.
                    IScioLevelListener addedListener = IScioLevelListener.Stub.asInterface(data.readStrongBinder());
                    RemoteCallResult addResult = new RemoteCallResult();
                    addLevelListener(addedListener, addResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    addResult.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_removeLevelListener:
                    data.enforceInterface(DESCRIPTOR);
                    IScioLevelListener removedListener = IScioLevelListener.Stub.asInterface(data.readStrongBinder());
                    RemoteCallResult removeResult = new RemoteCallResult();
                    removeLevelListener(removedListener, removeResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    removeResult.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_close:
                    data.enforceInterface(DESCRIPTOR);
                    RemoteCallResult closeResult = new RemoteCallResult();
                    close(closeResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    closeResult.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                // Unknown codes go to Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IScioHostPin {
            /**
             * Every method transacts on this binder, and asBinder returns it rather than this
             * proxy.
             */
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
                    data.writeInterfaceToken(DESCRIPTOR);
                    // With flags 0 the call blocks until the other side has run getChannel and
                    // written the reply.
                    this.mRemote.transact(TRANSACTION_getChannel, data, reply, 0);
                    reply.readException();
                    // The channel comes before the presence flag, matching the stub's write order;
                    // reading the flag first would misread both values.
                    int channel = reply.readInt();
                    // The stub always writes 1 here, so readFromParcel is then called on
                    // remoteCallResult, and a null argument would throw NullPointerException.
                    if (reply.readInt() != 0) {
                        remoteCallResult.readFromParcel(reply);
                    }
                    return channel;
                } finally {
                    // Both parcels are recycled in finally after the return value has been read,
                    // so they go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setModeHiZ(RemoteCallResult remoteCallResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Nothing follows the token, because setModeHiZ's only parameter is the result
                    // object, and that travels only in the reply.
                    this.mRemote.transact(TRANSACTION_setModeHiZ, data, reply, 0);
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
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(inputMode);
                    // The booleans go as the ints 1 or 0, in the order the stub reads them.
                    data.writeInt(firstOption ? 1 : 0);
                    data.writeInt(secondOption ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_setModeInput, data, reply, 0);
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
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(outputOption ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_setModeOutput, data, reply, 0);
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
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(level ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_setOutputLevel, data, reply, 0);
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
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getLevel, data, reply, 0);
                    reply.readException();
                    // The level int comes before the presence flag, and a nonzero value means
                    // true.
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
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder; otherwise its binder is written so
                    // that the other process receives a reference it can call.
                    data.writeStrongBinder(iScioLevelListener != null ? iScioLevelListener.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_addLevelListener, data, reply, 0);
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
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Uses the same binder form as addLevelListener, with a null binder for a null
                    // listener.
                    data.writeStrongBinder(iScioLevelListener != null ? iScioLevelListener.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_removeLevelListener, data, reply, 0);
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
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The reply to close still carries the result object, which is read into
                    // remoteCallResult below, as in every other method here.
                    this.mRemote.transact(TRANSACTION_close, data, reply, 0);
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
             * Returns the same descriptor that every call writes as its token.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
