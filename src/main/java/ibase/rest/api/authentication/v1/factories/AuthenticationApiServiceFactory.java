/*
 * Keeps one AuthenticationApiServiceImpl, created when the class is initialized, and hands that
 * same instance to every caller.
 */
package ibase.rest.api.authentication.v1.factories;

import ibase.rest.api.authentication.v1.AuthenticationApiService;
import ibase.rest.api.authentication.v1.impl.AuthenticationApiServiceImpl;

public class AuthenticationApiServiceFactory {
	
	/**
	 * Created during class initialization, which the JVM runs once, so no locking is needed to
	 * share it.
	 */
	private final static AuthenticationApiService service = new AuthenticationApiServiceImpl();

    public static AuthenticationApiService getAuthenticationApi()
    {
        return service;
    }
}
