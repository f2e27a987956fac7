package com.welvavex.empower;

import android.os.Handler;

/**
 * The host's end of a registered SCIO configuration, from
 * {@link AgentAdapter#registerScioConfiguration(ScioConfiguration)}.
 */
public interface ScioHostPin
{
	/**
	 * @return the pin's SCIO channel
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	int getChannel() throws ModuleManagerException;

	/**
	 * Puts the pin in high impedance.
	 *
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	void setModeHiZ() throws ModuleManagerException;

	/**
	 * Makes the pin an input.
	 *
	 * @param voltageMode    the input's voltage mode
	 * @param pullUpEnable   true to enable the pull-up
	 * @param pullDownEnable true to enable the pull-down
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	void setModeInput(String voltageMode, boolean pullUpEnable, boolean pullDownEnable)
			throws ModuleManagerException;

	/**
	 * Makes the pin an output.
	 *
	 * @param openDrain true for an open-drain output, false for push-pull
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	void setModeOutput(boolean openDrain) throws ModuleManagerException;

	/**
	 * @param level the level to drive on an output pin
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	void setOutputLevel(boolean level) throws ModuleManagerException;

	/**
	 * @return the pin's current level
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	boolean getLevel() throws ModuleManagerException;

	/**
	 * @param listener the listener to register
	 * @param handler  The Handler that will receive events, or null to use the current thread's Looper
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	void addLevelListener(ScioLevelListener listener, Handler handler) throws ModuleManagerException;

	/**
	 * Silently ignores a listener that is not registered.
	 *
	 * @param listener the listener to remove
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	void removeLevelListener(ScioLevelListener listener) throws ModuleManagerException;

	/**
	 * Gives the pin back.
	 *
	 * @throws ModuleManagerException Thrown on Module Manager API error
	 */
	void close() throws ModuleManagerException;
}
