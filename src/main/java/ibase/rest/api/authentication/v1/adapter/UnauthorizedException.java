/*
 * A checked exception that carries a message; its callers pass a messages bundle key.
 */
package ibase.rest.api.authentication.v1.adapter;

public class UnauthorizedException extends Exception {
	public UnauthorizedException(String message)
	{
		super(message);
	}
}
