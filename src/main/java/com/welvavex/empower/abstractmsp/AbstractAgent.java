package com.welvavex.empower.abstractmsp;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.welvavex.empower.AgentAdapter;
import com.welvavex.empower.ModuleManager;
import com.welvavex.empower.ModuleManagerException;
import com.welvavex.empower.ModulePowerExtension;
import com.welvavex.empower.ModuleStatus.DetailedState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A per-device delegation object; created and managed by the manager service.
 * Number of agents depends on the number of modules inserted; these agents are
 * used to control the respective module. This class acts as a "middle man"
 * between an {@link AbstractManagerService} and the module; it is a plain Java
 * object!
 *
 * Extend this class to create your own delegation object. This delegation object
 * shall specify the control behaviors of your own MSP and receive state change
 * notifications. It shall also provide the app access to the managed module via
 * its {@link AgentAdapter}. {@link AbstractAgent} also provides a quick way to
 * wake up the attached module.
 */
public abstract class AbstractAgent {

    /* Debugging */
    private static final String TAG = "AbstractAgent";

    /* Fields */
    private final ModPowerExt mPowerExt = new ModPowerExt();
    private final Context mContext;
    private final Object mGeneralLock = new Object();
    private ModuleManager mModuleMgr;
    private AgentAdapter mAgentAdapter;
    private final Object mUsbDeviceLock = new Object();
    private UsbDevice mUsbDevice;
    private boolean mUsbDeviceValid = false;
    private boolean mShutdown = false;

    /* Methods */

    private AbstractAgent() {
        throw new UnsupportedOperationException();
    }

    /**
     * Constructor. Creates a new {@link AbstractAgent}.
     *
     * @param context
     *            context in which this object resides.
     */
    public AbstractAgent(Context context) {
        Util.requireNonNull(context, "context is null!");
        mContext = context;
    }

    /**
     * Release all resources associated with the agent, including its
     * {@link AgentAdapter}.
     */
    /* package */void shutdown() {
        onShutdown();

        // mShutdown is set after onShutdown() so subclass cleanup runs first. Any thread blocked
        // in waitForValidUsbDevice is then released.
        synchronized (mUsbDeviceLock) {
            mShutdown = true;
            mUsbDeviceLock.notifyAll();
        }

        try {
            // mAgentAdapter is read and cleared here without mGeneralLock, which getAgentAdapter()
            // does take.
            if (mAgentAdapter != null) {
                mAgentAdapter.release();
                mAgentAdapter = null;
            }
        } catch (ModuleManagerException e) {
            // Do nothing
        }
    }

    /**
     * Get the {@link android.content.Context} of this object. Use this object
     * for accessing Android services or assets.
     *
     * @return context used to create this object.
     */
    public final Context getContext() {
        return mContext;
    }

    /**
     * Retrieve the USB device that this object is managing.
     *
     * @return the USB device associated with this object, or {@code null} if
     *         no USB device has been set yet.
     */
    public final UsbDevice getUsbDevice() {
        synchronized (mUsbDeviceLock) {
            return mUsbDevice;
        }
    }

    private void setUsbDeviceValid(boolean valid) {
        synchronized (mUsbDeviceLock) {
            mUsbDeviceValid = valid;
            mUsbDeviceLock.notifyAll();
        }
    }

    /**
     * Check whether the USB device is currently usable.
     *
     * @return {@code true} if the USB device is available, {@code false}
     *         otherwise.
     */
    public boolean isUsbDeviceValid() {
        synchronized (mUsbDeviceLock) {
            return mUsbDeviceValid;
        }
    }

    private boolean waitForValidUsbDevice(long timeoutMs)
            throws InterruptedException {
        Log.d(TAG, "waitForValidUsbDevice()");
        // A negative timeout is rejected because Object.wait() throws on negative values.
        if (timeoutMs < 0) {
            throw new IllegalArgumentException();
        }

        // timeoutRemain starts at the full timeout, so with a zero timeout wait(0) blocks until a
        // notifyAll arrives, with no deadline.
        long timeoutRemain = timeoutMs;
        // This is the start time of the whole wait. It is not reset after a wakeup, so spurious or
        // unrelated notifications use up the same budget.
        long wakeUpTime = System.currentTimeMillis();

        synchronized (mUsbDeviceLock) {
            while (!mUsbDeviceValid) {
                // shutdown() sets mShutdown and notifies under this lock, so a waiter blocked here
                // wakes and returns false and does not hang forever.
                if (mShutdown) {
                    // Agent being destroyed. Do not assert our own death.
                    return false;
                }

                if (timeoutMs != 0) { // No deadline if timeout is zero
                    // Example: with a timeout of 500 and 120 ms already spent, the next wait is
                    // 380 ms. A result at or below zero ends the loop.
                    timeoutRemain = timeoutMs
                            - (System.currentTimeMillis() - wakeUpTime);
                    if (timeoutRemain <= 0) {
                        Log.d(TAG, "waitForValidUsbDevice() - Timed out!");
                        return false;
                    }
                }

                // wait() releases mUsbDeviceLock, which lets setUsbDeviceValid() and shutdown()
                // take the lock and notify.
                mUsbDeviceLock.wait(timeoutRemain);
            }
        }

        Log.d(TAG, "waitForValidUsbDevice() - Success! USB device is now valid");
        return true;
    }

