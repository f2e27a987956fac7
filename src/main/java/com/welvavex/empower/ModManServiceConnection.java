package com.welvavex.empower;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.welvavex.empower.internal.IModuleManagerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the single connection to ModuleManagerService,
 * and maintains a count of clients at same level as that connection
 */
class ModManServiceConnection {
    private static final String TAG = "ModManServiceConnection";

    public interface ConnectionCallback {
        /**
         * Called when the client has connected to the service,
         * and has provided the Module Manager API binder interface.
         * Applications are expected to use this notification as the trigger to
         * use the Module Manager API. At that point, service is non-null.
         *
         * @see #onApiDisconnected
         */
        void onApiConnected();

        /**
         * Called when the client has disconnected from the service.
         * The client cannot communicate with ModuleManagerService until another
         * callback to {@link #onApiConnected} indicates a successful re-connection.
         * At that point, service is null.
         *
         * @see #onApiConnected
         */
        void onApiDisconnected();
    }

    /**
     * Guarded by its own monitor. Iterations and additions hold it, and mServiceLock is taken
     * inside it in addClient, so code that holds mServiceLock must not then take this lock.
     */
    private final ArrayList<ConnectionCallback> mStatusCallbacks =
            new ArrayList<>(1);
    private final Object mServiceLock = new Object();

    private IModuleManagerService mService;
    private final Handler mAppMainHandler;
    private final Context mAppContext;
    private final String mSvcBindAction;
    private final ServiceConnection mSvcConnection;

    ModManServiceConnection(Context context, String bindAction) {
        // Every connect and disconnect notification is posted to the main looper, whatever thread
        // the binder callbacks arrive on.
        mAppMainHandler = new Handler(context.getMainLooper());
        mAppContext = context;
        mSvcBindAction = bindAction;
        mSvcConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The service is published before clients are notified, so a callback that runs
                // onApiConnected sees a non-null getService().
                synchronized (mServiceLock) {
                    mService = getServiceAsInterface(service);
                }

                synchronized (mStatusCallbacks) {
                    for (ConnectionCallback callback : mStatusCallbacks) {
                        notifyOneClientConnected(callback);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared before notifying, so onApiDisconnected observers see getService() return
                // null.
                synchronized (mServiceLock) {
                    mService = null;
                }

                synchronized (mStatusCallbacks) {
                    for (ConnectionCallback callback : mStatusCallbacks) {
                        notifyOneClientDisconnected(callback);
                    }
                }
            }
        };
    }

    /**
     * Convert implicit intent to an equivalent explicit intent.
     *
     * @param implicitIntent the implicit intent
     * @param context        context for the PackageManager to resolve against
     * @return an explicit intent, as non-null only if resolving the implicit intent
     * resolves to exactly one service. null is returned instead if no
     * services resolve, or if over one service resolves.
     */
    private static Intent convertImplicitToExplicitIntent(Intent implicitIntent, Context context) {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        // make sure only one match was found
        final Intent result;
        // Zero matches or more than one both give null, so connect() refuses an ambiguous action
        // rather than picking one service.
        if (resolveInfo == null || resolveInfo.size() != 1) {
            result = null;
        } else {
            // Get component info and create ComponentName
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);

            // Create a new intent with the component attached.
            result = new Intent(implicitIntent);
            result.setComponent(component);
        }

        return result;
    }

    private static IModuleManagerService getServiceAsInterface(IBinder binder) {
        return IModuleManagerService.Stub.asInterface(binder);
    }

    /**
     * @return the Handler created within the main looper of the context's process
     */
    Handler getMainAppHandler() {
        return mAppMainHandler;
    }

    boolean isConnected() {
        synchronized (mServiceLock) {
            // A non-null reference is not enough; the binder may have died before
            // onServiceDisconnected arrives.
            return (mService != null) && mService.asBinder().isBinderAlive();
        }
    }

    /**
     * Returns true only when the bind request was accepted; the service itself becomes available
     * later through onServiceConnected.
     */
    boolean connect() {
        // Change an "implicit" intent to an "explicit" intent
        Intent implicitIntent = new Intent(mSvcBindAction);
        Intent explicitIntent = convertImplicitToExplicitIntent(implicitIntent, mAppContext);
        boolean bindRet = false;

        if (explicitIntent == null) {
            Log.e(TAG, "Service not found for action: " + mSvcBindAction);
        } else if (!mAppContext.bindService(explicitIntent, mSvcConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Failed to bind to service with action: " + mSvcBindAction);
        } else {
            bindRet = true;
        }

        return bindRet;
    }

    /**
     * Unbinding does not trigger onServiceDisconnected, so mService and the clients keep their
     * connected state after this call.
     */
    void disconnect() {
        mAppContext.unbindService(mSvcConnection);
    }

    IModuleManagerService getService() {
        synchronized (mServiceLock) {
            return mService;
        }
    }

    int getClientCount() {
        synchronized (mStatusCallbacks) {
            return mStatusCallbacks.size();
        }
    }

    /**
     * A copy, so callers can iterate while clients are added or removed.
     */
    List<ConnectionCallback> getCallbacks() {
        synchronized (mStatusCallbacks) {
            return new ArrayList<>(mStatusCallbacks);
        }
    }

    /**
     * Duplicates by equals() are stored once, but the connected event is still posted on every
     * call while a service is held, so re-adding notifies again.
     */
    void addClient(final ConnectionCallback listener) {
        synchronized (mStatusCallbacks) {
            boolean found = false;

            for (ConnectionCallback client : mStatusCallbacks) {
                if (client.equals(listener)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                mStatusCallbacks.add(listener);
            }

            synchronized (mServiceLock) {
                if ((mService != null)) {
                    // If the service is already connected, fire the connected event right away
                    notifyOneClientConnected(listener);
                }
            }
        }
    }

    /**
     * Notifications already posted to the main handler still run after removal.
     */
    void removeClient(ConnectionCallback listener) {
        synchronized (mStatusCallbacks) {
            mStatusCallbacks.remove(listener);
        }
    }

    private void notifyOneClientConnected(final ConnectionCallback callback) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                callback.onApiConnected();
            }
        };

        mAppMainHandler.post(task);
    }

    private void notifyOneClientDisconnected(final ConnectionCallback callback) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                callback.onApiDisconnected();
            }
        };

        mAppMainHandler.post(task);
    }

}
