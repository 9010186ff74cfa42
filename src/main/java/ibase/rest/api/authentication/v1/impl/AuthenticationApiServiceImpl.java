/*
 * Answers the authentication endpoints. Each one first rejects missing form values, then runs its
 * work through respond, which turns the service's checked exceptions into 400 or 401 answers with
 * a localized message and anything else into 500. Each login, Facebook sign-in and accept endpoint
 * ends in token, which signs a short-lived token for the login and hands it to renewed, so the
 * answer carries an access token filled with the user's claims and id. Sign-up and password reset
 * go through emailed tokens, which the accept endpoints later exchange for an access token.
 */
package ibase.rest.api.authentication.v1.impl;

import static ibase.rest.api.authentication.v1.Main.setting;
import static ibase.rest.api.authentication.v1.adapter.AuthenticationService.USER_ID;
import static ibase.rest.api.authentication.v1.adapter.AuthenticationService.USER_NAME;
import static ibase.rest.api.authentication.v1.impl.AuthenticationServiceImpl.EMAIL;
import static ibase.rest.api.authentication.v1.impl.AuthenticationServiceImpl.expiration;

import ibase.rest.api.authentication.v1.AuthenticationApiService;
import ibase.rest.api.authentication.v1.adapter.AuthenticationService;
import ibase.rest.api.authentication.v1.adapter.ParseException;
import ibase.rest.api.authentication.v1.adapter.UnauthorizedException;
import ibase.rest.api.authentication.v1.adapter.UserAlreadyExistsException;
import ibase.rest.api.authentication.v1.adapter.UserNotFoundException;
import ibase.rest.model.authentication.v1.Token;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class AuthenticationApiServiceImpl extends AuthenticationApiService {
	/**
	 * The setting that holds the lifetime of access tokens, in minutes.
	 */
	private static final String ACCESS = "token.access.minutes";
	/**
	 * Each instance builds its own service, which loads the users file when constructed and keeps
	 * the users of this instance in memory.
	 */
	private final AuthenticationService service = new AuthenticationServiceImpl();

	public Response authenticationFacebookPost(String accessToken, String locale, SecurityContext securityContext) {
		if (empty(accessToken))
			return error(400, "required", locale);
		return respond(locale, () -> {
			// Asks the URL in the facebook.url setting for the id, name and email of the token's
			// owner, with the token URL-encoded into the query.
			HttpResponse<String> me = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(setting("facebook.url")
					+ "/me?fields=id,name,email&access_token=" + URLEncoder.encode(accessToken, StandardCharsets.UTF_8))).build(),
					HttpResponse.BodyHandlers.ofString());
			if (me.statusCode() != 200)
				throw new UnauthorizedException("token.invalid");
			Map<?, ?> fields = new ObjectMapper().readValue(me.body(), Map.class);
			// The email that Facebook returns serves as the login of the local user.
			String login = (String) fields.get("email");
			// A first sign-in creates the user through the same accept path as email sign-up, but
			// with no PASSWORD claim. Its password stays null, so login by password never matches
			// for that user.
			if (!service.userExists(login))
				service.acceptNewUser(service.createToken(login, Map.of(USER_NAME, fields.get("name")), new Date(), expiration(EMAIL)));
			return token(login);
		});
	}

	public Response authenticationNewpasswordAcceptPost(String userToken, String password, String locale, SecurityContext securityContext) {
		if (empty(userToken, password))
			return error(400, "required", locale);
		return respond(locale, () -> {
			// A token that fails to parse gives 401, and an unknown subject gives 400, before
			// acceptNewPassword checks the token against the user's last update.
			if (!service.userExists(service.parserToken(userToken, new HashMap<>())))
				throw new UserNotFoundException("user.unknown");
			return token(service.acceptNewPassword(userToken, password).login);
		});
	}

	public Response authenticationNewpasswordValidationPost(String email, String baseURL, String locale, SecurityContext securityContext) {
		if (empty(email, baseURL))
			return error(400, "required", locale);
		return respond(locale, () -> {
			service.validateNewPasswordByEmail(email, baseURL);
			return Response.status(201).build();
		});
	}

	public Response authenticationNewuserAcceptPost(String userToken, String locale, SecurityContext securityContext) {
		if (empty(userToken))
			return error(400, "required", locale);
		return respond(locale, () -> {
			// The user check here runs before acceptNewUser, so reusing a sign-up token gets 400
			// from UserAlreadyExistsException rather than 401.
			if (service.userExists(service.parserToken(userToken, new HashMap<>())))
				throw new UserAlreadyExistsException("user.exists");
			return token(service.acceptNewUser(userToken).login);
		});
	}

	public Response authenticationNewuserValidationPost(String name, String email, String password, String baseURL, String locale, SecurityContext securityContext) {
		if (empty(name, email, password, baseURL))
			return error(400, "required", locale);
		return respond(locale, () -> {
			// The chosen password travels inside the signed sign-up token until the user accepts;
			// nothing is stored before then.
			String userToken = service.createToken(email, Map.of(USER_NAME, name, AuthenticationServiceImpl.PASSWORD, password), new Date(), expiration(EMAIL));
			// A mail failure surfaces as IllegalStateException, which respond answers with 500.
			service.validateNewUserByEmail(email, baseURL, userToken);
			return Response.status(201).build();
		});
	}

	public Response authenticationPost(String login, String password, String locale, SecurityContext securityContext) {
		if (empty(login, password))
			return error(400, "required", locale);
		return respond(locale, () -> token(service.login(login, password).login));
	}

	public Response authenticationTokenValidationPost(String userToken, String validationType, String locale, SecurityContext securityContext) {
		if (empty(userToken, validationType))
			return error(400, "required", locale);
		// Both new_password and access renew the token through check. A new_user token is only
		// checked for being valid and unused.
		if (!Arrays.asList("new_user", "new_password", "access").contains(validationType))
			return error(400, "type.invalid", locale);
		return respond(locale, () -> {
			if (!validationType.equals("new_user"))
				return renewed(userToken);
			if (service.userExists(service.parserToken(userToken, new HashMap<>())))
				throw new UnauthorizedException("token.invalid");
			// The sign-up token is echoed back unchanged with no user id, since no user exists
			// yet.
			return Response.ok(new Token(userToken, null)).build();
		});
	}

	/** 200 with an access token for the user of that login. */
	private Response token(String login) throws UnauthorizedException {
		// The intermediate token is issued now, so it passes check's comparison with lastUpdate;
		// renewed then signs the token that is actually returned.
		return renewed(service.createToken(login, new HashMap<>(), new Date(), expiration(ACCESS)));
	}

	/** 200 with a new access token for the user of a valid token. */
	private Response renewed(String userToken) throws UnauthorizedException {
		Map<String, Object> claims = new HashMap<>();
		// createToken fills claims with the user's fields as a side effect, which is how the id
		// reaches the Token below.
		String accessToken = service.createToken(userToken, claims, expiration(ACCESS));
		return Response.ok(new Token(accessToken, (String) claims.get(USER_ID))).build();
	}

	/** The answer of call, or that of the exception it throws; an unexpected one also goes to support. */
	private Response respond(String locale, Callable<Response> call) {
		try {
			return call.call();
		} catch (UnauthorizedException | ParseException e) {
			// Bad credentials and bad tokens answer 401.
			return error(401, e.getMessage(), locale);
		} catch (UserAlreadyExistsException | UserNotFoundException e) {
			// A user that already exists, or one that is missing, answers 400.
			return error(400, e.getMessage(), locale);
		} catch (Exception e) {
			// notifySupport swallows its own mail failures, so the 500 is still returned when mail
			// is down.
			service.notifySupport(e.toString());
			return error(500, "unexpected", locale);
		}
	}

	private static boolean empty(String... values) {
		// True if any value is null or empty. With no arguments it returns false.
		return Arrays.stream(values).anyMatch(value -> value == null || value.isEmpty());
	}

	private static Response error(int status, String key, String locale) {
		// With the no-fallback control, an absent or unknown locale gets the base messages bundle,
		// not one picked by the server's default locale. For example, pt-BR selects the Portuguese
		// messages.
		ResourceBundle messages = ResourceBundle.getBundle("messages", Locale.forLanguageTag(locale == null ? "" : locale),
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
		return Response.status(status).entity(Collections.singletonMap("message", messages.getString(key))).build();
	}
}
