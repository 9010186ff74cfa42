/*
 * A checked exception that carries a message; its callers pass a messages bundle key.
 */
package ibase.rest.api.authentication.v1.adapter;

public class ParseException extends Exception {
	public ParseException(String message)
	{
		super(message);
	}
}
