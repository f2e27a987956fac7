package com.welvavex.empower;

/**
 * Receives the global overcurrent status, registered with
 * {@link ModuleManager#addOvercurrentListener(OvercurrentListener, android.os.Handler)}.
 */
public interface OvercurrentListener
{
	/**
	 * @param hasOvercurrent true while an overcurrent condition exists
	 */
	void globalOcChanged(boolean hasOvercurrent);
}
