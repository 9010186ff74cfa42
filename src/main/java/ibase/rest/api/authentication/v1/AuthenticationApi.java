/*
 * Exposes the authentication REST endpoints as a JAX-RS resource that accepts form-encoded POSTs
 * under /authentication and answers with JSON. Each method forwards its form fields, in declared
 * order, plus the injected SecurityContext to one shared AuthenticationApiService and returns that
 * service's Response unchanged, so status codes and bodies are decided there. The Swagger
 * annotations document the flows: password login, Facebook token exchange, two-step sign-up and
 * password reset (a validation call emails a token, an accept call consumes it), and a standalone
 * token check.
 */
package ibase.rest.api.authentication.v1;

import ibase.rest.api.authentication.v1.factories.AuthenticationApiServiceFactory;
import ibase.rest.model.authentication.v1.Token;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/authentication")


@Api(description = "the authentication API")
@Produces("application/json;")


public class AuthenticationApi  {
   /**
    * Resolved when each resource instance is built, but the factory always returns the same static
    * object, so all requests share one service and any state it keeps.
    */
   private final AuthenticationApiService delegate = AuthenticationApiServiceFactory.getAuthenticationApi();

    /**
     * Exchanges a Facebook user token for a token of this service; a form field left out reaches
     * the delegate as null, which for locale means no language preference.
     */
    @POST
    @Path("/facebook")
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/json;")
    @ApiOperation(value = "Generate an access token for facebook user access", notes = "", response = Token.class, tags={ "Authentication" })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "A JSON-encoded dictionary including an access token (accessToken), token type (tokenType), and user ID. The token type will always be \"bearer\".", response = Token.class),
        
        @ApiResponse(code = 400, message = "If the facebook access token was not provided (or is empty).", response = Token.class),
        
        @ApiResponse(code = 401, message = "Invalid facebook user token.", response = Token.class) })
    public Response authenticationFacebookPost(@ApiParam(value = "the facebook user's token" ,required=true) @FormParam("accessToken")  String accessToken,
 @ApiParam(value = "The locale adopted for internationalization. When provided, this locale defines the language for message responses." )@FormParam("locale")  String locale,
@Context SecurityContext securityContext)
throws NotFoundException {
        // No checks here, so an empty accessToken is passed on and the 400 case is left to the
        // delegate.
        return delegate.authenticationFacebookPost(accessToken,locale,securityContext);
    }
    /**
     * Second step of a password reset: userToken is the token emailed by /newpassword/validation,
     * and password is the replacement value.
     */
    @POST
    @Path("/newpassword/accept")
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/json;")
    @ApiOperation(value = "Replace the current password for a new one.", notes = "", response = Token.class, tags={ "Authentication" })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "A JSON-encoded dictionary including an access token (accessToken), token type (tokenType), and user ID. The token type will always be \"bearer\".", response = Token.class),
        
        @ApiResponse(code = 400, message = "If the user token was not provided (or is empty) or if there is no user with login provided", response = Token.class),
        
        @ApiResponse(code = 401, message = "Invalid user token.", response = Token.class) })
    public Response authenticationNewpasswordAcceptPost(@ApiParam(value = "the user's token sent by the validation process." ,required=true) @FormParam("userToken")  String userToken,
 @ApiParam(value = "The new password to be replaced.",required=true) @FormParam("password")  String password,
 @ApiParam(value = "The locale adopted for internationalization. When provided, this locale defines the language for message responses." )@FormParam("locale")  String locale,
@Context SecurityContext securityContext)
throws NotFoundException {
        // The package's own NotFoundException, declared on every endpoint, propagates from the
        // delegate to the JAX-RS runtime untouched.
        return delegate.authenticationNewpasswordAcceptPost(userToken,password,locale,securityContext);
    }
    /**
     * First step of a password reset; baseURL is used to build the link in the email, and success
     * is documented as 201 with no body.
     */
    @POST
    @Path("/newpassword/validation")
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/json;")
    @ApiOperation(value = "A token is created and sent by email, embedded in the url link used to validate the new password.", notes = "", response = void.class, tags={ "Authentication" })
    @ApiResponses(value = { 
        @ApiResponse(code = 201, message = "A token is created and sent by the email provided", response = void.class),
        
        @ApiResponse(code = 400, message = "If there is no user with login equals the email provided", response = void.class) })
    public Response authenticationNewpasswordValidationPost(@ApiParam(value = "The email of the user (used also as the user login).",required=true) @FormParam("email")  String email,
 @ApiParam(value = "The base URL to be used for build the link sent by email for the validation process",required=true) @FormParam("baseURL")  String baseURL,
 @ApiParam(value = "The locale adopted for internationalization. When provided, this locale defines the language for message responses." )@FormParam("locale")  String locale,
@Context SecurityContext securityContext)
throws NotFoundException {
        // email doubles as the login, so the delegate looks the user up by this value.
        return delegate.authenticationNewpasswordValidationPost(email,baseURL,locale,securityContext);
    }
    /**
     * Second step of sign-up: only the emailed token is sent, because it embeds the data needed to
     * add the guest user.
     */
    @POST
    @Path("/newuser/accept")
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/json;")
    @ApiOperation(value = "Generate an access token for new user access. The new user is also added to the system, as a guest.", notes = "", response = Token.class, tags={ "Authentication" })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "A JSON-encoded dictionary including an access token (accessToken), token type (tokenType), and user ID. The token type will always be \"bearer\".", response = Token.class),
        
        @ApiResponse(code = 400, message = "If the access token was not provided (or is empty) or if there is already an user with login provided", response = Token.class),
        
        @ApiResponse(code = 401, message = "Invalid user token.", response = Token.class) })
    public Response authenticationNewuserAcceptPost(@ApiParam(value = "the user's token wich embeds the required information to create a new guest user.",required=true) @FormParam("userToken")  String userToken,
 @ApiParam(value = "The locale adopted for internationalization. When provided, this locale defines the language for message responses." )@FormParam("locale")  String locale,
@Context SecurityContext securityContext)
throws NotFoundException {
        // Per the annotations, the delegate answers 400 when a user with the embedded login
        // already exists and 401 when the token is invalid.
        return delegate.authenticationNewuserAcceptPost(userToken,locale,securityContext);
    }
    /**
     * First step of sign-up: name, email, password and baseURL are all submitted now, before any
     * account exists, and the resulting token is mailed to email.
     */
    @POST
    @Path("/newuser/validation")
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/json;")
    @ApiOperation(value = "Create a token to be used to validate the email provided by the user. The token is sent by email, embedded in the url link used to validate the access.", notes = "", response = void.class, tags={ "Authentication" })
    @ApiResponses(value = { 
        @ApiResponse(code = 201, message = "A token is created and sent to the provided email.", response = void.class),
        
        @ApiResponse(code = 400, message = "If an user already exists with a login equal to the provided email.", response = void.class) })
    public Response authenticationNewuserValidationPost(@ApiParam(value = "The name of the user.",required=true) @FormParam("name")  String name,
 @ApiParam(value = "The email of the user. The email is used as the user login.",required=true) @FormParam("email")  String email,
 @ApiParam(value = "The password of the user.",required=true) @FormParam("password")  String password,
 @ApiParam(value = "The base URL to be used for building the link sent by email for the validation process.",required=true) @FormParam("baseURL")  String baseURL,
 @ApiParam(value = "The locale adopted for internationalization. When provided, this locale defines the language for message responses." )@FormParam("locale")  String locale,
@Context SecurityContext securityContext)
throws NotFoundException {
        // Forwards six arguments positionally; the order must match the abstract method exactly,
        // since all but securityContext are Strings and a swap would not fail to compile.
        return delegate.authenticationNewuserValidationPost(name,email,password,baseURL,locale,securityContext);
    }
    @POST
    
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/json;")
    @ApiOperation(value = "Generate an access token for login and password", notes = "", response = Token.class, tags={ "Authentication" })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "A JSON-encoded dictionary including an access token (accessToken), token type (tokenType), and user ID. The token type will always be \"bearer\".", response = Token.class),
        
        @ApiResponse(code = 400, message = "If login or password are not provided (or are empty values).", response = Token.class),
        
        @ApiResponse(code = 401, message = "Invalid login/password", response = Token.class) })
    public Response authenticationPost(@ApiParam(value = "the user's login" ,required=true) @FormParam("login")  String login,
 @ApiParam(value = "the user's password" ,required=true) @FormParam("password")  String password,
 @ApiParam(value = "The locale adopted for internationalization. When provided, this locale defines the language for message responses." )@FormParam("locale")  String locale,
@Context SecurityContext securityContext)
throws NotFoundException {
        // An empty login or password is not rejected here; the 400 response is the delegate's job.
        return delegate.authenticationPost(login,password,locale,securityContext);
    }
    /**
     * validationType is not marked required, and allowableValues only documents the choices, so
     * any string or null reaches the delegate.
     */
    @POST
    @Path("/token/validation")
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/json;")
    @ApiOperation(value = "Check if a token is valid. If the token type is \"new_user\" and the user already exists, the token is invalid. If the token type is \"new_password\" or \"access\" and the user was not found or if the token was issued after the last update of the user data, the token is invalid.", notes = "", response = Token.class, tags={ "Authentication" })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "If the token is valid.", response = Token.class),
        
        @ApiResponse(code = 400, message = "If the token type or the user token was not provided (or is empty)", response = Token.class) })
    public Response authenticationTokenValidationPost(@ApiParam(value = "the user's token to be validate." ,required=true) @FormParam("userToken")  String userToken,
 @ApiParam(value = ""  , allowableValues="new_user, new_password, access")@FormParam("validationType")  String validationType,
 @ApiParam(value = "The locale adopted for internationalization. When provided, this locale defines the language for message responses." )@FormParam("locale")  String locale,
@Context SecurityContext securityContext)
throws NotFoundException {
        // A 200 means the token is valid for the requested type; the annotations document no 401
        // for this endpoint.
        return delegate.authenticationTokenValidationPost(userToken,validationType,locale,securityContext);
    }
}
