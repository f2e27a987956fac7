package com.mmi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the interface of the handset vendor's {@code mmi_device} system service, which
 * these machines lack: only what callers use. {@link MmiDeviceService} implements it.
 */
public interface IMmiDevice extends IInterface {
    void writeForBackNode(String path, String data) throws RemoteException;

    abstract class Stub extends Binder implements IMmiDevice {
        private static final String DESCRIPTOR = "com.mmi.IMmiDevice";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind {@code obj} when it runs in this process, else null. */
        public static IMmiDevice asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, where AIDL stubs return a Proxy.
            return local instanceof IMmiDevice ? (IMmiDevice) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
