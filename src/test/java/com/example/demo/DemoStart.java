package com.example.demo;

import com.lovdream.devicemanager.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;

/**
 * The demo app's start: launches MainActivity in Robolectric, taps button 1 and then button 2, and
 * prints what the power node holds after each tap. Run it with {@code mvn -q test -Dtest=DemoStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoStart {
    private static final String NODE = "/sys/class/peijian_dev/function/PeijianPowerEn";

    @Test
    public void start() throws Exception {
        // Node files are created under a fresh temporary directory rather than /sys.
        System.setProperty(DeviceManager.ROOT_PROPERTY, Files.createTempDirectory("nodes").toString());
        // Sends Robolectric's log output to stdout alongside the printed lines.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.button1).performClick();
        // readToFile returns what the node file holds under that root.
        System.out.println("after button 1, " + NODE + " holds: " + DeviceManager.getInstance().readToFile(NODE));
        activity.findViewById(R.id.button2).performClick();
        System.out.println("after button 2, " + NODE + " holds: " + DeviceManager.getInstance().readToFile(NODE));
    }
}
