package com.welvavex.empower;

/**
 * Thrown on a Module Manager API error: the service is disconnected, refused the call or
 * failed while handling it.
 */
public class ModuleManagerException extends Exception
{
	/**
	 * @param message what went wrong
	 */
	public ModuleManagerException(final String message)
	{
		super(message);
	}

	/**
	 * @param message what went wrong
	 * @param cause   the exception that made the call fail
	 */
	public ModuleManagerException(final String message, final Throwable cause)
	{
		// Keeps the underlying failure, so getCause shows why the call failed.
		super(message, cause);
	}
}
