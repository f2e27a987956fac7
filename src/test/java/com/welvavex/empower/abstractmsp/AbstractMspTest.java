package com.welvavex.empower.abstractmsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.welvavex.empower.EmpowerHost;
import com.welvavex.empower.ModuleManager;
import com.welvavex.empower.ModuleStatus.ErrorCode;
import com.welvavex.empower.internal.RemoteCallResult;
import com.welvavex.empower.modulemanagerservice.ModuleManagerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Runs the abstract service against a connected client of a two-bay service whose bay 0 already
 * has a module, with the platform's USB service replaced by a proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractMspTest {
    private static final String ASSET = "agent_credentials.xml";
    private static final UsbDevice IN_BAY0 = EmpowerHost.usbDevice("/dev/bus/usb/001/004");
    private static final UsbDevice NO_BAY = EmpowerHost.usbDevice("/dev/bus/usb/009/001");

    public static class Agent extends AbstractAgent {
        /**
         * Tests point this at a missing file to make the credentials read fail.
         */
        String asset = ASSET;
        /**
         * Set by onShutdown, so tests can see the agent was shut down.
         */
        boolean down;

        public Agent(Context context) {
            super(context);
        }

        @Override
        public String getCredentialsXml() throws IOException {
            return readAssetsFile(asset);
        }

        @Override
        protected void onShutdown() {
            down = true;
        }
    }

    public static class Service extends AbstractManagerService<Agent> {
        /**
         * Every agent made is kept here so tests can check it after the service has let it go.
         */
        final List<Agent> created = new ArrayList<>();

        @Override
        protected Agent createAgent(Context baseCtx) {
            created.add(new Agent(baseCtx));
            return created.get(created.size() - 1);
        }

        @Override
        protected IBinder getBinder(Intent intent) {
            return new Binder();
        }
    }

    // Permission requests that reached the platform's USB service, with their PendingIntents
    private final List<Object[]> asked = new ArrayList<>();
    private Application app;
    private ServiceController<Service> controller;
    private Service service;
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ModuleManagerService mms = new ModuleManagerService("/dev/bus/usb/001/", "/dev/bus/usb/002/");
        // Bay 0 reports a module before the client connects, so claims there reach the service's
        // authorization and are refused.
        mms.setFakePortAttachedStatus(0, true, new RemoteCallResult());
        EmpowerHost.install(app, "1.0.0", mms);
        ShadowServiceManager.addBinderService(Context.USB_SERVICE, IUsbManager.class,
                (IUsbManager) Proxy.newProxyInstance(IUsbManager.class.getClassLoader(),
                        new Class<?>[] {IUsbManager.class}, (proxy, method, args) -> {
                            // Only permission requests are recorded: the device is argument 0 and
                            // the PendingIntent is argument 2. Every call returns null.
                            if (method.getName().equals("requestDevicePermission")) {
                                asked.add(args);
                            }
                            return null;
                        }));
        // Created without the controller, which would idle the main looper and connect the manager
        controller = Robolectric.buildService(Service.class);
        service = controller.get();
        // Starts connecting the manager; the connection lands only when the main looper is idled.
        service.onCreate();
    }

    @After
    public void tearDown() {
        // Null when a test destroyed the service itself.
        if (controller != null) {
            controller.destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(String action, UsbDevice device) {
        // Each start gets the next id, so getStopSelfId shows which start stopped the service.
        service.onStartCommand(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device), 0, ++startId);
    }

    /**
     * Replies to the first request as the platform would, through its PendingIntent, with the
     * device and the answer.
     */
    private void answer(boolean granted) throws PendingIntent.CanceledException {
        ((PendingIntent) asked.get(0)[2]).send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, IN_BAY0)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    // The agent was made, its claim refused by the stand-in, and it was shut down with the service.
    private void assertClaimRefused() throws Exception {
        assertEquals(1, service.created.size());
        assertTrue(service.created.get(0).down);
        assertEquals(0, service.getAgentCount());
        assertEquals(ErrorCode.AUTHORIZATION_FAILED, service.getModuleMananger().getModuleStatus(0).getErrorCode());
        // The service stopped itself with the latest start's id once nothing was left to do.
        assertEquals(startId, shadowOf(service).getStopSelfId());
    }

    @Test
    public void startBeforeConnectionIsQueuedUntilConnected() {
        start(UsbManager.ACTION_USB_DEVICE_ATTACHED, IN_BAY0);
        // Not connected yet: the start is held and no permission is asked until the idle.
        assertNull(service.getModuleMananger());
        assertTrue(asked.isEmpty());
        idle();
        assertNotNull(service.getModuleMananger());
        assertEquals(1, asked.size());
        assertEquals(IN_BAY0, asked.get(0)[0]);
        start(UsbManager.ACTION_USB_DEVICE_ATTACHED, IN_BAY0);
        assertEquals(2, asked.size());
        // Asking permission makes no agent; only a granted answer does.
        assertTrue(service.created.isEmpty());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void otherActionOrNoDeviceFailsAndStopsIdleService() {
        idle();
        start(UsbManager.ACTION_USB_DEVICE_DETACHED, IN_BAY0);
        // A detach action is not handled and stops the idle service with that start's id; a
        // missing device does the same.
        assertEquals(1, shadowOf(service).getStopSelfId());
        start(UsbManager.ACTION_USB_DEVICE_ATTACHED, null);
        assertEquals(2, shadowOf(service).getStopSelfId());
        assertTrue(asked.isEmpty());
    }

    @Test
    public void deviceOutsideEveryBayIsIgnored() {
        idle();
        start(UsbManager.ACTION_USB_DEVICE_ATTACHED, NO_BAY);
        idle();
        assertTrue(asked.isEmpty());
        assertTrue(service.created.isEmpty());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void permissionGrantedByBroadcastMakesAgent() throws Exception {
        idle();
        start(UsbManager.ACTION_USB_DEVICE_ATTACHED, IN_BAY0);
        // A denial makes nothing, and the grant after it makes the agent.
        answer(false);
        assertTrue(service.created.isEmpty());
        answer(true);
        assertClaimRefused();
        // Only this app's own PendingIntent can deliver a permission result to the service
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.intentFilter.hasAction(
                app.getPackageName() + ".USB_PERMISSION") && (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
    }

    @Test
    public void permissionAlreadyHeldMakesAgentAtOnce() throws Exception {
        app.getSystemService(UsbManager.class).grantPermission(IN_BAY0);
        start(UsbManager.ACTION_USB_DEVICE_ATTACHED, IN_BAY0);
        idle();
        // The permission is already held, so the agent is made without asking.
        assertTrue(asked.isEmpty());
        assertClaimRefused();
    }

    @Test
    public void boundServiceIsNotStoppedWhileIdle() {
        idle();
        controller.bind();
        start(UsbManager.ACTION_USB_DEVICE_DETACHED, IN_BAY0);
        // A bound service stays up while idle; unbinding stops it with the pending start's id.
        assertFalse(shadowOf(service).isStoppedBySelf());
        controller.unbind();
        assertEquals(1, shadowOf(service).getStopSelfId());
    }

    @Test
    public void destroyReleasesManager() {
        idle();
        controller.destroy();
        // Cleared so tearDown does not destroy twice.
        controller = null;
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(app.getPackageName() + ".USB_PERMISSION")));
    }

    @Test
    public void agentClaimRefusedLeavesNoAdapter() throws Exception {
        idle();
        ModuleManager mgr = service.getModuleMananger();
        Agent agent = new Agent(app);
        // Without a manager the device is refused before any claim.
        assertFalse(agent.setNewUsbDevice(IN_BAY0));
        agent.setModuleManager(mgr);
        agent.asset = "missing.xml";
        assertFalse(agent.setNewUsbDevice(IN_BAY0));
        assertFalse(agent.setNewUsbDevice(NO_BAY));
        // A failed credentials read or a device outside every bay leaves bay 0 untouched.
        assertEquals(ErrorCode.NO_ERROR, mgr.getModuleStatus(0).getErrorCode());
        agent.asset = ASSET;
        assertFalse(agent.setNewUsbDevice(IN_BAY0));
        // Only a real claim reaches the service, which refuses it, and the agent then keeps
        // neither adapter nor device.
        assertEquals(ErrorCode.AUTHORIZATION_FAILED, mgr.getModuleStatus(0).getErrorCode());
        assertNull(agent.getAgentAdapter());
        assertNull(agent.getUsbDevice());
        assertFalse(agent.isUsbDeviceValid());
        assertFalse(agent.powerUpFromAgentIdleIfNeeded(0));
    }

    @Test
    public void vidPidsWithSameIdsAreOneKey() {
        assertEquals(1, new HashSet<>(Arrays.asList(new VidPid(0x1234, 1), new VidPid(0x1234, 1))).size());
    }

    @Test
    public void readAssetsFileGivesEachLineWithNewline() throws Exception {
        // The path is read relative to the project directory, where Maven runs the tests.
        String file = new String(Files.readAllBytes(Paths.get("src/main/assets", ASSET)), StandardCharsets.UTF_8);
        assertTrue(file.endsWith("\n"));
        // Each line comes back with a newline, so a file ending in one reads back whole.
        assertEquals(file, new Agent(app).readAssetsFile(ASSET));
    }
}
