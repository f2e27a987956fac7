package com.welvavex.empower;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.welvavex.empower.modulemanagerservice.ModuleManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * The module-bay manager client against the stand-in Module Manager Service, handed over as a
 * remote binder would be: acquires the manager, reads the bays, listens to bay 0 while a module
 * is fake-attached and detached, tries a claim, and releases the manager. Run it with
 * {@code mvn -q test -Dtest=ModuleManagerExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleManagerExample {
    /**
     * The main looper is paused under Robolectric, so the service connection and listener
     * callbacks run only when it is idled.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String describe(ModuleStatus s) {
        return s.getDetailedState() + ", error " + s.getErrorCode()
                + ", power " + (s.isVbusEnabled() ? "on" : "off");
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EmpowerHost.install(app, "1.0.0", new ModuleManagerService("/dev/bus/usb/001/", "/dev/bus/usb/002/"));
        // This is an array so the anonymous callback can store into it.
        final ModuleManager[] manager = new ModuleManager[1];
        ModuleManagerStatusCallback client = new ModuleManagerStatusCallback() {
            @Override
            public void onModuleManagerConnected(ModuleManager moduleManager) {
                System.out.println("Module Manager connected");
                manager[0] = moduleManager;
            }

            @Override
            public void onModuleManagerDisconnected() {
                System.out.println("Module Manager disconnected");
            }
        };
        // True only means the bind was started; the connected callback arrives on the idle that
        // follows.
        System.out.println("acquireInstance: " + ModuleManager.acquireInstance(app, client));
        idle();
        ModuleManager mgr = manager[0];
        try {
            int count = mgr.getModuleBayCount();
            System.out.println("bays: " + count);
            for (int i = 0; i < count; i++) {
                System.out.println("bay " + i + ": " + describe(mgr.getModuleStatus(i)) + ", properties " + mgr.getModuleProperties(i));
            }
            // That path starts with the second bay's prefix, so index 1 is expected.
            System.out.println("/dev/bus/usb/002/007 is in bay " + mgr.getModuleBayIndex(EmpowerHost.usbDevice("/dev/bus/usb/002/007")));

            ModuleListener listener = new ModuleListener() {
                @Override
                public void statusChanged(int bayIndex, ModuleStatus status) {
                    System.out.println("  listener: bay " + bayIndex + " is " + describe(status));
                }

                @Override
                public void propertiesChanged(int bayIndex, HashMap<String, String> properties) {
                    System.out.println("  listener: bay " + bayIndex + " properties " + properties);
                }
            };
            mgr.addModuleListener(0, listener, null);
            idle();
            System.out.println("module attached to bay 0");
            mgr.getEmpowerHardwareForTesting().setFakeModuleAttach(0, true);
            idle();
            try {
                System.out.println("claiming bay 0");
                // This service refuses the claim and leaves bay 0 with AUTHORIZATION_FAILED;
                // catching it lets the example go on to detach and release.
                mgr.claimModule(0, "<credentials/>", null);
            } catch (ModuleManagerException e) {
                System.out.println("claim refused: " + e.getMessage());
            }
            // Lets the status changes from the refused claim reach the listener before the detach.
            idle();
            System.out.println("module detached from bay 0");
            mgr.getEmpowerHardwareForTesting().setFakeModuleAttach(0, false);
            idle();
            mgr.removeModuleListener(0, listener);
        } finally {
            // This is in finally so the binding is released even if a call above throws; the last
            // release unbinds the service.
            ModuleManager.releaseInstance(client);
            System.out.println("Module Manager released");
        }
    }
}
