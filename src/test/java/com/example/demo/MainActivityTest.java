/*
 * Robolectric tests of MainActivity's two buttons against a power node kept under a temporary
 * root. Each test sets DeviceManager's root property before creating the activity, so the node
 * path resolves inside that folder. Button 1 must leave "1" in the node file, and button 2 must
 * log a read of the value already stored.
 */
package com.example.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lovdream.devicemanager.DeviceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String NODE = "/sys/class/peijian_dev/function/PeijianPowerEn";

    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void setUp() {
        // Set before the activity is created, so everything it does at start-up already uses the
        // temporary root.
        System.setProperty(DeviceManager.ROOT_PROPERTY, root.getRoot().getPath());
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void button1PowersTheAccessoryOn() throws Exception {
        activity.findViewById(R.id.button1).performClick();

        File node = new File(root.getRoot(), NODE);
        assertEquals("1", new String(Files.readAllBytes(node.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void button2ReadsTheNodeBack() throws Exception {
        // A fresh root has no parent folders for the node, so they are created before "0" is
        // written.
        File node = new File(root.getRoot(), NODE);
        node.getParentFile().mkdirs();
        Files.write(node.toPath(), "0".getBytes(StandardCharsets.UTF_8));

        activity.findViewById(R.id.button2).performClick();

        // The log line "read <node>: 0" shows that the button read back the value written above.
        assertTrue(ShadowLog.getLogsForTag("DeviceManager").stream()
                .anyMatch(log -> log.msg.equals("read " + NODE + ": 0")));
    }
}
