package com.welvavex.empower.modulemanagerservice;

import android.hardware.usb.UsbDevice;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.welvavex.empower.ModuleStatus;
import com.welvavex.empower.ModuleStatus.DetailedState;
import com.welvavex.empower.ModuleStatus.ErrorCode;
import com.welvavex.empower.internal.HashMapWrapper;
import com.welvavex.empower.internal.IAgentAdapter;
import com.welvavex.empower.internal.IModuleListener;
import com.welvavex.empower.internal.IModuleManagerService;
import com.welvavex.empower.internal.IModulePowerExtension;
import com.welvavex.empower.internal.IOvercurrentListener;
import com.welvavex.empower.internal.RemoteCallResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Stand-in for the platform's Module Manager Service, the device service that drives the
 * handheld's module bays, which these machines lack. It keeps its bays in memory: each bay has a
 * USB port (the device-name prefix of the USB devices plugged into it), a module present or not,
 * the user's wish, an overcurrent flag, its state and error with the ones before them, and its
 * module's properties. Listeners are told of every change. Fake attach and fake overcurrents
 * (global and per bay) change the bays' states.
 * <p>
 * A claim carries the agent's credentials, an authorization with a validity period. This
 * stand-in has no authority to check them, so it refuses every claim with AUTHORIZATION_FAILED
 * and shows that in the bay's status; no claim is ever granted.
 * </p>
 */
public class ModuleManagerService extends IModuleManagerService.Stub {
    private static final String TAG = "ModuleManagerService";

    private static class Bay {
        final String usbPort;
        final ArrayList<IModuleListener> listeners = new ArrayList<>();
        // Set only by a claimed agent, so it stays empty here.
        final HashMap<String, String> properties = new HashMap<>();
        boolean attached;
        boolean userEnabled = true;
        boolean overcurrent;
        boolean authorizationFailed;
        DetailedState state = DetailedState.OFF_VACANT;
        DetailedState prevState = DetailedState.UNKNOWN;
        ErrorCode error = ErrorCode.NO_ERROR;
        ErrorCode prevError = ErrorCode.NO_ERROR;

        Bay(String port) {
            usbPort = port;
        }
    }

    private final Bay[] mBays;
    private final ArrayList<IOvercurrentListener> mOcListeners = new ArrayList<>();
    private boolean mGlobalOvercurrent;

    /**
     * @param bayUsbPorts one entry per bay: the device-name prefix of its USB port, such as
     *                    "/dev/bus/usb/001/"
     */
    public ModuleManagerService(String... bayUsbPorts) {
        mBays = new Bay[bayUsbPorts.length];
        for (int i = 0; i < bayUsbPorts.length; i++) {
            mBays[i] = new Bay(bayUsbPorts[i]);
        }
    }

    // Answers an invalid bay through the result and returns null.
    private Bay bay(int bayIndex, RemoteCallResult rcr) {
        if (bayIndex < 0 || bayIndex >= mBays.length) {
            rcr.errorCode = ErrorCode.UNSPECIFIED_ERROR.getIntValue();
            rcr.errorMsg = "Invalid bay index: " + bayIndex;
            return null;
        }
        return mBays[bayIndex];
    }

    private ModuleStatus status(int bayIndex) {
        Bay b = mBays[bayIndex];
        return new ModuleStatus(bayIndex, new UsbDevice[0], b.state, b.prevState, b.error,
                b.prevError, null, null, "", false, b.state == DetailedState.ON_PREAUTH);
    }

    // Works out a bay's state from its conditions; on a change, tells its listeners.
    private void update(int bayIndex) {
        Bay b = mBays[bayIndex];
        DetailedState state = DetailedState.OFF_ERROR;
        ErrorCode error = ErrorCode.NO_ERROR;
        if (!b.attached) {
            state = DetailedState.OFF_VACANT;
        } else if (mGlobalOvercurrent) {
            error = ErrorCode.GLOBAL_OVERCURRENT_CONDITION;
        } else if (b.overcurrent) {
            error = ErrorCode.MODULE_OVERCURRENT_CONDITION;
        } else if (b.authorizationFailed) {
            error = ErrorCode.AUTHORIZATION_FAILED;
        } else if (!b.userEnabled) {
            state = DetailedState.OFF_USER;
        } else {
            // Powered, waiting for an agent's authorized claim
            state = DetailedState.ON_PREAUTH;
        }
        if (state == b.state && error == b.error) {
            return;
        }
        b.prevState = b.state;
        b.prevError = b.error;
        b.state = state;
        b.error = error;
        Log.d(TAG, "bay " + bayIndex + ": " + b.prevState + " -> " + state + " (" + error + ")");
        ModuleStatus status = status(bayIndex);
        for (Iterator<IModuleListener> it = b.listeners.iterator(); it.hasNext(); ) {
            try {
                it.next().statusChanged(bayIndex, status);
            } catch (RemoteException e) {
                it.remove();
            }
        }
    }

