package com.welvavex.empower.abstractmsp;

import android.hardware.usb.UsbDevice;

/**
 * Simple object to hold the VID-PID pair of a USB device, as a convenience.
 */
public class VidPid {

    private int mVid;
    private int mPid;

    /* Methods */

    private VidPid() {
        // The no-argument constructor is blocked so that every VidPid carries explicit IDs.
        throw new UnsupportedOperationException();
    }

    /**
     * Constructor. Creates a new VID-PID pair from user-provided values.
     *
     * @param vid vendor ID
     * @param pid product ID
     */
    public VidPid(int vid, int pid) {
        mVid = vid;
        mPid = pid;
    }

    /**
     * Constructor. Creates a VID-PID pair from the specified USB device.
     *
     * @param usbDevice USB device
     */
    public VidPid(UsbDevice usbDevice) {
        // The IDs are copied once, so later changes to the device are not reflected.
        mVid = usbDevice.getVendorId();
        mPid = usbDevice.getProductId();
    }

    /**
     * Get the VID.
     *
     * @return vendor ID
     */
    public int getVendorId() {
        return mVid;
    }

    /**
     * Get the PID.
     *
     * @return product ID
     */
    public int getProductId() {
        return mPid;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        } else if ((obj == null) || !(obj instanceof VidPid)) {
            return false;
        } else {

            VidPid vidPid = (VidPid) obj;

            // Equality depends only on VID and PID, as does hashCode.
            if (vidPid.mVid == mVid && vidPid.mPid == mPid) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        return 31 * mVid + mPid;
    }

    /**
     * Get the string representation of the specified USB device's VID-PID.
     *
     * @param usbDevice USB device
     * @return string representation
     */
    public static String stringifyVidPid(UsbDevice usbDevice) {
        // Example: a vendor ID of 0x1a and a product ID of 0x2b format as "VID=0x001a PID=0x002b".
        return String.format("VID=0x%04x PID=0x%04x",
                usbDevice.getVendorId(), usbDevice.getProductId());
    }
}