    /**
     * If the MSP is powered off, this method asks the Empower Module
     * Manager to wake it up. This method is only effective if the said
     * {@link AgentAdapter} hasn't been released yet. This method will do
     * nothing if MSP is already in the powered state.
     *
     * @param timeout
     *            maximum time in milliseconds to wait for MSP power up (if
     *            applicable).
     * @return {@code true} if MSP is powered up successfully, {@code false}
     *         otherwise.
     * @throws InterruptedException
     *             if interrupted while waiting for MSP power up (if applicable)
     */
    public boolean powerUpFromAgentIdleIfNeeded(long timeout)
            throws InterruptedException {
        try {
            // If no adapter has been claimed yet, there is no module to wake.
            AgentAdapter agentAdapter = getAgentAdapter();
            if (agentAdapter == null) {
                return false;
            }
            DetailedState mspState = agentAdapter.getStatus()
                    .getDetailedState();

            // Only the agent-idle off state is woken. ON and ON_SUSPEND count as already powered,
            // and every other state returns false without waiting.
            if (mspState == DetailedState.OFF_AGENTIDLE) {
                // Enabling the agent is expected to bring the USB device back. The wait ends when
                // setNewUsbDevice marks it valid, when the timeout expires or when shutdown
                // happens.
                agentAdapter.notifyAgentEnable(true);
                return waitForValidUsbDevice(timeout);
            }

            return (mspState == DetailedState.ON || mspState == DetailedState.ON_SUSPEND);
        } catch (ModuleManagerException e) {
            Log.w(TAG, "Exception encountered while waking module", e);
        }

        return false;
    }

    /**
     * Set the USB device acquired by this object
     *
     * @param usbDevice
     *            USB device
     */
    public final boolean setNewUsbDevice(UsbDevice usbDevice) {

        Util.requireNonNull(usbDevice);

        // The whole claim runs under mUsbDeviceLock, so waiters cannot see a new device before its
        // adapter is stored.
        synchronized (mUsbDeviceLock) {
            // Claim HW module for exclusive USB access
            ModuleManager modMgr = getModuleManager();

            if (modMgr == null) {
                return false;
            }

            String xml;

            try {
                xml = getCredentialsXml();
            } catch (IOException e) {
                Log.e(TAG, "Failed to access module credentials!", e);
                return false;
            }

            AgentAdapter agentAdapter;

            try {
                int bayIndex = modMgr.getModuleBayIndex(usbDevice);
                // A negative bay index means the device is not in a module bay, so nothing is
                // claimed.
                if (bayIndex < 0) {
                    Log.d(TAG, "USB device " + VidPid.stringifyVidPid(usbDevice)
                            + " is not in a module bay. Ignoring...");
                    return false;
                }

                // mPowerExt is passed in so that the module's power and state events reach the on*
                // callbacks of this agent.
                agentAdapter = modMgr.claimModule(bayIndex, xml, mPowerExt);
                if (agentAdapter == null) {
                    Log.e(TAG, "Failed to claim module! "
                            + VidPid.stringifyVidPid(usbDevice));
                    return false;
                }
            } catch (ModuleManagerException e) {
                Log.e(TAG, "Failed to claim module", e);
                return false;
            }

            synchronized (mGeneralLock) {
                mAgentAdapter = agentAdapter;
            }

            mUsbDevice = usbDevice;
            // The device stays invalid until the subclass has accepted it. The line below sets
            // the answer and notifies waiters either way.
            mUsbDeviceValid = false;
        }

        // Notify app that new device is now managed
        boolean valid = onUsbDeviceValid(usbDevice);
        setUsbDeviceValid(valid);

        return valid;
    }

    /**
     * Get the bay index of the agent's associated module.
     *
     * @return bay index of the module in the Empower Module Manager
     */
    public final int getModuleBayIndex() {
        // This throws NullPointerException until setNewUsbDevice has stored an adapter.
        return getAgentAdapter().getModuleBayIndex();
    }

