package com.welvavex.empower.abstractmsp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.welvavex.empower.EmpowerHost;
import com.welvavex.empower.internal.IModuleListener;
import com.welvavex.empower.internal.RemoteCallResult;
import com.welvavex.empower.modulemanagerservice.ModuleManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.List;

/**
 * A module service provider with the least the bases ask for, started in Robolectric on the
 * stand-in Module Manager Service with a module in bay 0: a USB-device-attached start command,
 * USB permission asked and granted, an agent created whose claim the stand-in refuses (the asset
 * holds no credentials), the agent shut down and the idle service stopped. Run it with
 * {@code mvn -q test -Dtest=MspExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class MspExample {
    private static final String TAG = "MspExample";

    /**
     * The least an agent must supply: credentials read from the app's assets, and a shutdown hook
     * that only logs.
     */
    public static class ExampleAgent extends AbstractAgent {
        public ExampleAgent(Context context) {
            super(context);
        }

        @Override
        public String getCredentialsXml() throws IOException {
            return readAssetsFile("agent_credentials.xml");
        }

        @Override
        protected void onShutdown() {
            Log.i(TAG, "agent shut down");
        }
    }

    /**
     * Only agent creation and the binder are left to the subclass; the plain Binder carries no
     * interface of its own.
     */
    public static class ExampleService extends AbstractManagerService<ExampleAgent> {
        @Override
        protected ExampleAgent createAgent(Context baseCtx) {
            Log.i(TAG, "agent created");
            return new ExampleAgent(baseCtx);
        }

        @Override
        protected IBinder getBinder(Intent intent) {
            return new Binder();
        }
    }

    /**
     * Count of log entries already looked at, kept across calls so each idle() prints only new
     * lines.
     */
    private static int sShown;

    // Runs what is posted to the main looper, then prints what the bases and the stand-in logged.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; sShown < logs.size(); sShown++) {
            ShadowLog.LogItem item = logs.get(sShown);
            // Lines with other tags, such as the platform's, are dropped.
            if (item.tag.startsWith("Abstract") || item.tag.startsWith("ModuleManagerS") || item.tag.equals(TAG)) {
                System.out.println("  " + item.tag + ": " + item.msg
                        + (item.throwable == null ? "" : ": " + item.throwable.getMessage()));
            }
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Subclassed only to log each listener registration before the real one runs.
        ModuleManagerService mms = new ModuleManagerService("/dev/bus/usb/001/", "/dev/bus/usb/002/") {
            @Override
            public synchronized void addModuleListener(int bayIndex, IModuleListener listener,
                                                       RemoteCallResult rcr) throws RemoteException {
                Log.i(TAG, "listener added on bay " + bayIndex);
                super.addModuleListener(bayIndex, listener, rcr);
            }
        };
        System.out.println("--- module attached to bay 0");
        // Set before the host is installed and the service built, so the service starts with bay 0
        // occupied.
        mms.setFakePortAttachedStatus(0, true, new RemoteCallResult());
        idle();
        EmpowerHost.install(app, "1.0.0", mms);
        UsbDevice device = EmpowerHost.usbDevice("/dev/bus/usb/001/004");

        System.out.println("--- service created");
        ServiceController<ExampleService> controller = Robolectric.buildService(ExampleService.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        ExampleService service = controller.create().get();
        // Lets what onCreate posted to the main looper run before the manager is checked.
        idle();
        System.out.println("manager acquired: " + (service.getModuleMananger() != null));
        System.out.println("--- start command: USB device attached " + device.getDeviceName());
        // The start intent is the one the controller was built with.
        controller.startCommand(0, 1);
        idle();

        System.out.println("--- user grants USB permission");
        // Plays the user's answer: the permission result arrives as a broadcast whose action is
        // the package name plus .USB_PERMISSION.
        app.sendBroadcast(new Intent(app.getPackageName() + ".USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        System.out.println("agents: " + service.getAgentCount()
                + ", service stopped itself: " + shadowOf(service).isStoppedBySelf());

        System.out.println("--- service destroyed");
        controller.destroy();
        idle();
        // A non-empty list means the service unbound at least one connection on destroy.
        System.out.println("manager released: " + !shadowOf(app).getUnboundServiceConnections().isEmpty());
    }
}
