package com.welvavex.empower;

/**
 * Tells a client of {@link ModuleManager#acquireInstance(android.content.Context, ModuleManagerStatusCallback)}
 * when the Module Manager Service becomes available or goes away. Called on the main thread.
 */
public interface ModuleManagerStatusCallback
{
	/**
	 * The service is connected; the manager can be used from now on.
	 *
	 * @param moduleManager the connected manager
	 */
	void onModuleManagerConnected(ModuleManager moduleManager);

	/**
	 * The service is disconnected; the manager can't be used until it connects again.
	 */
	void onModuleManagerDisconnected();
}
