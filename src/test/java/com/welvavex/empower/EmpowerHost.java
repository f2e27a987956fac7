package com.welvavex.empower;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's part for the Module Manager client under Robolectric, shared by the example and the
 * tests: the service package installed, the service resolvable for the bind action, and a binder
 * handed to bindService as one from another process would be.
 */
public final class EmpowerHost {
    /**
     * The package and class the client binds to; the package name also keys the installed
     * PackageInfo.
     */
    public static final ComponentName SERVICE = new ComponentName(
            "com.welvavex.empower.modulemanagerservice",
            "com.welvavex.empower.modulemanagerservice.ModuleManagerService");

    private EmpowerHost() {
    }

    /**
     * @param versionName the installed service's version
     * @param service     the service's binder; calls to it go through {@link Remote}
     */
    public static void install(Application app, String versionName, IBinder service) {
        // The client reads versionName from this package, and ModuleManagerTest expects 0.9.9 and
        // 1.0.x to be refused.
        PackageInfo info = new PackageInfo();
        info.packageName = SERVICE.getPackageName();
        info.versionName = versionName;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        pm.addServiceIfNotPresent(SERVICE);
        // The filter is registered on the service just added, so resolving the bind action finds
        // it.
        pm.addIntentFilterForService(SERVICE, new IntentFilter(ModuleManager.ACTION_START_MM_SERVICE));
        // bindService for this intent hands back the Remote wrapper, never the service object, so
        // every call crosses a parcel.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ModuleManager.ACTION_START_MM_SERVICE).setComponent(SERVICE), SERVICE, new Remote(service));
    }

    /**
     * A USB device as the platform would list it, named by its device path.
     */
    public static UsbDevice usbDevice(String deviceName) {
        // Only the device name varies, and the bay lookups in the tests go by its path prefix.
        return new UsbDevice.Builder(deviceName, 0x1234, 0x0001, 0, 0, 0, "maker", "module", "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return null;
                    }
                });
    }

    /**
     * A binder standing for one in another process: it has no local interface, so asInterface
     * gives a Proxy, and every call is parcelled and handed to the target's onTransact.
     */
    public static final class Remote extends Binder {
        private final IBinder mTarget;

        public Remote(IBinder target) {
            mTarget = target;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // Having no local interface makes asInterface build a Proxy instead of casting this
            // binder.
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return mTarget.transact(code, data, reply, flags);
        }
    }
}
