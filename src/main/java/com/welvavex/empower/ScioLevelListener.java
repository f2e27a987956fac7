package com.welvavex.empower;

/**
 * Receives level changes of a SCIO host pin, registered with
 * {@link ScioHostPin#addLevelListener(ScioLevelListener, android.os.Handler)}.
 */
public interface ScioLevelListener
{
	/**
	 * @param channel  the pin's SCIO channel
	 * @param newLevel the pin's new level
	 */
	void levelChanged(int channel, boolean newLevel);
}
