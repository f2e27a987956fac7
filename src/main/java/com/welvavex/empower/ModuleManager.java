package com.welvavex.empower;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.welvavex.empower.internal.HashMapWrapper;
import com.welvavex.empower.internal.IAgentAdapter;
import com.welvavex.empower.internal.IModuleListener;
import com.welvavex.empower.internal.IModuleManagerService;
import com.welvavex.empower.internal.IModulePowerExtension;
import com.welvavex.empower.internal.IOvercurrentListener;
import com.welvavex.empower.internal.IScioConfigurationListener;
import com.welvavex.empower.internal.IScioHostPin;
import com.welvavex.empower.internal.IScioLevelListener;
import com.welvavex.empower.internal.RemoteCallResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Top level manager class for accessing Empower modules.
 * <p>
 * The global overcurrent status can be monitored with
 * {@link #addOvercurrentListener(OvercurrentListener, Handler)}, and the status of each
 * module bay with {@link #addModuleListener(int, ModuleListener, Handler)}.
 * </p>
 */

public final class ModuleManager
{
	private static final String TAG = "ModuleManager";

	/**
	 * Module Management permission.
	 * <p>
	 * Constant Value: "com.welvavex.empower.permission.CLAIM_MODULE"
	 */
	public static final String PERMISSION_CLAIM_MODULE = "com.welvavex.empower.permission.CLAIM_MODULE";

	/**
	 * Module Management permission.
	 * <p>
	 * Constant Value: "com.welvavex.empower.permission.ACCESS_MODULE_MANAGER"
	 */
	public static final String PERMISSION_ACCESS_MODULE_MANAGER = "com.welvavex.empower.permission.ACCESS_MODULE_MANAGER";

	// ======================================================================
	//  ------------------ Private static members
	// ======================================================================
	private static final String MIN_MODMAN_SVC_VER = "1.0.0";
	private static final String MODMAN_SVC_PKG_NAME = "com.welvavex.empower.modulemanagerservice";
	static final String ACTION_START_MM_SERVICE = "com.welvavex.empower.modulemanager.ACTION_START_SERVICE";

	private static final Object sStaticLock = new Object();
	private static ModuleManager sSingletonMgr;
	private static int sServiceVersion;

	// ======================================================================
	//  ------------------ Private members
	// ======================================================================
	private final Object mServiceLock = new Object();
	private ModManServiceConnection mConnection;

	// Module bay count
	private int mBayCount = 0;

	private final ArrayList<ClientAgentAdapterImpl> mAgentAdapters = new ArrayList<>();

	private final Object mRelayLock = new Object();
	private final ArrayList<RelayManager<ModuleStatusRelay>> mStatusRelayMgrs = new ArrayList<>();
	private final RelayManager<OvercurrentRelay> mOvercurrentRelayMgr = new RelayManager<>();

	// ======================================================================
	//  ------------------ Private constructor
	// ======================================================================
	private ModuleManager()
	{
		// No public construction
	}

	// ======================================================================
	//  ------------------ Static methods
	// ======================================================================
	// Packs up to four dot-separated numbers into one int, one byte each, most significant first.
	// Returns -1 if a part is not a number.
	private static int versionStringToInt(final String version)
	{
		// Splits on a literal dot, with at most four parts. A fifth or later part stays glued to
		// the fourth string, so it fails to parse and the method returns -1.
		final String[] parts = version.split("\\Q.\\E", 4);
		// Parts shorter than four leave the low bytes at zero. For example, "1.0.0" packs to
		// 0x01000000 (16777216) and "1.2.3" packs to 0x01020300.
		int i, outInt = 0;

		try
		{
			for (i = 0; i < parts.length; i++)
			{
				// Shifts are 24, 16, 8 and 0 for parts 0 to 3, so the major number lands in the
				// top byte. Packed values then compare like the dotted versions.
				outInt |= Integer.parseInt(parts[i]) << (8 * (3 - i));
			}
		}
		catch (final NumberFormatException e)
		{
			Log.e(TAG, "Invalid version number: " + version);
			// Callers treat -1 as "unparseable". It is below every valid packed version, so it has
			// to be checked before any ordering comparison.
			return -1;
		}
		return outInt;
	}

	/**
	 * Get an instance of ModuleManager. Typically calling this method is the
	 * first step toward interacting with Module Management service. To enable
	 * this service, the target application should have the module management
	 * permissions.
	 * <p>
	 * Multiple outstanding references to the manager can be active, but only one
	 * instance will be created per client. Callers must call
	 * {@link #releaseInstance(ModuleManagerStatusCallback)} symmetrically to
	 * release the instance or no internal resources will be released.
	 * </p>
	 * <p>
	 * {@link ModuleManagerStatusCallback#onModuleManagerConnected(ModuleManager)}
	 * will be issued once the service becomes available. If the service can't be
	 * found, its version is not supported or it can't be bound, false is returned.
	 * </p>
	 * <p>
	 * Registering the same {@link ModuleManagerStatusCallback} again while it is
	 * still registered has no further effect.
	 * </p>
	 *
	 * @param context The context requesting the API.
	 * @param cb      The callback to be issued once the service becomes available or
	 *                is disconnected.
	 * @return If the function succeeded, the return value is true, otherwise false.
	 */
	public static boolean acquireInstance(final Context context, final ModuleManagerStatusCallback cb)
	{
		Log.d(TAG, "acquireInstance()");
		Util.requireNonNull(context);
		Util.requireNonNull(cb);

		try
		{
			// Looks up the service package only to read its versionName. A missing package lands
			// in the NameNotFoundException branch below.
			final PackageInfo info = context.getPackageManager().getPackageInfo(MODMAN_SVC_PKG_NAME, 0);
			// This is a static field, so every acquire overwrites it with the currently installed
			// service version.
			sServiceVersion = versionStringToInt(info.versionName);
			if (sServiceVersion == -1)
			{
				Log.e(TAG, "Module Manager version problem! Failed to parse Module Manager Service version number: " +
						info.versionName);
				Log.e(TAG, "Please be sure that this device supports the Empower platform and that system software is up to date.");
				return false;
			}

			// Compares packed ints. The minimum "1.0.0" packs to 16777216, so any service below
			// major version 1 is refused.
			if (sServiceVersion < versionStringToInt(MIN_MODMAN_SVC_VER))
			{
				Log.e(TAG, "Module Manager version conflict! Please be sure that this device supports the Empower platform and that system software is up to date.");
				Log.e(TAG, "ModMan Service ver: " + info.versionName + "\nModMan Client ver: " + MIN_MODMAN_SVC_VER);
				return false;
			}

		}
		catch (final PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "Module Manager Service not found! Please be sure that this device supports the Empower platform and that system software is up to date.");
			return false;
		}

		// Creation and client registration happen under the static lock, so concurrent acquires
		// can never build two singletons.
		synchronized (sStaticLock)
		{
			if (sSingletonMgr == null)
			{
				// Setup the ModuleManager singleton instance and service connection
				final Context ctxt = context.getApplicationContext();

				sSingletonMgr = new ModuleManager();
				// On a failed init the half-built instance is dropped, so the next acquire starts
				// over with a fresh one.
				if (!sSingletonMgr.init(ctxt, cb))
				{
					Log.e(TAG, "Failed to connect to Module Manager Service");
					sSingletonMgr = null;
					return false;
				}
			}
			else
			{
				// Simply register as an additional client
				return sSingletonMgr.addClient(cb);
			}
			// Reached only by the first client. Later clients return through addClient instead.
			return true;
		}
	}

	/**
	 * Releases the ModuleManager instance acquired with the given callback.
	 * The instance is torn down once no clients remain.
	 *
	 * @param mgrCallback the callback used when acquiring the instance. Must not be null.
	 */
	public static void releaseInstance(final ModuleManagerStatusCallback mgrCallback)
	{
		// The callback is matched by identity against the one given to acquireInstance.
		Util.requireNonNull(mgrCallback);

		synchronized (sStaticLock)
		{
			if (sSingletonMgr != null)
			{
				// removeClient returns 0 when not connected, so an unconnected manager is also
				// torn down here. A result of -1 leaves the instance in place.
				final int clientCount = sSingletonMgr.removeClient(mgrCallback);
				if (clientCount == 0)
				{
					// Release the service connection and clean up the singleton instance
					sSingletonMgr.deinit();
					sSingletonMgr = null;
				}
			}
		}
	}

	/**
	 * Releases remaining resources when the instance is garbage-collected.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		// Teardown also runs on collection. Every step of deinit tolerates lists that are already
		// empty and a connection that is already null.
		deinit();
	}

	/**
	 * Takes a {@link com.welvavex.empower.internal.RemoteCallResult} and throws
	 * an exception if the error code is nonzero.
	 *
	 * @param result Input RCR object
	 * @throws ModuleManagerException if the error code is nonzero
	 */
	private static void throwOnError(final RemoteCallResult result) throws ModuleManagerException
	{
		if (result.errorCode != 0)
		{
			throw new ModuleManagerException(result.errorMsg);
		}
	}

	// ======================================================================
	//  ------------------ Private methods
	// ======================================================================
	/* Onetime initialization method called from acquireInstance() */
	private boolean init(final Context context, final ModuleManagerStatusCallback cb)
	{
		// Only the check runs under the lock. The field is assigned after the lock is released.
		synchronized (mServiceLock)
		{
			if (mConnection != null)
			{
				Log.d(TAG, "ModuleManager.init() called more than once!");
				return false;
			}
		}

		// The first client's callback is registered before connect(), so it is already present
		// when onApiConnected fires.
		mConnection = new ModManServiceConnection(context, ACTION_START_MM_SERVICE);
		mConnection.addClient(new MMConnectionCallback(this, cb));

		if (!mConnection.connect())
		{
			Log.e(TAG, "Failed to bind to Module Manager service!");
			// Clearing the connection lets getConnection report "not connected" for this instance.
			mConnection = null;
			return false;
		}
		return true;
	}

	// Onetime deinit method called from releaseInstance()
	private void deinit()
	{
		// Remove overcurrent listeners
		final List<OvercurrentRelay> ocRelays = mOvercurrentRelayMgr.getRelayList();
		// Each overcurrent listener is unregistered both locally and at the service. A failure for
		// one listener is logged and the loop goes on to the next.
		for (OvercurrentRelay r : ocRelays)
		{
			try
			{
				removeOvercurrentListener(r.getListener());
			}
			catch (final ModuleManagerException me)
			{
				Log.w(TAG, "Failed to remove overcurrent listener", me);
			}
		}

		// Remove module status listeners
		for (int i = 0; i < mStatusRelayMgrs.size(); ++i)
		{
			// Copy out the relay list so we can safely remove from the original object
			final List<ModuleStatusRelay> sRelays = new ArrayList<>(mStatusRelayMgrs.get(i).getRelayList());
			// Iterates over the copy because removeModuleListener removes entries from the
			// manager's own list.
			for (ModuleStatusRelay r : sRelays)
			{
				try
				{
					// The loop index i is the bay index, because mStatusRelayMgrs holds exactly
					// one RelayManager per bay.
					removeModuleListener(i, r.getListener());
				}
				catch (final ModuleManagerException me)
				{
					Log.w(TAG, "Failed to remove module status listener", me);
				}
			}
		}

		// Release all remaining agents
		synchronized (mAgentAdapters)
		{
			// Slots may be null because the list is pre-filled with one null per bay. release()
			// sets its own slot back to null through set(), which does not change the list size,
			// so this iteration stays valid.
			for (ClientAgentAdapterImpl a : mAgentAdapters)
			{
				if (a != null)
				{
					try
					{
						a.release();
					}
					catch (final ModuleManagerException me)
					{
						// Don't care, this is just cleanup
					}
				}
			}
		}

		// The service connection is dropped last, because removing listeners and releasing agents
		// above still need the service.
		synchronized (mServiceLock)
		{
			if (mConnection != null)
			{
				// Disconnect
				mConnection.disconnect();
				mConnection = null;
			}
		}
	}

	// Initialize the relay lists.
	// Called from onApiConnected()
	private void lazyInitRelayLists()
	{
		synchronized (mRelayLock)
		{
			// An empty list means this is the first connection. A non-empty list means this is a
			// reconnect, and the existing local relays must be registered again with the service.
			if (mStatusRelayMgrs.isEmpty())
			{
				try
				{
					// Get the number of module bays and initialize any other list with a size-dependent
					// initial value.  All lists must be iterable inside their locks with a comparable
					// size.
					final int modBayCount = getService().getModuleBayCount();

					for (int i = 0; i < modBayCount; ++i)
					{
						mStatusRelayMgrs.add(new RelayManager<ModuleStatusRelay>());
					}

					for (int i = 0; i < modBayCount; ++i)
					{
						// Null placeholders give mAgentAdapters one slot per bay, so that
						// set(bayIndex, ...) and get(bayIndex) work without resizing.
						mAgentAdapters.add(null);
					}

					// At this point, everything that initializes lists with size dependencies is complete
					mBayCount = modBayCount;
				}
				catch (final ModuleManagerException me)
				{
					Log.e(TAG, "Module Manager exception encountered while getting module bay count", me);
				}
				catch (final RemoteException e)
				{
					Log.e(TAG, "Service exception encountered before module bay count could be acquired", e);
				}
			}
			else
			{
				// Re-establish the state after the service reconnects
				// The only list that needs to be processed currently is the module listener list
				final RemoteCallResult rcr = new RemoteCallResult();

				// Relays and their stubs are reused as they are, so client listeners keep
				// receiving events after a reconnect without registering again.
				for (int i = 0; i < mStatusRelayMgrs.size(); ++i)
				{
					final RelayManager<ModuleStatusRelay> mgr = mStatusRelayMgrs.get(i);
					for (ModuleStatusRelay r : mgr.getRelayList())
					{
						try
						{
							// Per-listener service errors in rcr are not checked here. Only
							// exceptions are logged.
							getService().addModuleListener(i, r.getStub(), rcr);
						}
						catch (final Exception e)
						{
							Log.d(TAG, "Failed to add module status listener during re-init");
						}
					}
				}
			}
		}
	}

	// Returns null if not connected
	private ModManServiceConnection getConnection() throws ModuleManagerException
	{
		synchronized (mServiceLock)
		{
			// A connection object that exists but is not currently connected is reported as null,
			// the same as having no connection.
			if (mConnection == null || !mConnection.isConnected())
			{
				return null;
			}
			return mConnection;
		}
	}

	// Throws if not connected
	private ModManServiceConnection demandConnection() throws ModuleManagerException
	{
		synchronized (mServiceLock)
		{
			// getConnection takes the same lock again. The nesting is allowed because Java
			// monitors are reentrant.
			final ModManServiceConnection conn = getConnection();
			if (conn == null)
			{
				throw new ModuleManagerException("Disconnected from Module Manager Service");
			}
			return conn;
		}
	}

	private IModuleManagerService getService() throws ModuleManagerException
	{
		// Throws ModuleManagerException when disconnected. Public methods call this first, so a
		// disconnect is reported before any argument check.
		final ModManServiceConnection conn = demandConnection();
		return conn.getService();
	}

	// Add a client callback.
	// Returns:
	// - True if successful or callback is already installed,
	// - False if callback is not installed and the API is not connected
	private boolean addClient(final ModuleManagerStatusCallback cb)
	{
		Util.requireNonNull(cb);

		ModManServiceConnection conn;
		try
		{
			conn = demandConnection();
		}
		catch (final ModuleManagerException me)
		{
			Log.e(TAG, "Failed to get service connection object");
			return false;
		}

		// Check to see if the callback is already registered.
		for (ModManServiceConnection.ConnectionCallback c : conn.getCallbacks())
		{
			// The cast holds because every callback this class adds to the connection is an
			// MMConnectionCallback.
			final MMConnectionCallback mmCon = (MMConnectionCallback) c;
			// Callbacks are matched by reference, so an equal but distinct callback object counts
			// as a new client.
			if (mmCon.mClientCallback == cb)
			{
				return true;
			}
		}

		conn.addClient(new MMConnectionCallback(this, cb));
		return true;
	}


	// Remove a client callback.
	// Returns the current number of clients on success, 0 if not connected, -1 on error.
	private int removeClient(final ModuleManagerStatusCallback cb)
	{
		ModManServiceConnection conn;
		try
		{
			conn = getConnection();

			if (conn == null)
			{
				// Not connected
				return 0;
			}
		}
		catch (final ModuleManagerException me)
		{
			Log.e(TAG, "Failed to get service connection object", me);
			return -1;
		}

		// Find the registered callback and remove it.
		for (ModManServiceConnection.ConnectionCallback c : conn.getCallbacks())
		{
			final MMConnectionCallback mmCon = (MMConnectionCallback) c;
			if (mmCon.mClientCallback == cb)
			{
				// Only the first match is removed. addClient never adds duplicates, so there is at
				// most one.
				conn.removeClient(mmCon);
				break;
			}
		}
		// This is the count after removal. When it reaches 0, releaseInstance tears down the
		// singleton.
		return conn.getClientCount();
	}

	// Gets the ClientAgentAdapterImpl corresponding to this bay index, or null if none.
	private ClientAgentAdapterImpl getAgentAdapter(final int bayIndex)
	{
		// No need to check bounds because the bay index should always be the first thing
		// checked
		synchronized (mAgentAdapters)
		{
			// An out-of-range index throws IndexOutOfBoundsException, so callers must run
			// validateBayNdx first.
			return mAgentAdapters.get(bayIndex);
		}
	}

	// Sets the ClientAgentAdapterImpl corresponding to this bay index.
	private void setAgentAdapter(final int bayIndex, final ClientAgentAdapterImpl agent)
	{
		// No need to check bounds because the bay index should always be the first thing
		// checked
		synchronized (mAgentAdapters)
		{
			mAgentAdapters.set(bayIndex, agent);
		}
	}


	// ======================================================================
	//  ------------------ Public member methods
	// ======================================================================

	/**
	 * Returns the number of module bays on the device.
	 * Valid bay indexes range from 0 to (bay count - 1).
	 *
	 * @return The number of Empower module ports on device
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	public int getModuleBayCount() throws ModuleManagerException
	{
		final IModuleManagerService service = getService();

		try
		{
			return service.getModuleBayCount();
		}
		catch (final Exception e)
		{
			throw new ModuleManagerException("getModuleBayCount() failed", e);
		}
	}

	/**
	 * Returns the appropriate module bay index for the given USB device.
	 *
	 * @param usbDevice The USB device to check
	 * @return the appropriate module bay index for the given USB device.
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	public int getModuleBayIndex(final UsbDevice usbDevice) throws ModuleManagerException
	{
		Util.requireNonNull(usbDevice, "usbDevice is null!");
		final IModuleManagerService service = getService();

		try
		{
			return service.getModuleBayIndex(usbDevice);
		}
		catch (final Exception e)
		{
			throw new ModuleManagerException("getModuleBayIndex() failed", e);
		}
	}

	/**
	 * Get the current module status for the specified port.
	 *
	 * @param bayIndex The bay index of interest
	 * @return Status for the specified port
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	public ModuleStatus getModuleStatus(final int bayIndex) throws ModuleManagerException
	{
		final IModuleManagerService service = getService();

		final RemoteCallResult rcr = new RemoteCallResult();
		final ModuleStatus status;
		try
		{
			status = service.getModuleStatus(bayIndex, rcr);
		}
		catch (final Exception e)
		{
			throw new ModuleManagerException("getModuleStatus() failed", e);
		}

		throwOnError(rcr);
		return status;
	}

	/**
	 * Return the USB port properties of the connected module.
	 * These properties are registered from the module Agent.
	 *
	 * @param bayIndex The bay index of interest
	 * @return key/value pairs stored by {@link AgentAdapter#setProperties(HashMap)}
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	public HashMap<String, String> getModuleProperties(final int bayIndex) throws ModuleManagerException
	{
		final IModuleManagerService service = getService();
		validateBayNdx(bayIndex);

		final RemoteCallResult rcr = new RemoteCallResult();
		final HashMapWrapper properties;

		try
		{
			properties = service.getModuleProperties(bayIndex, rcr);
		}
		catch (final Exception e)
		{
			throw new ModuleManagerException("getModuleProperties() failed", e);
		}

		throwOnError(rcr);
		return properties.getHashMap();
	}

	private void validateBayNdx(final int bayIndex) throws ModuleManagerException
	{
		// The valid range is 0 to mBayCount - 1. While mBayCount is still 0, every index is
		// rejected.
		if (bayIndex < 0 || bayIndex >= mBayCount)
		{
			throw new ModuleManagerException("Invalid bay index: " + bayIndex);
		}
	}

	/**
	 * Add a listener to module status to the indicated module port.
	 * <p>
	 * It is possible that callbacks may be received with no corresponding changes,
	 * or the same status twice in a row. Application should take this into account
	 * while designing application logic.
	 * </p>
	 *
	 * @param bayIndex The bay index of interest
	 * @param listener The listener to register
	 * @param handler  The Handler that will receive events, or null to use the current thread's Looper
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 * @see #removeModuleListener(int, ModuleListener)
	 */
	public void addModuleListener(final int bayIndex, final ModuleListener listener,
								  final Handler handler) throws ModuleManagerException
	{
		Util.requireNonNull(listener, "listener is null!");
		// The service is fetched before the index is validated, so a disconnected manager reports
		// that condition rather than an invalid index.
		final IModuleManagerService service = getService();
		validateBayNdx(bayIndex);

		// Set the relay up to receive status callbacks before we ask for it
		final RelayManager<ModuleStatusRelay> mgr;
		ModuleStatusRelay relay;
		synchronized (mStatusRelayMgrs)
		{
			mgr = mStatusRelayMgrs.get(bayIndex);
			// A second registration of the same listener reuses its relay and only swaps the
			// Handler. The relay's stub stays the same object.
			relay = mgr.getRelay(listener);
			if (relay == null)
			{
				// New listener
				relay = new ModuleStatusRelay(listener, handler);
				mgr.addRelay(relay);
			}
			else
			{
				// The listener is already registered; update its Handler
				relay.replaceHandler(handler);
			}
		}

		final RemoteCallResult rcr = new RemoteCallResult();
		try
		{
			// The relay is already stored locally before this call, so status callbacks sent
			// during registration are delivered.
			service.addModuleListener(bayIndex, relay.getStub(), rcr);
		}
		catch (final Exception e)
		{
			// Service call failed, remove the relay
			mgr.removeRelay(listener);
			throw new ModuleManagerException("addModuleListener() failed", e);
		}

		// A service-reported error also rolls back the local relay before throwing below.
		if (rcr.errorCode != 0)
		{
			// Remote call failed, remove the relay
			mgr.removeRelay(listener);
		}

		throwOnError(rcr);
	}

	/**
	 * Remove a listener to module status to the indicated module port. This
	 * function will silently ignore listeners that are not registered.
	 *
	 * @param bayIndex The bay index of interest
	 * @param listener The listener to remove
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 * @see #addModuleListener(int, ModuleListener, Handler)
	 */
	public void removeModuleListener(final int bayIndex, final ModuleListener listener) throws ModuleManagerException
	{
		Util.requireNonNull(listener, "listener is null!");
		final IModuleManagerService service = getService();
		validateBayNdx(bayIndex);

		final ModuleStatusRelay relay;
		synchronized (mStatusRelayMgrs)
		{
			// The relay is removed locally before the service is asked. If the remote call fails,
			// the listener stays removed on this side.
			relay = mStatusRelayMgrs.get(bayIndex).removeRelay(listener);
		}
		if (relay == null)
		{
			// Fail silently on missing listener
			return;
		}

		final RemoteCallResult rcr = new RemoteCallResult();
		try
		{
			service.removeModuleListener(bayIndex, relay.getStub(), rcr);
		}
		catch (final Exception e)
		{
			throw new ModuleManagerException("removeModuleListener() failed", e);
		}

		throwOnError(rcr);
	}

	/**
	 * Add an OvercurrentListener to Module Manager.
	 * <p>
	 * It is possible that callbacks may be received with no
	 * corresponding changes, or the same value received repeatedly.
	 * The current status is accessible using {@link #getOvercurrentStatus()}.
	 * </p>
	 *
	 * @param listener The listener to register
	 * @param handler  The Handler that will receive events, or null to use the current thread's Looper
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 * @throws IllegalArgumentException if handler is null and the current thread has no Looper
	 * @see #removeOvercurrentListener(OvercurrentListener)
	 */
	public void addOvercurrentListener(final OvercurrentListener listener,
									   final Handler handler) throws ModuleManagerException
	{
		Util.requireNonNull(listener, "listener is null!");
		final IModuleManagerService service = getService();

		// A null Handler means events are posted to this thread's Looper, so a thread without a
		// Looper is rejected up front.
		if (handler == null && Looper.myLooper() == null)
		{
			throw new IllegalArgumentException("Current thread does not contain a Looper!");
		}

		// Wrap the listener in a relay object
		OvercurrentRelay relay;
		synchronized (mOvercurrentRelayMgr)
		{
			relay = mOvercurrentRelayMgr.getRelay(listener);
			if (relay == null)
			{
				// New listener
				relay = new OvercurrentRelay(listener, handler);
				mOvercurrentRelayMgr.addRelay(relay);
			}
			else
			{
				// The listener is already registered; update its Handler
				relay.replaceHandler(handler);
			}
		}

		final RemoteCallResult rcr = new RemoteCallResult();
		try
		{
			service.addOvercurrentListener(relay.getStub(), rcr);
		}
		catch (final Exception e)
		{
			// Service call failed, remove the relay
			mOvercurrentRelayMgr.removeRelay(listener);
			throw new ModuleManagerException("addOvercurrentListener() failed", e);
		}

		if (rcr.errorCode != 0)
		{
			// Remote call failed, remove the relay
			mOvercurrentRelayMgr.removeRelay(listener);
		}

		throwOnError(rcr);
	}

	/**
	 * Remove an OvercurrentListener from Module Manager. This function will silently
	 * ignore listeners that are not registered.
	 *
	 * @param listener The listener to remove
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 * @see #addOvercurrentListener(OvercurrentListener, Handler)
	 */
	public void removeOvercurrentListener(final OvercurrentListener listener) throws ModuleManagerException
	{
		Util.requireNonNull(listener, "listener is null!");
		final IModuleManagerService service = getService();

		final OvercurrentRelay relay;
		synchronized (mOvercurrentRelayMgr)
		{
			relay = mOvercurrentRelayMgr.removeRelay(listener);
		}
		if (relay == null)
		{
			// Fail silently on missing listener
			return;
		}

		final RemoteCallResult rcr = new RemoteCallResult();
		try
		{
			service.removeOvercurrentListener(relay.getStub(), rcr);
		}
		catch (final Exception e)
		{
			throw new ModuleManagerException("removeOvercurrentListener() failed", e);
		}

		throwOnError(rcr);
	}

	/**
	 * Get the current global overcurrent status of Module Manager.
	 *
	 * @return true if an overcurrent condition currently exists, false otherwise
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	public boolean getOvercurrentStatus() throws ModuleManagerException
	{
		final IModuleManagerService service = getService();

		final RemoteCallResult rcr = new RemoteCallResult();
		final boolean status;
		try
		{
			status = service.getOvercurrentStatus(rcr);
		}
		catch (final Exception e)
		{
			throw new ModuleManagerException("notifyUserEnable() failed", e);
		}

		throwOnError(rcr);
		return status;
	}

	/**
	 * Tells the Module Manager whether the user would like the port of the
	 * given module bay to be turned on.
	 * <p>
	 * This may be called prior to or after an Agent has claimed the selected
	 * module.
	 * </p>
	 *
	 * @param bayIndex The bay index of interest
	 * @param enable   Set to true if the external user would like to turn on the port.
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	public void notifyUserEnable(final int bayIndex, final boolean enable) throws ModuleManagerException
	{
		final IModuleManagerService service = getService();

		final RemoteCallResult rcr = new RemoteCallResult();
		try
		{
			service.notifyUserEnable(bayIndex, enable, rcr);
		}
		catch (final Exception e)
		{
			throw new ModuleManagerException("notifyUserEnable() failed", e);
		}

		throwOnError(rcr);
	}

	/**
	 * Claim the specified module.
	 * <p>
	 * If this client already holds a live AgentAdapter for the bay and the service
	 * returns the same adapter, that AgentAdapter is returned with the new power
	 * extension; otherwise a new AgentAdapter is created.
	 * </p>
	 *
	 * @param bayIndex       The bay index of interest
	 * @param agentBuildUUID The agent credentials. Must not be null.
	 * @param powerExt       An extension of ModulePowerExtension to receive power
	 *                       notifications.  If these notifications are not needed,
	 *                       this parameter can be null.
	 * @return An AgentAdapter for controlling the module.
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	public AgentAdapter claimModule(final int bayIndex, final String agentBuildUUID,
									final ModulePowerExtension powerExt) throws ModuleManagerException
	{
		Util.requireNonNull(agentBuildUUID, "credentials is null!");
		final IModuleManagerService service = getService();
		validateBayNdx(bayIndex);

		final RemoteCallResult rcr = new RemoteCallResult();
		IAgentAdapter adapter;
		final Binder token;
		final PowerExtensionRelay powerExtRelay;

		synchronized (mAgentAdapters)
		{
			final ClientAgentAdapterImpl bayAgent = getAgentAdapter(bayIndex);
			// The existing agent, if it is still alive and is being reclaimed
			ClientAgentAdapterImpl reclaimedAgent = null;

			// An existing agent is only reclaimed when its remote binder is still alive. A dead
			// one is replaced with a fresh token and a new agent.
			if (bayAgent != null && bayAgent.mIAdapter.asBinder().isBinderAlive())
			{
				// In the normal case, the application maintains a clean, valid reference to his
				// AgentAdapter and is simply reclaiming the module.
				reclaimedAgent = bayAgent;
				// Reusing the existing token lets the service tie this claim to the earlier one
				// from the same client.
				token = bayAgent.mAgentToken;

				final PowerExtensionRelay prevExt = bayAgent.getPowerExtensionRelay();
				// Compares extensions by reference. Passing the same object keeps the existing
				// relay, which is already known to the service.
				if (prevExt != null && prevExt.getPowerExtension() == powerExt)
				{
					// Client already has the same extension.  No need to recreate it.
					powerExtRelay = prevExt;
				}
				else
				{
					// Create a delegate to receive power callbacks, if the client decided to give
					// us a callback.
					if (powerExt != null)
					{
						// New delegate
						powerExtRelay = new PowerExtensionRelay(powerExt);
					}
					else
					{
						// No extension given
						powerExtRelay = null;
					}
				}

			}
			else
			{
				// Otherwise, there is no live AgentAdapter for this bay.
				token = new Binder();
				if (powerExt == null)
				{
					// Leave it null
					powerExtRelay = null;
				}
				else
				{
					powerExtRelay = new PowerExtensionRelay(powerExt);
				}
			}

			try
			{
				// The call runs while holding mAgentAdapters, so claims and release() for any bay
				// are serialized on this client.
				adapter = service.claimModule(token, bayIndex, agentBuildUUID, powerExtRelay, rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("claimModule() failed", e);
			}

			throwOnError(rcr);
			// A null adapter with no error code is still treated as a failure, because the code
			// below needs a non-null IAgentAdapter.
			if (adapter == null)
			{
				throw new ModuleManagerException("Unexpected null agent adapter during module claim");
			}

			if (reclaimedAgent == null)
			{
				// Client is claiming a port without a live AgentAdapter.
			}
			else if (adapter.asBinder() == reclaimedAgent.mIAdapter.asBinder())
			{
				// INVARIANT: Client did not first release his previous instance.
				// - Occurs if the IAgentAdapter is healthy and the process survives.
				reclaimedAgent.setPowerExtensionRelay(powerExtRelay);
				// The same AgentAdapter object goes back to the caller, now carrying the possibly
				// replaced power extension relay.
				return reclaimedAgent;
			}
			else
			{
				// The service returned a different agent interface than the one held by the
				// client.  Warn the programmer.
				Log.d(TAG, "claimModule() - reclaiming, but IAgentAdapter differs! Creating new AgentAdapter");
			}

			// INVARIANT: Client is not reclaiming the same IAgentAdapter.
			// He will be granted a new AgentAdapter instance.
			final ClientAgentAdapterImpl newAgent = new ClientAgentAdapterImpl(token, bayIndex,
					adapter, powerExtRelay);

			// Replaces whatever agent occupied this bay's slot, including a live one whose adapter
			// interface differed.
			setAgentAdapter(bayIndex, newAgent);
			return newAgent;
		}
	}

	/**
	 * Return an EmpowerHardware object, which enables you to directly access the hardware
	 * for testing purposes.  Do not use this method in a production environment.
	 *
	 * @return An EmpowerHardware helper object
	 */
	public EmpowerHardware getEmpowerHardwareForTesting()
	{
		return new EmpowerHardware();
	}

	// ======================================================================
	//  ------------------ Nested classes
	// ======================================================================

	private static class MMConnectionCallback implements ModManServiceConnection.ConnectionCallback
	{
		private final ModuleManager mModManager;
		private final ModuleManagerStatusCallback mClientCallback;

		private MMConnectionCallback(final ModuleManager mgr,
									 final ModuleManagerStatusCallback cb)
		{
			mModManager = mgr;
			mClientCallback = cb;
		}

		@Override
		public void onApiConnected()
		{
			// Relay lists are sized, or re-registered, before the client is notified, so bay
			// indexes are valid inside onModuleManagerConnected.
			mModManager.lazyInitRelayLists();

			try
			{
				// This runs once per registered client callback, so lazyInitRelayLists is called
				// repeatedly. Its isEmpty() check keeps the sizing to a single pass.
				mClientCallback.onModuleManagerConnected(mModManager);
			}
			catch (final Exception e)
			{
				// Exceptions should not be allowed to get back into the service thread
				Log.e(TAG, "Exception while calling client code: " + e.getMessage());
			}
		}

		@Override
		public void onApiDisconnected()
		{
			try
			{
				mClientCallback.onModuleManagerDisconnected();
			}
			catch (final Exception e)
			{
				// Exceptions should not be allowed to get back into the service thread
				Log.e(TAG, "Exception while calling client code: " + e.getMessage());
			}
		}
	}

	private static class OvercurrentRelay extends AbstractRelay<IOvercurrentListener, OvercurrentListener>
	{
		private final IOvercurrentListener.Stub mStub = new IOvercurrentListener.Stub()
		{
			@Override
			public void globalOcChanged(final boolean hasOc)
			{
				final Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// The listener is looked up when the runnable runs, not when the event
							// arrives.
							getListener().globalOcChanged(hasOc);
						}
						catch (final Exception e)
						{
							// Exceptions from client code are logged, not propagated
							Log.e(TAG, "Exception while calling client code: ", e);
						}
					}
				};

				// Stub methods run on a binder thread. Posting moves delivery to the relay's
				// Handler thread.
				postToHandler(r);
			}
		};


		private OvercurrentRelay(final OvercurrentListener listener, final Handler handler)
		{
			super(listener, handler);
		}

		@Override
		public IOvercurrentListener getStub()
		{
			return mStub;
		}
	}

	private static class ModuleStatusRelay extends AbstractRelay<IModuleListener, ModuleListener>
	{
		/**
		 * Each relay owns exactly one stub, and the service registers and unregisters by that
		 * stub. A relay must therefore keep returning the same object.
		 */
		private final IModuleListener mStub = new IModuleListener.Stub()
		{
			@Override
			public void statusChanged(final int bayIndex, final ModuleStatus status)
			{
				final Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							getListener().statusChanged(bayIndex, status);
						}
						catch (final Exception e)
						{
							// Exceptions from client code are logged, not propagated
							Log.e(TAG, "Exception while calling client code: ", e);
						}
					}
				};

				postToHandler(r);
			}

			@Override
			public void propertiesChanged(final int bayIndex, final HashMapWrapper properties)
			{
				final Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// Unwraps the map on the Handler thread, just before the listener
							// runs.
							getListener().propertiesChanged(bayIndex, properties.getHashMap());
						}
						catch (final Exception e)
						{
							// Exceptions from client code are logged, not propagated
							Log.e(TAG, "Exception while calling client code: ", e);
						}
					}
				};
				postToHandler(r);
			}
		};


		private ModuleStatusRelay(final ModuleListener listener, final Handler handler)
		{
			super(listener, handler);
		}

		@Override
		public IModuleListener getStub()
		{
			return mStub;
		}
	}

	/**
	 * Called directly on the binder thread, unlike the listener relays, which post to a Handler.
	 */
	private static class PowerExtensionRelay extends IModulePowerExtension.Stub
	{
		private final ModulePowerExtension mAgentExtension;

		private PowerExtensionRelay(final ModulePowerExtension ext)
		{
			// A relay always holds an extension. Callers pass null to the service instead of
			// building a relay around null.
			Util.requireNonNull(ext);
			mAgentExtension = ext;
		}

		private ModulePowerExtension getPowerExtension()
		{
			return mAgentExtension;
		}

		@Override
		public void postPowerOn()
		{
			try
			{
				getPowerExtension().poweredOn();
			}
			catch (final Exception e)
			{
				Log.e(TAG, "Exception while calling client code!", e);
			}
		}

		@Override
		public void prePowerOff()
		{
			try
			{
				getPowerExtension().poweringOff();
			}
			catch (final Exception e)
			{
				Log.e(TAG, "Exception while calling client code!", e);
			}
		}

		@Override
		public void stateChanging(final String oldStateStr, final String newStateStr)
		{
			try
			{
				// valueOf throws IllegalArgumentException for a name with no matching constant.
				// That exception is caught below, so the client call is skipped.
				final ModuleStatus.DetailedState oldState = ModuleStatus.DetailedState.valueOf(oldStateStr);
				final ModuleStatus.DetailedState newState = ModuleStatus.DetailedState.valueOf(newStateStr);
				getPowerExtension().stateChanging(oldState, newState);
			}
			catch (final Exception e)
			{
				Log.e(TAG, "Exception while calling client code!", e);
			}
		}

		@Override
		public void stateChanged(final String oldStateStr, final String newStateStr)
		{
			try
			{
				final ModuleStatus.DetailedState oldState = ModuleStatus.DetailedState.valueOf(oldStateStr);
				final ModuleStatus.DetailedState newState = ModuleStatus.DetailedState.valueOf(newStateStr);
				getPowerExtension().stateChanged(oldState, newState);
			}
			catch (final Exception e)
			{
				Log.e(TAG, "Exception while calling client code!", e);
			}
		}
	}

	private static class ScioLevelRelay extends AbstractRelay<IScioLevelListener, ScioLevelListener>
	{
		private final IScioLevelListener.Stub mStub = new IScioLevelListener.Stub()
		{
			@Override
			public void levelChanged(final int channel, final boolean newLevel) throws RemoteException
			{
				final Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							getListener().levelChanged(channel, newLevel);
						}
						catch (final Exception e)
						{
							Log.e(TAG, "Exception while calling client code: ", e);
						}
					}
				};
				postToHandler(r);
			}
		};


		private ScioLevelRelay(final ScioLevelListener listener, final Handler handler)
		{
			super(listener, handler);
		}

		@Override
		public IScioLevelListener getStub()
		{
			return mStub;
		}
	}

	private static class ScioConfigRelay extends AbstractRelay<IScioConfigurationListener, ScioConfigurationListener>
	{
		private final IScioConfigurationListener.Stub mStub = new IScioConfigurationListener.Stub()
		{
			@Override
			public void configurationRegistered(final ScioConfiguration config) throws RemoteException
			{
				final Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							getListener().configurationRegistered(config);
						}
						catch (final Exception e)
						{
							Log.e(TAG, "Exception while calling client code: ", e);
						}
					}
				};
				postToHandler(r);
			}

			@Override
			public void configurationDeregistered(final ScioConfiguration config) throws RemoteException
			{
				final Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							getListener().configurationDeregistered(config);
						}
						catch (final Exception e)
						{
							Log.e(TAG, "Exception while calling client code: ", e);
						}
					}
				};
				postToHandler(r);
			}
		};


		private ScioConfigRelay(final ScioConfigurationListener listener, final Handler handler)
		{
			super(listener, handler);
		}

		@Override
		public IScioConfigurationListener getStub()
		{
			return mStub;
		}
	}

	/**
	 * Provides direct access to the Empower hardware for testing purposes.
	 */
	public class EmpowerHardware
	{
		private EmpowerHardware()
		{
		}


		/**
		 * (For testing only) Simulate the global overcurrent status.
		 *
		 * @param overcurrent If true, simulate assertion of the global overcurrent.
		 * @return the result reported by the service
		 * @throws ModuleManagerException Thrown on Module Manager API error
		 * @see #setFakeModuleOvercurrent(int, boolean)
		 * @see #setFakeModuleAttach(int, boolean)
		 */
		public boolean setFakeGlobalOvercurrent(final boolean overcurrent) throws ModuleManagerException
		{
			final IModuleManagerService service = getService();

			final RemoteCallResult rcr = new RemoteCallResult();
			final boolean ret;
			try
			{
				ret = service.setFakeOvercurrentStatus(overcurrent, rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("setFakeGlobalOvercurrent() failed", e);
			}

			throwOnError(rcr);
			return ret;
		}

		/**
		 * (For testing only) Simulate the overcurrent status of a specific module bay.
		 *
		 * @param bayIndex    The bay index of interest
		 * @param overcurrent If true, simulate assertion of the module overcurrent.
		 * @return the result reported by the service
		 * @throws ModuleManagerException Thrown on Module Manager API error
		 * @see #setFakeGlobalOvercurrent(boolean)
		 * @see #setFakeModuleAttach(int, boolean)
		 */
		public boolean setFakeModuleOvercurrent(final int bayIndex,
												final boolean overcurrent) throws ModuleManagerException
		{
			final IModuleManagerService service = getService();
			validateBayNdx(bayIndex);

			final RemoteCallResult rcr = new RemoteCallResult();
			final boolean ret;
			try
			{
				ret = service.setFakePortOvercurrentStatus(bayIndex, overcurrent, rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("setFakeModuleOvercurrent() failed", e);
			}

			throwOnError(rcr);
			return ret;
		}

		/**
		 * (For testing only) Simulate connecting or disconnecting
		 * a module at the selected module bay.
		 *
		 * @param bayIndex The bay index of interest
		 * @param attached If true, simulate an attached module; if false, a detached one.
		 * @return the result reported by the service
		 * @throws ModuleManagerException Thrown on Module Manager API error
		 * @see #setFakeGlobalOvercurrent(boolean)
		 * @see #setFakeModuleOvercurrent(int, boolean)
		 */
		public boolean setFakeModuleAttach(final int bayIndex,
										   final boolean attached) throws ModuleManagerException
		{
			final IModuleManagerService service = getService();
			validateBayNdx(bayIndex);

			final RemoteCallResult rcr = new RemoteCallResult();
			final boolean ret;
			try
			{
				ret = service.setFakePortAttachedStatus(bayIndex, attached, rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("setFakeModuleAttach() failed", e);
			}

			throwOnError(rcr);
			return ret;
		}
	}

	private class ClientAgentAdapterImpl implements AgentAdapter
	{
		/**
		 * The token also serves as the monitor guarding mPowerExtRelay.
		 */
		private final Binder mAgentToken;
		private final int mBayIndex;
		private final RelayManager<ScioConfigRelay> mScioConfigRelayMgr = new RelayManager<>();
		private final IAgentAdapter mIAdapter;
		private PowerExtensionRelay mPowerExtRelay;

		ClientAgentAdapterImpl(final Binder token, final int bayNdx, final IAgentAdapter adapter,
							   final PowerExtensionRelay powerExtRelay)
		{
			Util.requireNonNull(token);
			Util.requireNonNull(adapter);
			mAgentToken = token;
			mBayIndex = bayNdx;
			mIAdapter = adapter;
			mPowerExtRelay = powerExtRelay;
		}

		// Throw if service is disconnected
		private void checkAdapterStatus() throws ModuleManagerException
		{
			// A dead binder is reported as a ModuleManagerException before any remote call is
			// attempted.
			if (!mIAdapter.asBinder().isBinderAlive())
			{
				throw new ModuleManagerException("Disconnected from Agent Adapter service");
			}
		}

		private void setPowerExtensionRelay(final PowerExtensionRelay ext)
		{
			synchronized (mAgentToken)
			{
				mPowerExtRelay = ext;
			}
		}

		private PowerExtensionRelay getPowerExtensionRelay()
		{
			synchronized (mAgentToken)
			{
				return mPowerExtRelay;
			}
		}

		@Override
		public int getModuleBayIndex()
		{
			return mBayIndex;
		}

		@Override
		public ModuleStatus getStatus() throws ModuleManagerException
		{
			checkAdapterStatus();

			final RemoteCallResult rcr = new RemoteCallResult();
			final ModuleStatus status;

			try
			{
				status = mIAdapter.getStatus(rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("getStatus() failed", e);
			}

			throwOnError(rcr);
			return status;
		}

		@Override
		public void setProperties(final HashMap<String, String> properties) throws ModuleManagerException
		{
			Util.requireNonNull(properties, "properties is null!");
			checkAdapterStatus();


			final RemoteCallResult rcr = new RemoteCallResult();
			// The map is wrapped for the remote call. A null map was already rejected above.
			final HashMapWrapper wrappedProperties = new HashMapWrapper(properties);

			try
			{
				mIAdapter.setProperties(wrappedProperties, rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("setProperties() failed", e);
			}

			throwOnError(rcr);
		}

		@Override
		public void clearProperties() throws ModuleManagerException
		{
			checkAdapterStatus();

			final RemoteCallResult rcr = new RemoteCallResult();

			try
			{
				mIAdapter.clearProperties(rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("clearProperties() failed", e);
			}

			throwOnError(rcr);
		}

		@Override
		public void notifyAgentEnable(final boolean enable) throws ModuleManagerException
		{
			checkAdapterStatus();

			final RemoteCallResult rcr = new RemoteCallResult();

			try
			{
				mIAdapter.notifyAgentEnable(enable, rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("notifyAgentEnable() failed", e);
			}

			throwOnError(rcr);
		}

		@Override
		public void notifyUnrecoverableError(final ModuleStatus.ErrorCode errCode, final String errMsg)
				throws ModuleManagerException
		{
			Util.requireNonNull(errCode, "errCode is null!");
			checkAdapterStatus();

			final RemoteCallResult rcr = new RemoteCallResult();

			try
			{
				mIAdapter.notifyUnrecoverableError(errCode.name(), errMsg, rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("notifyUnrecoverableError() failed", e);
			}

			throwOnError(rcr);
		}

		@Override
		public void setVbusOnSuspend(final boolean enable) throws ModuleManagerException
		{
			checkAdapterStatus();

			final RemoteCallResult rcr = new RemoteCallResult();

			try
			{
				mIAdapter.setVbusOnSuspend(enable, rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("setVbusOnSuspend() failed", e);
			}

			throwOnError(rcr);
		}

		@Override
		public void setAirplaneModeSupport(final boolean enable) throws ModuleManagerException
		{
			checkAdapterStatus();

			final RemoteCallResult rcr = new RemoteCallResult();

			try
			{
				mIAdapter.setAirplaneModeSupport(enable, rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("setAirplaneModeSupport() failed", e);
			}

			throwOnError(rcr);
		}

		@Override
		public void release() throws ModuleManagerException
		{
			// A dead adapter throws here, before listeners are removed or the bay slot is cleared.
			checkAdapterStatus();

			final RemoteCallResult rcr = new RemoteCallResult();

			// Remove any remaining SCIO config listeners
			final List<ScioConfigRelay> relays = mScioConfigRelayMgr.getRelayList();
			// Configuration listeners are removed through mIAdapter, so they have to go before the
			// adapter itself is released.
			for (ScioConfigRelay r : relays)
			{
				try
				{
					removeScioConfigurationListener(r.getListener());
				}
				catch (final ModuleManagerException me)
				{
					Log.w(TAG, "Failed to remove SCIO Config listener during release()");
				}
			}

			try
			{
				try
				{
					mIAdapter.release(rcr);
				}
				catch (final Exception e)
				{
					throw new ModuleManagerException("release() failed", e);
				}
				throwOnError(rcr);
			}
			finally
			{
				// Remove the instance, even if the service call failed
				setAgentAdapter(mBayIndex, null);
			}
		}

		@Override
		public ScioConfiguration[] getScioConfigurations(final int hostPinId) throws ModuleManagerException
		{
			checkAdapterStatus();

			final RemoteCallResult rcr = new RemoteCallResult();
			final ScioConfiguration[] ret;

			try
			{
				ret = mIAdapter.getScioConfigurations(hostPinId, rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("getScioConfigurations() failed", e);
			}

			throwOnError(rcr);
			return ret;
		}

		@Override
		public ScioHostPin registerScioConfiguration(final ScioConfiguration config) throws ModuleManagerException
		{
			Util.requireNonNull(config, "config is null!");
			checkAdapterStatus();

			final RemoteCallResult rcr = new RemoteCallResult();
			final IScioHostPin ret;

			try
			{
				ret = mIAdapter.registerScioConfiguration(config, rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("registerScioConfiguration() failed", e);
			}

			throwOnError(rcr);
			// Each registration yields a new wrapper with its own, empty set of level listeners.
			return new ScioHostPinImpl(ret);
		}

		@Override
		public void addScioConfigurationListener(final ScioConfigurationListener listener,
												 final Handler handler) throws ModuleManagerException
		{
			Util.requireNonNull(listener, "listener is null!");
			checkAdapterStatus();

			// Wrap the listener in a relay object
			ScioConfigRelay relay;
			synchronized (mScioConfigRelayMgr)
			{
				relay = mScioConfigRelayMgr.getRelay(listener);
				if (relay == null)
				{
					// New listener
					relay = new ScioConfigRelay(listener, handler);
					mScioConfigRelayMgr.addRelay(relay);
				}
				else
				{
					// The listener is already registered; update its Handler
					relay.replaceHandler(handler);
				}
			}

			final RemoteCallResult rcr = new RemoteCallResult();
			try
			{
				mIAdapter.addScioConfigurationListener(relay.getStub(), rcr);
			}
			catch (final Exception e)
			{
				// Service call failed, remove the relay
				mScioConfigRelayMgr.removeRelay(listener);
				throw new ModuleManagerException("addScioConfigurationListener() failed", e);
			}

			if (rcr.errorCode != 0)
			{
				// Remote call failed, remove the relay
				mScioConfigRelayMgr.removeRelay(listener);
			}

			throwOnError(rcr);
		}

		@Override
		public void removeScioConfigurationListener(final ScioConfigurationListener listener)
				throws ModuleManagerException
		{
			Util.requireNonNull(listener, "listener is null!");
			checkAdapterStatus();

			final ScioConfigRelay relay;
			synchronized (mScioConfigRelayMgr)
			{
				// The relay is removed locally before the service is asked. If the remote call
				// fails, the listener stays removed on this side.
				relay = mScioConfigRelayMgr.removeRelay(listener);
			}
			if (relay == null)
			{
				// Fail silently on missing listener
				return;
			}

			final RemoteCallResult rcr = new RemoteCallResult();
			try
			{
				mIAdapter.removeScioConfigurationListener(relay.getStub(), rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("removeScioConfigurationListener() failed", e);
			}

			throwOnError(rcr);
		}
	}


	/**
	 * This class is static and holds no reference to the manager. Its listeners live only in this
	 * wrapper and its remote pin.
	 */
	private static class ScioHostPinImpl implements ScioHostPin
	{
		private final IScioHostPin mIScioHostPin;
		private final RelayManager<ScioLevelRelay> mScioLevelRelayMgr = new RelayManager<>();

		private ScioHostPinImpl(final IScioHostPin hpin)
		{
			Util.requireNonNull(hpin);
			mIScioHostPin = hpin;
		}

		private void checkHostPinStatus() throws ModuleManagerException
		{
			// A dead pin binder is reported as a ModuleManagerException before any remote call is
			// attempted.
			if (!mIScioHostPin.asBinder().isBinderAlive())
			{
				throw new ModuleManagerException("Disconnected from Scio Host Pin service");
			}
		}

		@Override
		public int getChannel() throws ModuleManagerException
		{
			checkHostPinStatus();

			final RemoteCallResult rcr = new RemoteCallResult();
			final int ret;

			try
			{
				ret = mIScioHostPin.getChannel(rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("getChannel() failed", e);
			}

			throwOnError(rcr);
			return ret;
		}

		@Override
		public void setModeHiZ() throws ModuleManagerException
		{
			checkHostPinStatus();

			final RemoteCallResult rcr = new RemoteCallResult();

			try
			{
				mIScioHostPin.setModeHiZ(rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("setModeTristate() failed", e);
			}

			throwOnError(rcr);
		}

		@Override
		public void setModeInput(final String voltageMode,
								 final boolean pullUpEnable, final boolean pullDownEnable) throws ModuleManagerException
		{
			checkHostPinStatus();

			final RemoteCallResult rcr = new RemoteCallResult();

			try
			{
				mIScioHostPin.setModeInput(voltageMode, pullUpEnable, pullDownEnable, rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("setModeInput() failed", e);
			}

			throwOnError(rcr);
		}

		@Override
		public void setModeOutput(final boolean openDrain) throws ModuleManagerException
		{
			checkHostPinStatus();

			final RemoteCallResult rcr = new RemoteCallResult();

			try
			{
				mIScioHostPin.setModeOutput(openDrain, rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("setModeOutput() failed", e);
			}

			throwOnError(rcr);
		}

		@Override
		public void setOutputLevel(final boolean level) throws ModuleManagerException
		{
			checkHostPinStatus();

			final RemoteCallResult rcr = new RemoteCallResult();

			try
			{
				mIScioHostPin.setOutputLevel(level, rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("setOutputLevel() failed", e);
			}

			throwOnError(rcr);
		}

		@Override
		public boolean getLevel() throws ModuleManagerException
		{
			checkHostPinStatus();

			final RemoteCallResult rcr = new RemoteCallResult();
			final boolean ret;

			try
			{
				ret = mIScioHostPin.getLevel(rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("getLevel() failed", e);
			}

			throwOnError(rcr);
			return ret;
		}

		@Override
		public void addLevelListener(final ScioLevelListener listener,
									 final Handler handler) throws ModuleManagerException
		{
			checkHostPinStatus();

			// Wrap the listener in a relay object
			ScioLevelRelay relay;
			synchronized (mScioLevelRelayMgr)
			{
				// Reusing an existing relay keeps the same stub registered and only swaps the
				// Handler.
				relay = mScioLevelRelayMgr.getRelay(listener);
				if (relay == null)
				{
					// New listener
					relay = new ScioLevelRelay(listener, handler);
					mScioLevelRelayMgr.addRelay(relay);
				}
				else
				{
					// The listener is already registered; update its Handler
					relay.replaceHandler(handler);
				}
			}

			final RemoteCallResult rcr = new RemoteCallResult();
			try
			{
				mIScioHostPin.addLevelListener(relay.getStub(), rcr);
			}
			catch (final Exception e)
			{
				// Service call failed, remove the relay
				mScioLevelRelayMgr.removeRelay(listener);
				throw new ModuleManagerException("addScioConfigurationListener() failed", e);
			}

			if (rcr.errorCode != 0)
			{
				// Remote call failed, remove the relay
				mScioLevelRelayMgr.removeRelay(listener);
			}

			throwOnError(rcr);
		}

		@Override
		public void removeLevelListener(final ScioLevelListener listener) throws ModuleManagerException
		{
			Util.requireNonNull(listener, "listener is null!");
			checkHostPinStatus();

			final ScioLevelRelay relay;
			synchronized (mScioLevelRelayMgr)
			{
				// The relay is removed locally before the service is asked. If the remote call
				// fails, the listener stays removed on this side.
				relay = mScioLevelRelayMgr.removeRelay(listener);
			}
			if (relay == null)
			{
				// Fail silently on missing listener
				return;
			}

			final RemoteCallResult rcr = new RemoteCallResult();
			try
			{
				mIScioHostPin.removeLevelListener(relay.getStub(), rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("removeScioConfigurationListener() failed", e);
			}

			throwOnError(rcr);
		}

		@Override
		public void close() throws ModuleManagerException
		{
			checkHostPinStatus();

			final RemoteCallResult rcr = new RemoteCallResult();

			try
			{
				// Level listeners stored in this wrapper are not removed here.
				mIScioHostPin.close(rcr);
			}
			catch (final Exception e)
			{
				throw new ModuleManagerException("close() failed", e);
			}

			throwOnError(rcr);
		}
	}
}
