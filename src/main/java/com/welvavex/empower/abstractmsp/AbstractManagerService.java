package com.welvavex.empower.abstractmsp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.welvavex.empower.ModuleListener;
import com.welvavex.empower.ModuleManager;
import com.welvavex.empower.ModuleManagerException;
import com.welvavex.empower.ModuleManagerStatusCallback;
import com.welvavex.empower.ModuleStatus;
import com.welvavex.empower.ModuleStatus.DetailedState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Per-process managing service. {@link AbstractManagerService} manages (and
 * shutdowns) the {@link AbstractAgent}s that are created/used by it. Delegating
 * USB devices as {@link AbstractAgent}s. All the genericity that comes with
 * different MSP is encapsulated within this service. Extend this service to
 * provide a conduit (e.g., Bluetooth, TCP/UDP, locally bindable socket service,
 * or SPP) for your specific MSP service.
 *
 * @param <T>
 *            delegation object that this service is managing
 */
public abstract class AbstractManagerService<T extends AbstractAgent> extends
        Service {

    /* Debugging */
    private static final String TAG = "AbstractManagerService";

    /* Fields */
    private final ArrayList<UsbDevice> mPendingDevices = new ArrayList<UsbDevice>(
            1);
    private final ArrayList<T> mAgents = new ArrayList<T>(1);
    private Handler mMainHandler;
    private String mUsbPermAction;
    private int mLastStartId = -1;
    private boolean mBound = false;

    private final Object mModMgrLock = new Object();
    private ModuleManager mModMgr;

    /* Methods */

    static void runOnMainThread(Runnable task) {
        // The task runs inline when the caller is already on the main looper. Otherwise it is
        // posted, and the caller returns before the task runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(task);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMainHandler = new Handler(Looper.getMainLooper());
        // The action is scoped by the package name, and from API 33 the receiver is not exported,
        // so other apps cannot send it a permission result.
        mUsbPermAction = getPackageName() + ".USB_PERMISSION";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPermReceiver, new IntentFilter(mUsbPermAction), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mPermReceiver, new IntentFilter(mUsbPermAction));
        }

        // Acquisition is asynchronous. mModMgr stays null until onModuleManagerConnected, and
        // devices attached in the meantime are queued.
        if (!ModuleManager.acquireInstance(getApplicationContext(),
                mModMgrCallback)) {
            throw new IllegalStateException(
                    "Failed to acquire instance of Module Manager");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Let the subclass deinitialize first
        onDeinit();
        // Shutting down all our agents
        clearAgentList();
        // Release ModuleManager instance
        ModuleManager.releaseInstance(mModMgrCallback);
        // Remove broadcast receiver
        unregisterReceiver(mPermReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        synchronized (mAgents) {
            // The latest start id is recorded so that stopSelf(startId) does not stop the service
            // while a newer start is pending.
            mLastStartId = startId;
        }

        // intent can be null when the system restarts a service, but START_NOT_STICKY keeps this
        // path from restarting it with a null intent.
        String action = intent.getAction();

        // Determine what to do through the action specified
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // A new UsbDevice is attached
            UsbDevice usbDevice = intent
                    .getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice == null) {
                return failedStart("onStartCommand intent does not include a UsbDevice!");
            }

            Log.d(TAG,
                    "onStartCommand() : USB device "
                            + VidPid.stringifyVidPid(usbDevice));

            // Until the manager connects, devices are queued. They are drained in
            // onModuleManagerConnected.
            if (getModuleMananger() == null) {
                queueDevice(usbDevice);
            } else {
                requestUsbPermission(usbDevice);
            }

        } else {

            return failedStart("Unexpected start command action: " + action);
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        IBinder binder = getBinder(intent);

        if (binder != null) {
            synchronized (mAgents) {
                mBound = true;
            }
        }

        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        synchronized (mAgents) {
            mBound = true;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        synchronized (mAgents) {
            mBound = false;
        }

        // With no agents and no bound clients left, nothing keeps the service alive.
        if (getAgentCount() == 0) {
            shutdownService();
        }

        // Allow onRebind() to be called
        return true;
    }

    private void queueDevice(UsbDevice usbDevice) {
        synchronized (mPendingDevices) {
            mPendingDevices.add(usbDevice);
        }
    }

    private UsbDevice dequeueDevice() {
        synchronized (mPendingDevices) {
            if (mPendingDevices.isEmpty()) {
                return null;
            }

            // Removing from the head keeps devices in attach order.
            return mPendingDevices.remove(0);
        }
    }

    // A null value clears the manager after a disconnect
    private void setModuleManager(ModuleManager modMgr) {
        synchronized (mModMgrLock) {
            mModMgr = modMgr;
        }
    }

    /**
     * Get the Empower Module Manager. Don't keep the object
     * returned by this in any member variables because it could become null if the
     * ModuleManager gets disconnected from the system.
     *
     * @return ModuleManager
     */
    public ModuleManager getModuleMananger() {
        synchronized (mModMgrLock) {
            return mModMgr;
        }
    }

    private void requestUsbPermission(UsbDevice usbDevice) {
        Util.requireNonNull(usbDevice);

        ModuleManager modMgr = getModuleMananger();
        if (modMgr == null) {
            Log.e(TAG, "requestUsbPermission() - Lost connection to ModuleManager");
            return;
        }

        try {
            // Only -1 is treated as "not in a bay" here, while AbstractAgent rejects any negative
            // index.
            if (modMgr.getModuleBayIndex(usbDevice) == -1) {
                Log.d(TAG, "USB device " + VidPid.stringifyVidPid(usbDevice)
                        + " is not in a module bay. Ignoring...");
                return;
            }
        } catch (ModuleManagerException e) {
            Log.e(TAG, "Failed to get module bay index", e);
            return;
        }

        Log.d(TAG,
                "Requesting USB Permission for "
                        + VidPid.stringifyVidPid(usbDevice));

        PendingIntent permIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(mUsbPermAction), 0);
        UsbManager usbMgr = (UsbManager) getSystemService(USB_SERVICE);

        // When permission is already held, the device is handled at once because no broadcast
        // would come.
        if (usbMgr.hasPermission(usbDevice)) {
            handleUsbDeviceReady(usbDevice);
        } else {
            // Request USB permission
            usbMgr.requestPermission(usbDevice, permIntent);
        }
    }

    private void handleUsbPermissionResult(Intent intent) {

        // This guards against intents that were not sent for this service's permission action.
        if (!mUsbPermAction.equals(intent.getAction())) {
            return;
        }

        UsbDevice usbDevice = intent
                .getParcelableExtra(UsbManager.EXTRA_DEVICE);

        if (usbDevice == null) {
            Log.e(TAG, "USB permission result received without UsbDevice!");
            return;
        }

        boolean permissionGranted = intent.getBooleanExtra(
                UsbManager.EXTRA_PERMISSION_GRANTED, false);

        if (!permissionGranted) {
            Log.w(TAG, "USB permission denied for device "
                    + VidPid.stringifyVidPid(usbDevice));
            return;
        }

        // We have USB permission
        Log.d(TAG,
                "Permission granted for device "
                        + VidPid.stringifyVidPid(usbDevice));
        handleUsbDeviceReady(usbDevice);
    }

    private void handleUsbDeviceReady(UsbDevice usbDevice) {

        boolean added = false;
        boolean removed = false;
        boolean empty = false;
        T agent = null;

        // Lookup, creation and add/remove happen under one lock, so two permission results for the
        // same device cannot create two agents.
        synchronized (mAgents) {

            agent = findMatchingAgent_locked(usbDevice);

            if (agent == null) {
                // Create a new agent since we do not have one associated
                // to the specified USB device
                agent = createAgent(getApplicationContext());
                // A null from createAgent means the device is ignored, and no agent is added.
                if (agent == null) {
                    return;
                }

                agent.setModuleManager(getModuleMananger());
            }

            if (agent.setNewUsbDevice(usbDevice)) {
                // Agent willing to accept new USB device
                if (!mAgents.contains(agent)) {
                    mAgents.add(agent);
                    added = true;
                } else {
                    // Already added - No need to notify
                }
            } else {
                // Agent does not want this USB device - Filter out
                Log.w(TAG, "Agent rejected new USB device");
                if (mAgents.contains(agent)) {
                    mAgents.remove(agent);
                    removed = true;
                }

                // Assume agent is useless
                agent.shutdown();
                empty = mAgents.isEmpty();
            }
        }

        // The callbacks run after the lock is released, so subclass code cannot deadlock against
        // mAgents.
        if (added) {
            onAgentAdded(agent);
        } else {
            if (removed) {
                onAgentRemoved(agent);
            }
            if (empty) {
                shutdownService();
            }
        }
    }

    /**
     * The _locked suffix means the caller must hold mAgents.
     */
    private T findMatchingAgent_locked(UsbDevice usbDevice) {
        Util.requireNonNull(usbDevice);

        for (T agent : mAgents) {
            // Agents are only listed after setNewUsbDevice succeeds, so dev is set here.
            UsbDevice dev = agent.getUsbDevice();
            String s1, s2;

            // A device matches on VID, PID and serial, with two null serials counting as equal.
            // This way a module that re-enumerates as a new UsbDevice object reuses its agent.
            if (dev.getVendorId() == usbDevice.getVendorId()
                    && dev.getProductId() == usbDevice.getProductId()) {

                s1 = dev.getSerialNumber();

                if ((s1 == null && usbDevice.getSerialNumber() == null)
                        || (s1 != null && s1
                                .equals(usbDevice.getSerialNumber()))) {
                    return agent;
                }
            }
        }

        return null;
    }

    private T findAgentOnBay(int bayIndex) {
        synchronized (mAgents) {
            for (T agent : mAgents) {
                if (agent.getModuleBayIndex() == bayIndex) {
                    return agent;
                }
            }
        }

        return null;
    }

    private void clearAgentList() {
        ArrayList<T> agentCopy;

        synchronized (mAgents) {
            // The list is copied so that shutdownAgent, which locks mAgents and may run callbacks,
            // is not called while iterating the shared list.
            agentCopy = new ArrayList<T>(mAgents);
        }

        for (T agent : agentCopy) {
            shutdownAgent(agent);
        }
    }

    /**
     * A single service can find (and manage) more than 1 MSP. Use this method
     * to check how many {@link AbstractAgent}s are currently present in
     * {@link AbstractManagerService}.
     *
     * @return number of MSPs being managed by this
     *         {@link AbstractManagerService}
     */
    public int getAgentCount() {
        synchronized (mAgents) {
            return mAgents.size();
        }
    }

    /**
     * Return a copy of the list of delegate objects managed by this service.
     *
     * @return a {@link List} of managed {@link AbstractAgent} objects
     */
    public List<T> getAllAgents() {
        synchronized (mAgents) {
            return new ArrayList<T>(mAgents);
        }
    }

    /**
     * Retrieve the {@link AbstractAgent} at the specified index
     *
     * @param index
     *            location of agent to retrieve in the {@link ArrayList}
     * @return an {@link AbstractAgent} if one object is located at the
     *         specified position within this list; {@code null} otherwise.
     */
    public T getAgentAt(int index) {
        synchronized (mAgents) {

            // getAgentCount re-enters the same monitor, which is allowed because Java locks are
            // reentrant.
            if (index >= 0 && index < getAgentCount()) {
                return mAgents.get(index);
            }
        }

        return null;
    }

    /**
     * Retrieve the {@link AbstractAgent} that controls the specified USB device
     *
     * @param usbDevice
     *            USB device
     * @return an {@link AbstractAgent} that manages the specified
     *         {@link android.hardware.usb.UsbDevice}; {@code null} if an object
     *         could not be found.
     */
    public T getAgent(UsbDevice usbDevice) {
        Util.requireNonNull(usbDevice);

        synchronized (mAgents) {
            for (T agent : mAgents) {
                // This is object equality, unlike the VID/PID/serial match used when attaching.
                if (agent.getUsbDevice().equals(usbDevice)) {
                    return agent;
                }
            }
        }

        return null;
    }

    /**
     * Manually shutdown the {@link AbstractManagerService}.
     */
    public void shutdownService() {

        synchronized (mAgents) {
            // If there are bound clients, wait for them to disconnect
            // and the service will be destroyed eventually
            if (mBound) {
                return;
            }
        }

        // stopSelf(startId) is ignored if a later start command has arrived.
        stopSelf(mLastStartId); // Safely terminate the service
    }

    // Failsafe mechanism
    private int failedStart(String msg) {
        Log.e(TAG, msg);

        synchronized (mAgents) {
            // The service is only stopped when no agent is running, so a bad intent does not kill
            // active modules.
            if (mAgents.isEmpty()) {
                shutdownService();
            }

            return START_NOT_STICKY;
        }
    }

    private void shutdownAgent(final T agent) {
        Util.requireNonNull(agent);
        final boolean removed;
        final boolean empty;

        synchronized (mAgents) {
            removed = mAgents.contains(agent);
            if (removed) {
                mAgents.remove(agent);
            }

            empty = mAgents.isEmpty();
        }

        // Shutdown and the callbacks run on the main thread, since this may be called from binder
        // or manager threads.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                agent.shutdown();

                if (removed) {
                    onAgentRemoved(agent);
                }
                if (empty) {
                    shutdownService();
                }
            }
        });
    }

    /* Abstract methods - Must be implemented */

    /**
     * Override this to return the implementing device specific implementation
     * of the abstract {@link AbstractAgent} class. To shutdown the service,
     * simple call {@link AbstractManagerService#shutdownService()}.
     *
     * @param baseCtx
     *            application context passed to the {@link AbstractAgent}.
     * @return an {@link AbstractAgent}, or {@code null} to ignore the USB
     *         device.
     */
    protected abstract T createAgent(Context baseCtx);

    /* Virtual (intended to be overridden) methods */

    /**
     * Override this method to configure the {@link AbstractManagerService}
     * appropriately.
     *
     * @return {@code true} to proceed with further operation, {@code false}
     *         should cause immediate shutdown of the
     *         {@link AbstractManagerService}.
     */
    protected boolean onInit() {
        return true;
    }

    /**
     * Override this method to perform clean-ups when the service is being
     * destroyed. Called before the {@link AbstractAgent}s are shut down.
     */
    protected void onDeinit() {

    }

    /**
     * Called after {@link AbstractManagerService} successfully acquires a USB
     * device for an agent.
     *
     * @param mspAgent
     *            agent that just acquired a USB device (via
     *            {@link AbstractAgent#setNewUsbDevice(android.hardware.usb.UsbDevice)})
     */
    protected void onAgentAdded(T mspAgent) {

    }

    /**
     * Called after the given agent has been shut down and removed (e.g., the
     * module was unplugged or the agent rejected its USB device).
     *
     * @param mspAgent
     *            agent that has been shut down.
     */
    protected void onAgentRemoved(T mspAgent) {

    }

    /**
     * Called on {@link AbstractManagerService#onBind(Intent)}. Use this method
     * to return the custom {@link IBinder} for this service.
     *
     * @param intent
     *            {@link Intent} that was used to bind to this
     *            {@link AbstractManagerService}
     * @return an {@link IBinder} object to allow communication with this
     *         service via the returned interface; return {@code null} to reject
     *         the {@link android.content.Context#bindService(Intent,
     *         android.content.ServiceConnection, int) bindService call}
     */
    protected abstract IBinder getBinder(Intent intent);

    /* Internal classes and objects */

    private class ModListener implements ModuleListener {

        @Override
        public void statusChanged(int bayIndex, ModuleStatus status) {

            // A vacant bay means the module was removed, so its agent is shut down.
            if (status.getDetailedState() == DetailedState.OFF_VACANT) {
                T agent = findAgentOnBay(bayIndex);
                if (agent != null) {
                    shutdownAgent(agent);
                }
            }
        }

        @Override
        public void propertiesChanged(int moduleIndex,
                                      HashMap<String, String> propertiesChanged) {
        }
    }

    private class ModManCallback implements ModuleManagerStatusCallback {

        @Override
        public void onModuleManagerConnected(ModuleManager modMgr) {

            setModuleManager(modMgr);

            try {
                int bayCount = modMgr.getModuleBayCount();
                // A listener is registered on every bay, and events are delivered on the main
                // thread through mMainHandler.
                for (int i = 0; i < bayCount; i++) {
                    modMgr.addModuleListener(i, mModListener, mMainHandler);
                }
            } catch (ModuleManagerException e) {
                Log.e(TAG, "Failed to register module listener(s)");
            }

            // onInit runs only after the manager is available. If it fails, the queued devices are
            // never opened.
            if (!onInit()) { // Give subclass a chance to bail
                Log.e(TAG, "Failed to initialize manager service");
                shutdownService();
            } else { // Proceed to open all queued USB devices
                // dequeueDevice takes this same lock again, which is fine because the lock is
                // reentrant.
                synchronized (mPendingDevices) {
                    while (true) {
                        UsbDevice usbDevice = dequeueDevice();
                        if (usbDevice == null) {
                            break;
                        }

                        requestUsbPermission(usbDevice);
                    }
                }
            }
        }

        @Override
        public void onModuleManagerDisconnected() {

            Log.w(TAG, "Module Manager disconnected!");
            // Agents are dropped before the manager reference is cleared. New attaches are then
            // queued until the manager reconnects.
            clearAgentList();
            setModuleManager(null);
        }
    }

    /**
     * These are field initializers, so they are set before onCreate uses mModMgrCallback.
     */
    private final ModManCallback mModMgrCallback = new ModManCallback();
    private final ModListener mModListener = new ModListener();

    /* BroadcastReceivers */

    private final BroadcastReceiver mPermReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handleUsbPermissionResult(intent);
        }
    };
}
