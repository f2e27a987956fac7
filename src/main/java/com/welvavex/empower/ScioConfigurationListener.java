package com.welvavex.empower;

/**
 * Told when a SCIO configuration is registered or deregistered for a claimed module, registered
 * with {@link AgentAdapter#addScioConfigurationListener(ScioConfigurationListener, android.os.Handler)}.
 */
public interface ScioConfigurationListener
{
	/**
	 * @param config the configuration now registered
	 */
	void configurationRegistered(ScioConfiguration config);

	/**
	 * @param config the configuration no longer registered
	 */
	void configurationDeregistered(ScioConfiguration config);
}
