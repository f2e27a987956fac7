package com.lovdream;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the interface of the handset vendor's {@code lovd_device} system service, which
 * these machines lack: only what callers use. {@link LovdreamDeviceService} implements it.
 */
public interface ILovdreamDevice extends IInterface {
    void writeToFile(String path, String value) throws RemoteException;

    abstract class Stub extends Binder implements ILovdreamDevice {
        private static final String DESCRIPTOR = "com.lovdream.ILovdreamDevice";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind {@code obj} when it runs in this process, else null. */
        public static ILovdreamDevice asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, where AIDL stubs return a Proxy.
            return local instanceof ILovdreamDevice ? (ILovdreamDevice) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
