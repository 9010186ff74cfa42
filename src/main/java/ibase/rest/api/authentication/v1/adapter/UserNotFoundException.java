/*
 * A checked exception that carries a message; its callers pass a messages bundle key.
 */
package ibase.rest.api.authentication.v1.adapter;

public class UserNotFoundException extends Exception {
	public UserNotFoundException(String message)
	{
		super(message);
	}
}
