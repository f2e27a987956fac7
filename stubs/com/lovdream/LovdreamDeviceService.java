package com.lovdream;

import com.lovdream.devicemanager.DeviceManager;

/**
 * Stand-in for the handset vendor's {@code lovd_device} system service, which these machines lack:
 * writes the value into the node's file as the DeviceManager stand-in does, under the folder that
 * {@link DeviceManager#ROOT_PROPERTY} names.
 */
public class LovdreamDeviceService extends ILovdreamDevice.Stub {
    @Override
    public void writeToFile(String path, String value) {
        DeviceManager.getInstance().writeToFile(path, value);
    }
}
