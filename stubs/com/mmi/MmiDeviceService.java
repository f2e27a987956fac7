package com.mmi;

import com.lovdream.devicemanager.DeviceManager;

/**
 * Stand-in for the handset vendor's {@code mmi_device} system service, which these machines lack:
 * writes the data into the node's file as the DeviceManager stand-in does, under the folder that
 * {@link DeviceManager#ROOT_PROPERTY} names.
 */
public class MmiDeviceService extends IMmiDevice.Stub {
    @Override
    public void writeForBackNode(String path, String data) {
        DeviceManager.getInstance().writeToFile(path, data);
    }
}
