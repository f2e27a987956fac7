package com.welvavex.empower;

import java.util.HashMap;

/**
 * Receives a module bay's status and property changes, registered with
 * {@link ModuleManager#addModuleListener(int, ModuleListener, android.os.Handler)}.
 */
public interface ModuleListener
{
	/**
	 * @param bayIndex the bay whose status changed
	 * @param status   the bay's new status
	 */
	void statusChanged(int bayIndex, ModuleStatus status);

	/**
	 * @param bayIndex   the bay whose module properties changed
	 * @param properties the module's properties now
	 */
	void propertiesChanged(int bayIndex, HashMap<String, String> properties);
}
