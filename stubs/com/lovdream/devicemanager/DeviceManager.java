package com.lovdream.devicemanager;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the handset vendor's device API, which these machines lack. It writes and reads a
 * device node's file for real; the system property {@link #ROOT_PROPERTY} names a folder that node
 * paths are taken under (the real path when it is unset), so a run here can use a temporary folder.
 */
public class DeviceManager {
    public static final String ROOT_PROPERTY = "devicemanager.root";
    private static final String TAG = "DeviceManager";
    private static final DeviceManager sInstance = new DeviceManager();

    public static DeviceManager getInstance() {
        return sInstance;
    }

    /** The node's file: {@code path} under the folder that {@link #ROOT_PROPERTY} names. */
    private static File nodeFile(String path) {
        String root = System.getProperty(ROOT_PROPERTY);
        return root == null ? new File(path) : new File(root, path);
    }

    public void writeToFile(String path, String value) {
        File node = nodeFile(path);
        try {
            node.getParentFile().mkdirs();
            Files.write(node.toPath(), value.getBytes(StandardCharsets.UTF_8));
            Log.d(TAG, "write " + path + ": " + value);
        } catch (IOException e) {
            Log.e(TAG, "write " + path + " failed", e);
        }
    }

    public String readToFile(String path) {
        try {
            String text = new String(Files.readAllBytes(nodeFile(path).toPath()), StandardCharsets.UTF_8);
            Log.d(TAG, "read " + path + ": " + text);
            return text;
        } catch (IOException e) {
            Log.e(TAG, "read " + path + " failed", e);
            return null;
        }
    }
}
