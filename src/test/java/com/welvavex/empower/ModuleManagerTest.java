package com.welvavex.empower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import com.welvavex.empower.ModuleStatus.DetailedState;
import com.welvavex.empower.ModuleStatus.ErrorCode;
import com.welvavex.empower.modulemanagerservice.ModuleManagerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each test starts from a freshly installed two-bay service and one acquired client; tearDown
 * releases every client acquired through acquire.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleManagerTest {
    private static final String BAY0 = "/dev/bus/usb/001/";
    private static final String BAY1 = "/dev/bus/usb/002/";

    private final List<ModuleStatus> statuses = new ArrayList<>();
    private final List<Boolean> overcurrents = new ArrayList<>();
    private final List<ModuleManagerStatusCallback> clients = new ArrayList<>();
    private final ModuleListener moduleListener = new ModuleListener() {
        @Override
        public void statusChanged(int bayIndex, ModuleStatus status) {
            statuses.add(status);
        }

        @Override
        public void propertiesChanged(int bayIndex, HashMap<String, String> properties) {
        }
    };
    private final OvercurrentListener ocListener = overcurrents::add;
    private Application app;
    private ModuleManager mgr;
    /**
     * Counts disconnect callbacks across all clients of the test.
     */
    private int disconnects;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        EmpowerHost.install(app, "1.0.0", new ModuleManagerService(BAY0, BAY1));
        mgr = acquire();
    }

    @After
    public void tearDown() {
        for (ModuleManagerStatusCallback cb : clients) {
            ModuleManager.releaseInstance(cb);
        }
    }

    // Acquires the manager for a new client; returns what its connected callback got.
    private ModuleManager acquire() {
        final ModuleManager[] connected = new ModuleManager[1];
        ModuleManagerStatusCallback cb = new ModuleManagerStatusCallback() {
            @Override
            public void onModuleManagerConnected(ModuleManager moduleManager) {
                connected[0] = moduleManager;
            }

            @Override
            public void onModuleManagerDisconnected() {
                disconnects++;
            }
        };
        assertTrue(ModuleManager.acquireInstance(app, cb));
        // The client is recorded before idling so tearDown releases it even if the connection
        // never arrives.
        clients.add(cb);
        idle();
        return connected[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertRefused(String message, ThrowingRunnable call) {
        try {
            call.run();
            fail("expected ModuleManagerException");
        } catch (ModuleManagerException e) {
            // The message is matched by substring, so it may carry more text around it.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    private interface ThrowingRunnable {
        void run() throws ModuleManagerException;
    }

    private void assertBay(int bay, DetailedState state, ErrorCode error) throws ModuleManagerException {
        ModuleStatus status = mgr.getModuleStatus(bay);
        assertEquals(state, status.getDetailedState());
        assertEquals(error, status.getErrorCode());
        // Power is on exactly when the bay is ON_PREAUTH, for every state these tests reach.
        assertEquals(state == DetailedState.ON_PREAUTH, status.isVbusEnabled());
    }

    @Test
    public void acquireConnectsEveryClientAndLastReleaseUnbinds() throws Exception {
        assertEquals(2, mgr.getModuleBayCount());
        // A second client gets the same manager object, not a new binding.
        assertSame(mgr, acquire());

        // Releasing one of two clients leaves the service bound; only the last release unbinds,
        // after which calls fail with Disconnected.
        ModuleManager.releaseInstance(clients.remove(1));
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        ModuleManager.releaseInstance(clients.remove(0));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertRefused("Disconnected", mgr::getModuleBayCount);
    }

    @Test
    public void serviceTooOldUnparseableOrMissingIsRefused() {
        ModuleManagerStatusCallback cb = new ModuleManagerStatusCallback() {
            @Override
            public void onModuleManagerConnected(ModuleManager moduleManager) {
            }

            @Override
            public void onModuleManagerDisconnected() {
            }
        };
        // Each install replaces the package's version: too old, unparseable, then no package at
        // all, and all three refuse the acquire. cb is never added to clients, so tearDown leaves
        // it alone.
        EmpowerHost.install(app, "0.9.9", new ModuleManagerService(BAY0));
        assertFalse(ModuleManager.acquireInstance(app, cb));
        EmpowerHost.install(app, "1.0.x", new ModuleManagerService(BAY0));
        assertFalse(ModuleManager.acquireInstance(app, cb));
        shadowOf(app.getPackageManager()).removePackage(EmpowerHost.SERVICE.getPackageName());
        assertFalse(ModuleManager.acquireInstance(app, cb));
    }

    @Test
    public void readsTheBaysAndRefusesABadBayIndex() throws Exception {
        assertEquals(1, mgr.getModuleBayIndex(EmpowerHost.usbDevice(BAY1 + "004")));
        // Bus 003 matches neither bay prefix, which gives -1 rather than an exception.
        assertEquals(-1, mgr.getModuleBayIndex(EmpowerHost.usbDevice("/dev/bus/usb/003/002")));
        ModuleStatus status = mgr.getModuleStatus(1);
        assertEquals(1, status.getBayIndex());
        assertEquals(DetailedState.OFF_VACANT, status.getDetailedState());
        assertTrue(mgr.getModuleProperties(0).isEmpty());

        assertRefused("Invalid bay index: 2", () -> mgr.getModuleProperties(2));
        // Not checked by the client: the service answers through the call's result.
        assertRefused("Invalid bay index: -1", () -> mgr.getModuleStatus(-1));
    }

    @Test
    public void moduleListenerHearsAttachOnItsHandlerAndNothingAfterRemoval() throws Exception {
        mgr.addModuleListener(0, moduleListener, new Handler(Looper.getMainLooper()));
        mgr.getEmpowerHardwareForTesting().setFakeModuleAttach(0, true);
        // Nothing has arrived yet, because calls go through the given handler and run only when
        // its looper is idled.
        assertTrue(statuses.isEmpty());
        idle();
        assertEquals(2, statuses.size());
        assertEquals(DetailedState.OFF_VACANT, statuses.get(0).getDetailedState());
        assertEquals(DetailedState.ON_PREAUTH, statuses.get(1).getDetailedState());
        assertTrue(statuses.get(1).isVbusEnabled());

        mgr.removeModuleListener(0, moduleListener);
        // After removal the detach reaches no listener.
        mgr.getEmpowerHardwareForTesting().setFakeModuleAttach(0, false);
        idle();
        assertEquals(2, statuses.size());
    }

    @Test
    public void moduleListenerIsRegisteredAgainAfterAReconnect() throws Exception {
        mgr.addModuleListener(1, moduleListener, null);
        // The client's own connection is driven by hand, as the platform would drive it when the
        // service dies and restarts.
        ServiceConnection conn = shadowOf(app).getBoundServiceConnections().get(0);
        conn.onServiceDisconnected(EmpowerHost.SERVICE);
        idle();
        assertEquals(1, disconnects);

        ModuleManagerService restarted = new ModuleManagerService(BAY0, BAY1);
        // The restarted service has no listeners, so a status after the attach below proves the
        // client registered again on reconnect.
        conn.onServiceConnected(EmpowerHost.SERVICE, new EmpowerHost.Remote(restarted));
        idle();
        // Drops whatever the reconnect delivered, so only the attach is counted.
        statuses.clear();
        mgr.getEmpowerHardwareForTesting().setFakeModuleAttach(1, true);
        idle();
        assertEquals(1, statuses.size());
        assertEquals(DetailedState.ON_PREAUTH, statuses.get(0).getDetailedState());
    }

    @Test
    public void overcurrentListenerAndStatus() throws Exception {
        ModuleManager.EmpowerHardware hw = mgr.getEmpowerHardwareForTesting();
        hw.setFakeModuleAttach(0, true);
        mgr.addOvercurrentListener(ocListener, null);
        assertTrue(hw.setFakeGlobalOvercurrent(true));
        idle();
        // Adding the listener reports the current false, then the change to true.
        assertEquals(List.of(false, true), overcurrents);
        assertTrue(mgr.getOvercurrentStatus());
        // A global overcurrent turns the attached bay off with that error.
        assertBay(0, DetailedState.OFF_ERROR, ErrorCode.GLOBAL_OVERCURRENT_CONDITION);

        mgr.removeOvercurrentListener(ocListener);
        hw.setFakeGlobalOvercurrent(false);
        idle();
        assertEquals(2, overcurrents.size());
        assertFalse(mgr.getOvercurrentStatus());
        // Clearing the condition powers the bay up again without a new attach.
        assertBay(0, DetailedState.ON_PREAUTH, ErrorCode.NO_ERROR);
    }

    @Test
    public void userEnableTurnsTheBayOffAndOn() throws Exception {
        mgr.getEmpowerHardwareForTesting().setFakeModuleAttach(1, true);
        // The new state is visible as soon as the call returns, and no idle is needed.
        mgr.notifyUserEnable(1, false);
        assertBay(1, DetailedState.OFF_USER, ErrorCode.NO_ERROR);
        mgr.notifyUserEnable(1, true);
        assertBay(1, DetailedState.ON_PREAUTH, ErrorCode.NO_ERROR);
        assertRefused("Invalid bay index: 5", () -> mgr.notifyUserEnable(5, true));
    }

    @Test
    public void refusedClaimIsReportedAndNothingIsStoredForTheBay() throws Exception {
        final List<String> powerEvents = new ArrayList<>();
        ModulePowerExtension ext = new ModulePowerExtension() {
            @Override
            public void poweredOn() {
                powerEvents.add("on");
            }

            @Override
            public void poweringOff() {
                powerEvents.add("off");
            }

            @Override
            public void stateChanging(DetailedState oldState, DetailedState newState) {
                powerEvents.add("changing");
            }

            @Override
            public void stateChanged(DetailedState oldState, DetailedState newState) {
                powerEvents.add("changed");
            }
        };
        mgr.getEmpowerHardwareForTesting().setFakeModuleAttach(0, true);
        assertRefused("authorization refused", () -> mgr.claimModule(0, "<credentials/>", ext));

        ModuleStatus status = mgr.getModuleStatus(0);
        assertEquals(ErrorCode.AUTHORIZATION_FAILED, status.getErrorCode());
        assertTrue(status.isInErrorState());
        assertFalse(status.isAuthorized());
        // The refused claim never powered the bay through the extension.
        assertTrue(powerEvents.isEmpty());
        // Reads the private per-bay list: bay 0 keeps no adapter after the refused claim.
        Field agents = ModuleManager.class.getDeclaredField("mAgentAdapters");
        agents.setAccessible(true);
        assertNull(((List<?>) agents.get(mgr)).get(0));
        assertRefused("Invalid bay index: 2", () -> mgr.claimModule(2, "<credentials/>", null));
    }

    @Test
    public void fakeHardwareAttachesAndOverloadsABay() throws Exception {
        ModuleManager.EmpowerHardware hw = mgr.getEmpowerHardwareForTesting();
        assertTrue(hw.setFakeModuleAttach(1, true));
        // Setting the same value again reports no change.
        assertFalse(hw.setFakeModuleAttach(1, true));
        assertTrue(hw.setFakeModuleOvercurrent(1, true));
        assertBay(1, DetailedState.OFF_ERROR, ErrorCode.MODULE_OVERCURRENT_CONDITION);
        // An overcurrent on bay 1 leaves bay 0 as it was.
        assertBay(0, DetailedState.OFF_VACANT, ErrorCode.NO_ERROR);
        hw.setFakeModuleOvercurrent(1, false);
        // The module is still attached, so clearing the overcurrent brings the bay back on.
        assertBay(1, DetailedState.ON_PREAUTH, ErrorCode.NO_ERROR);
        assertRefused("Invalid bay index: 2", () -> hw.setFakeModuleAttach(2, true));
    }
}
