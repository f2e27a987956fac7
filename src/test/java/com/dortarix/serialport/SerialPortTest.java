/*
 * Tests SerialPort's byte exchange over a socat pty pair and its power switching for each model
 * under Robolectric. Before every test, DeviceManager's root property is pointed at a fresh
 * temporary folder and two device binder services are registered. Power effects are then checked
 * through log lines that ShadowLog captures, through broadcasts recorded on the application
 * context, or through a SerialManager set as the serial system service. Tests that lower SDK_INT
 * put the saved value back in a finally block.
 */
package com.dortarix.serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.SerialManager;
import android.os.Build;

import com.lovdream.ILovdreamDevice;
import com.lovdream.LovdreamDeviceService;
import com.lovdream.devicemanager.DeviceManager;
import com.mmi.IMmiDevice;
import com.mmi.MmiDeviceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Every test that touches SerialPort lives here: one runner, one sandbox (see SerialPortRunner). */
@RunWith(SerialPortRunner.class)
public class SerialPortTest {
    /**
     * Sysfs nodes for the 3.3 V and 5 V rails; the X6 tests expect them written in opposite orders
     * for on and off.
     */
    private static final String V3 = "/sys/class/ext_dev/function/ext_dev_3v3_enable";
    private static final String V5 = "/sys/class/ext_dev/function/ext_dev_5v_enable";

    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Node paths then resolve inside this test's temporary folder, so no node exists until
        // code writes one.
        System.setProperty(DeviceManager.ROOT_PROPERTY, root.getRoot().getPath());
        // Both binders are registered for every test; the X6 test names lovd_device and the X6P
        // test names mmi_device as the route of its node writes.
        ShadowServiceManager.addBinderService("lovd_device", ILovdreamDevice.class, new LovdreamDeviceService());
        ShadowServiceManager.addBinderService("mmi_device", IMmiDevice.class, new MmiDeviceService());
    }

    @After
    public void tearDown() {
        // Clearing the property keeps this test's temporary root from reaching later tests in the
        // same sandbox.
        System.clearProperty(DeviceManager.ROOT_PROPERTY);
    }

    /**
     * Messages under one tag that start with the prefix, in the order they were logged.
     */
    private static List<String> logs(String tag, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith(prefix)).collect(Collectors.toList());
    }

    /** The native power-control calls made, in order (the node is missing here, so each is logged). */
    private static List<String> nativeCalls() {
        // Keeps only setPower(...) and setControl(...) lines and cuts each at its first colon, so
        // "setControl(0x20, 1): ..." becomes "setControl(0x20, 1)".
        return logs("serial_port", "set").stream().filter(msg -> msg.matches("set(Power|Control)\\(.*"))
                .map(msg -> msg.substring(0, msg.indexOf(':'))).collect(Collectors.toList());
    }

    @Test
    public void exchangesBytesBothWaysAndCloses() throws Exception {
        try (PtyPair pty = new PtyPair();
             FileInputStream otherIn = new FileInputStream(pty.second);
             FileOutputStream otherOut = new FileOutputStream(pty.second)) {
            SerialPort port = new SerialPort(new File(pty.first), 9600, 0);

            // The bytes include 0x7f and 0xff, so any change to high or top-range values shows up
            // in the comparison.
            port.getOutputStream().write(new byte[] {1, 2, 0x7f, (byte) 0xff});
            assertArrayEquals(new byte[] {1, 2, 0x7f, (byte) 0xff}, PtyPair.read(otherIn, 4));
            // Newline and NUL check that control bytes reach the port's input exactly as written.
            otherOut.write(new byte[] {'\n', 0, 3});
            assertArrayEquals(new byte[] {'\n', 0, 3}, PtyPair.read(port.getInputStream(), 3));

            port.close();
            // Once the port is closed, writing through its old stream must fail with IOException.
            assertThrows(IOException.class, () -> port.getOutputStream().write(1));
        }
    }

    @Test
    public void refusesAMissingDeviceAndAnUnsupportedRate() throws Exception {
        // A path under the empty temporary folder cannot exist, so opening it must fail.
        assertThrows(IOException.class, () -> new SerialPort(new File(root.getRoot(), "ttyS9"), 9600, 0));
        try (PtyPair pty = new PtyPair()) {
            // 12345 is not a standard baud rate, so even a real pty must be refused.
            assertThrows(IOException.class, () -> new SerialPort(new File(pty.first), 12345, 0));
        }
    }

    @Test
    public void x6PowersOn3v3Then5vThroughLovdDevice() {
        ShadowBuild.setModel("NAUTIZ_X6");
        SerialPort.setDevicePower(context, true);
        // Power-on writes 1 to the 3.3 V node first, then to the 5 V node.
        assertEquals(Arrays.asList("write " + V3 + ": 1", "write " + V5 + ": 1"), logs("DeviceManager", "write"));
    }

    @Test
    public void x6pPowersOff5vThen3v3ThroughMmiDevice() {
        ShadowBuild.setModel("NAUTIZ_X6P");
        SerialPort.setDevicePower(context, false);
        // Power-off reverses that order, writing 0 to the 5 V node before the 3.3 V node.
        assertEquals(Arrays.asList("write " + V5 + ": 0", "write " + V3 + ": 0"), logs("DeviceManager", "write"));
    }

    @Test
    public void x2OnOSendsTheEmshRequestsThenPowersPorts2And3() {
        ShadowBuild.setModel("Nautiz X2");
        SerialPort.setDevicePower(context, true);

        // Exactly two broadcasts, in order: the first carries the request command with arg1 1, the
        // second arg1 0.
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals("android.intent.extra.EMSH_REQUEST", sent.get(0).getAction());
        assertEquals("emsh.REQUEST_ENABLE_EMSH_SERVICE", sent.get(0).getStringExtra("cmd"));
        assertEquals(1, sent.get(0).getIntExtra("arg1", -1));
        assertEquals(0, sent.get(1).getIntExtra("arg1", -1));
        // Then one setPower call and two setControl calls for each of ports 2 and 3, all with
        // value 1.
        assertEquals(Arrays.asList("setPower(23)", "setControl(0x20, 1)", "setControl(0x22, 1)",
                "setControl(0x30, 1)", "setControl(0x32, 1)"), nativeCalls());
    }

    @Test
    public void x2BeforeOSkipsTheRequestsAndPort2() {
        int sdk = Build.VERSION.SDK_INT;
        ShadowBuild.setModel("Nautiz X2");
        // N_MR1 lies below O, so setDevicePower takes its pre-O branch.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            SerialPort.setDevicePower(context, true);
            assertEquals(0, shadowOf(context).getBroadcastIntents().size());
            // Clearing the log leaves only the calls made during power-off for the next assertion.
            ShadowLog.clear();
            SerialPort.setDevicePower(context, false);
            // Before O, power-off expects setPower(24) and only the two port 3 controls, 0x31 and
            // 0x33, each with 0.
            assertEquals(Arrays.asList("setPower(24)", "setControl(0x31, 0)", "setControl(0x33, 0)"), nativeCalls());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void x81SwitchesTtyS1ThroughSerialManager() {
        SerialManager serialManager = new SerialManager();
        ShadowContextImpl contextImpl = Shadow.extract(context.getBaseContext());
        // This SerialManager is returned for SERIAL_SERVICE, so the mode it records can be read
        // back.
        contextImpl.setSystemService(Context.SERIAL_SERVICE, serialManager);
        ShadowBuild.setModel("Nautiz X81");

        SerialPort.setDevicePower(context, true);
        assertEquals(SerialManager.SERIAL_MODE.MODE_RS232, serialManager.getSerialMode("/dev/ttyS1"));
        SerialPort.setDevicePower(context, false);
        assertEquals(SerialManager.SERIAL_MODE.MODE_POWER_OFF, serialManager.getSerialMode("/dev/ttyS1"));
    }

    @Test
    public void otherModelsThrow() {
        ShadowBuild.setModel("Pixel 9");
        // A model outside the supported set must raise an unchecked exception.
        assertThrows(RuntimeException.class, () -> SerialPort.setDevicePower(context, true));
    }

    @Test
    public void serialPathByModelAndApiLevel() {
        int sdk = Build.VERSION.SDK_INT;
        try {
            // The default Robolectric model and SDK level give /dev/ttyS0; each later check keeps
            // SDK_INT at N_MR1 and changes only the model.
            assertEquals("/dev/ttyS0", SerialPort.getSerialPath());
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
            assertEquals("/dev/ttyMT3", SerialPort.getSerialPath());
            ShadowBuild.setModel("NAUTIZ_X6");
            assertEquals("/dev/ttyHSL1", SerialPort.getSerialPath());
            ShadowBuild.setModel("NAUTIZ_X6P");
            assertEquals("/dev/ttyHSL1", SerialPort.getSerialPath());
            ShadowBuild.setModel("Nautiz X81");
            assertEquals("/dev/ttyS1", SerialPort.getSerialPath());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void x6pBackNodeWrittenThroughMmiDevice() {
        // No model is set here; the value is expected to be written straight to the given node.
        SerialPort.setNx6pBackNode("/sys/class/back_dev/node", "on");
        assertEquals(Arrays.asList("write /sys/class/back_dev/node: on"), logs("DeviceManager", "write"));
    }
}
