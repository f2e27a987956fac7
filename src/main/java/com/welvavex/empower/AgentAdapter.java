package com.welvavex.empower;

import android.os.Handler;

import java.util.HashMap;

/**
 * Controls a module claimed with {@link ModuleManager#claimModule(int, String, ModulePowerExtension)},
 * until {@link #release()}.
 */
public interface AgentAdapter
{
	/**
	 * @return the bay index of the claimed module
	 */
	int getModuleBayIndex();

	/**
	 * @return the claimed module's status
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	ModuleStatus getStatus() throws ModuleManagerException;

	/**
	 * Stores the module's properties, read by {@link ModuleManager#getModuleProperties(int)}.
	 *
	 * @param properties key/value pairs to store
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	void setProperties(HashMap<String, String> properties) throws ModuleManagerException;

	/**
	 * Removes every stored property of the module.
	 *
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	void clearProperties() throws ModuleManagerException;

	/**
	 * Tells the Module Manager whether the agent wants the module on.
	 *
	 * @param enable true to have the module on, false to let it go agent-idle
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	void notifyAgentEnable(boolean enable) throws ModuleManagerException;

	/**
	 * Reports an error the agent can't recover from.
	 *
	 * @param errCode the error
	 * @param errMsg  its description
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	void notifyUnrecoverableError(ModuleStatus.ErrorCode errCode, String errMsg) throws ModuleManagerException;

	/**
	 * @param enable true to keep the bay's power on while the device is suspended
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	void setVbusOnSuspend(boolean enable) throws ModuleManagerException;

	/**
	 * @param enable true if the module may stay on in airplane mode
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	void setAirplaneModeSupport(boolean enable) throws ModuleManagerException;

	/**
	 * Gives the module back; this adapter can't be used afterwards.
	 *
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	void release() throws ModuleManagerException;

	/**
	 * @param hostPinId the host pin of interest
	 * @return the SCIO configurations available on that pin
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	ScioConfiguration[] getScioConfigurations(int hostPinId) throws ModuleManagerException;

	/**
	 * @param config the configuration to register
	 * @return the host's pin for that configuration
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	ScioHostPin registerScioConfiguration(ScioConfiguration config) throws ModuleManagerException;

	/**
	 * @param listener the listener to register
	 * @param handler  The Handler that will receive events, or null to use the current thread's Looper
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	void addScioConfigurationListener(ScioConfigurationListener listener, Handler handler)
			throws ModuleManagerException;

	/**
	 * Silently ignores a listener that is not registered.
	 *
	 * @param listener the listener to remove
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	void removeScioConfigurationListener(ScioConfigurationListener listener) throws ModuleManagerException;
}
