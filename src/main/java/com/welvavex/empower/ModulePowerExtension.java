package com.welvavex.empower;

/**
 * Power notifications for the agent that claimed a module, given to
 * {@link ModuleManager#claimModule(int, String, ModulePowerExtension)}.
 * Called on a binder thread.
 */
public interface ModulePowerExtension
{
	/**
	 * Called right after the module has been powered on.
	 */
	void poweredOn();

	/**
	 * Called right before the module is powered off.
	 */
	void poweringOff();

	/**
	 * Called just before the module's state changes.
	 *
	 * @param oldState the state being left
	 * @param newState the state being entered
	 */
	void stateChanging(ModuleStatus.DetailedState oldState, ModuleStatus.DetailedState newState);

	/**
	 * Called right after the module's state changed.
	 *
	 * @param oldState the state left
	 * @param newState the state entered
	 */
	void stateChanged(ModuleStatus.DetailedState oldState, ModuleStatus.DetailedState newState);
}