    private static <T extends android.os.IInterface> T find(ArrayList<T> list, T listener) {
        for (T l : list) {
            if (l.asBinder() == listener.asBinder()) {
                return l;
            }
        }
        return null;
    }

    @Override
    public synchronized int getModuleBayCount() {
        return mBays.length;
    }

    @Override
    public synchronized int getModuleBayIndex(UsbDevice usbDevice) {
        for (int i = 0; usbDevice != null && i < mBays.length; i++) {
            if (usbDevice.getDeviceName().startsWith(mBays[i].usbPort)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public synchronized ModuleStatus getModuleStatus(int bayIndex, RemoteCallResult rcr) {
        return bay(bayIndex, rcr) == null ? null : status(bayIndex);
    }

    @Override
    public synchronized HashMapWrapper getModuleProperties(int bayIndex, RemoteCallResult rcr) {
        Bay b = bay(bayIndex, rcr);
        return b == null ? null : new HashMapWrapper(new HashMap<>(b.properties));
    }

    @Override
    public synchronized void addModuleListener(int bayIndex, IModuleListener listener, RemoteCallResult rcr)
            throws RemoteException {
        Bay b = bay(bayIndex, rcr);
        if (b != null && listener != null && find(b.listeners, listener) == null) {
            b.listeners.add(listener);
            // A new listener learns the bay's current status at once.
            listener.statusChanged(bayIndex, status(bayIndex));
        }
    }

    @Override
    public synchronized void removeModuleListener(int bayIndex, IModuleListener listener, RemoteCallResult rcr) {
        Bay b = bay(bayIndex, rcr);
        if (b != null && listener != null) {
            b.listeners.remove(find(b.listeners, listener));
        }
    }

    @Override
    public synchronized void addOvercurrentListener(IOvercurrentListener listener, RemoteCallResult rcr)
            throws RemoteException {
        if (listener != null && find(mOcListeners, listener) == null) {
            mOcListeners.add(listener);
            listener.globalOcChanged(mGlobalOvercurrent);
        }
    }

    @Override
    public synchronized void removeOvercurrentListener(IOvercurrentListener listener, RemoteCallResult rcr) {
        if (listener != null) {
            mOcListeners.remove(find(mOcListeners, listener));
        }
    }

    @Override
    public synchronized boolean getOvercurrentStatus(RemoteCallResult rcr) {
        return mGlobalOvercurrent;
    }

    @Override
    public synchronized void notifyUserEnable(int bayIndex, boolean enable, RemoteCallResult rcr) {
        Bay b = bay(bayIndex, rcr);
        if (b != null) {
            b.userEnabled = enable;
            update(bayIndex);
        }
    }

    @Override
    public synchronized IAgentAdapter claimModule(IBinder token, int bayIndex, String credentials,
                                                  IModulePowerExtension powerExt, RemoteCallResult rcr) {
        Bay b = bay(bayIndex, rcr);
        if (b == null) {
            return null;
        }
        // The credentials check stays in force: nothing here can pass it.
        rcr.errorCode = ErrorCode.AUTHORIZATION_FAILED.getIntValue();
        rcr.errorMsg = "Agent authorization refused for bay " + bayIndex;
        if (b.attached) {
            b.authorizationFailed = true;
            update(bayIndex);
        }
        return null;
    }

    @Override
    public synchronized boolean setFakeOvercurrentStatus(boolean overcurrent, RemoteCallResult rcr) {
        if (mGlobalOvercurrent == overcurrent) {
            return false;
        }
        mGlobalOvercurrent = overcurrent;
        for (Iterator<IOvercurrentListener> it = mOcListeners.iterator(); it.hasNext(); ) {
            try {
                it.next().globalOcChanged(overcurrent);
            } catch (RemoteException e) {
                it.remove();
            }
        }
        for (int i = 0; i < mBays.length; i++) {
            update(i);
        }
        return true;
    }

    @Override
    public synchronized boolean setFakePortOvercurrentStatus(int bayIndex, boolean overcurrent, RemoteCallResult rcr) {
        Bay b = bay(bayIndex, rcr);
        if (b == null || b.overcurrent == overcurrent) {
            return false;
        }
        b.overcurrent = overcurrent;
        update(bayIndex);
        return true;
    }

    @Override
    public synchronized boolean setFakePortAttachedStatus(int bayIndex, boolean attached, RemoteCallResult rcr) {
        Bay b = bay(bayIndex, rcr);
        if (b == null || b.attached == attached) {
            return false;
        }
        b.attached = attached;
        // A refused claim is forgotten with the module that it was for.
        b.authorizationFailed = false;
        update(bayIndex);
        return true;
    }
}
