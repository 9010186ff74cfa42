/*
 * Checked exception for an attempt to register a login that already exists, carrying a message and
 * an optional cause.
 */
package ibase.rest.api.authentication.v1.adapter;

public class UserAlreadyExistsException extends Exception {
	public UserAlreadyExistsException(String message)
	{
		super(message);
	}
	public UserAlreadyExistsException(String message, Throwable exception)
	{
		super(message, exception);
	}

	
}