    /**
     * Get the agent adapter used by the agent.
     *
     * @return the allocated {@link AgentAdapter}, this means that the agent is
     *         allowed to control the specified module.
     */
    public final AgentAdapter getAgentAdapter() {
        synchronized (mGeneralLock) {
            return mAgentAdapter;
        }
    }

    /**
     * Set the Empower Module Manager controlled by this agent.
     *
     * If you do not call this method, the ModuleManager will not
     * be accessible from within your agent.
     */
    public void setModuleManager(ModuleManager modMgr) {
        synchronized (mGeneralLock) {
            mModuleMgr = modMgr;
        }
    }

    /**
     * Get the Empower Module Manager controlled by this agent. If the module manager
     * is not set by this Abstract Agent then this will return null.
     *
     * @return ModuleManager
     */
    public final ModuleManager getModuleManager() {
        synchronized (mGeneralLock) {
            return mModuleMgr;
        }
    }

    /**
     * Read a text file from the application's assets.
     *
     * @param assetFileName
     *            name of the asset file
     * @return the file contents, each line terminated by a newline
     * @throws IOException
     *             if the asset cannot be read
     */
    public String readAssetsFile(String assetFileName) throws IOException {
        Util.requireNonNull(assetFileName, "assetFileName is null!");
        // Closing the reader closes the stream too, whether reading ends or fails.
        InputStream in = mContext.getAssets().open(assetFileName);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String line;

        try {
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                // Every line gets '\n', including the last one, and any '\r' line endings are
                // dropped by readLine.
                builder.append(line);
                builder.append('\n');
            }
        } finally {
            reader.close();
        }

        return builder.toString();
    }

    /* Abstract methods - Must be implemented */

    /**
     * Retrieve an XML document containing the credentials used to claim the
     * managed module.
     *
     * @return the XML as a String
     * @throws IOException
     */
    public abstract String getCredentialsXml() throws IOException;

    /* Virtual - Intended to be overridden */
    /**
     * Called when {@link AbstractManagerService} has successfully acquired the
     * specified USB device. Override this method to add custom initialization
     * for the new {@link android.hardware.usb.UsbDevice}.
     *
     * @param usbDevice
     *            USB device to acquire
     * @return {@code true} if this object is willing to manage the new USB
     *         device, {@code false} to reject it.
     */
    protected boolean onUsbDeviceValid(UsbDevice usbDevice) {
        return true;
    }

    /**
     * Called when the module is powering off and the USB device is no longer
     * usable. Override this method to perform cleanups for the
     * {@link android.hardware.usb.UsbDevice}.
     *
     * @param lastUsbDevice the UsbDevice after which there will be no more managing
     */
    protected void onUsbDeviceInvalid(UsbDevice lastUsbDevice) {

    }

    /**
     * Called when {@link AbstractManagerService} is destroying this
     * {@link AbstractAgent}. Override this method to perform cleanups and
     * release resources.
     */
    protected void onShutdown() {

    }

    /**
     * Called right after the MSP has been powered on.
     */
    protected void onModulePoweredOn() {

    }

    /**
     * Called right before the MSP starts to power down.
     */
    protected void onModulePoweringOff() {

    }

    /**
     * Called just before the MSP state changes.
     *
     * @param oldState
     *            MSP state before the change
     * @param newState
     *            MSP state that will be entered
     */
    protected void onModuleStateChanging(DetailedState oldState,
            DetailedState newState) {
    }

    /**
     * Called right after a state transition occurs, whether it is
     * from off to on (or vice versa) or to a different mode (e.g., from idle to
     * suspend).
     *
     * @param oldState
     *            MSP state before the change
     * @param newState
     *            MSP state that has been entered
     */
    protected void onModuleStateChanged(DetailedState oldState, DetailedState newState) {

    }

    /* Internal classes */

    private class ModPowerExt implements ModulePowerExtension {

        @Override
        public void poweredOn() {
            // Power events arrive from the ModuleManager and are forwarded to the overridable
            // hooks.
            onModulePoweredOn();
        }

        @Override
        public void poweringOff() {
            onModulePoweringOff();
            // The device is invalidated before the main-thread callback is posted, so
            // isUsbDeviceValid() is already false when onUsbDeviceInvalid runs.
            setUsbDeviceValid(false);
            // onUsbDeviceInvalid always runs on the main thread. It receives the device stored at
            // run time, which is not cleared here.
            AbstractManagerService.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onUsbDeviceInvalid(getUsbDevice());
                }
            });
        }

        @Override
        public void stateChanging(DetailedState oldState, DetailedState newState) {
            onModuleStateChanging(oldState, newState);
        }

        @Override
        public void stateChanged(DetailedState oldState, DetailedState newState) {
            onModuleStateChanged(oldState, newState);
        }
    }
}
