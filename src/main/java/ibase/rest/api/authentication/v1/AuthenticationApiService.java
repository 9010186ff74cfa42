/*
 * Defines the abstract contract behind AuthenticationApi: one method per endpoint, with parameters
 * in the same order as the resource's form fields. Implementations build the whole Response,
 * status included, and may throw the package's NotFoundException.
 */
package ibase.rest.api.authentication.v1;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public abstract class AuthenticationApiService {
    public abstract Response authenticationFacebookPost(String accessToken,String locale,SecurityContext securityContext) throws NotFoundException;
    public abstract Response authenticationNewpasswordAcceptPost(String userToken,String password,String locale,SecurityContext securityContext) throws NotFoundException;
    public abstract Response authenticationNewpasswordValidationPost(String email,String baseURL,String locale,SecurityContext securityContext) throws NotFoundException;
    public abstract Response authenticationNewuserAcceptPost(String userToken,String locale,SecurityContext securityContext) throws NotFoundException;
    /**
     * Six parameters, five of them Strings; callers and implementations must keep this order,
     * since the compiler cannot catch a swap.
     */
    public abstract Response authenticationNewuserValidationPost(String name,String email,String password,String baseURL,String locale,SecurityContext securityContext) throws NotFoundException;
    public abstract Response authenticationPost(String login,String password,String locale,SecurityContext securityContext) throws NotFoundException;
    /**
     * validationType may be null or any string, because the resource does not enforce the
     * documented values.
     */
    public abstract Response authenticationTokenValidationPost(String userToken,String validationType,String locale,SecurityContext securityContext) throws NotFoundException;
}
