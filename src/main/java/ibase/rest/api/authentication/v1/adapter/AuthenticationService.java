/*
 * Declares the back-end adapter behind authentication: creating and parsing tokens, checking
 * logins, adding guest users and replacing passwords through emailed tokens, updating users and
 * checking whether a login exists. It extends ServiceAdapter, and its string constants are shared
 * names available to every implementation and caller.
 */
package ibase.rest.api.authentication.v1.adapter;

import ibase.common.ServiceAdapter;
import ibase.common.User;

import java.util.Date;
import java.util.Map;

public interface AuthenticationService extends ServiceAdapter {
	static final String USER_ID="USER_ID";
	static final String USER_NAME="USER_NAME";
	static final String USER_LOGIN="USER_LOGIN";
	static final String USER_EMAILS="USER_EMAILS";
	static final String USER_ROLES="USER_ROLES";
	/**
	 * The constant's name and its value differ; code must use the value as it stands.
	 */
	static final String GUEST_ROLE_ID="VISITOR_ROLE";
	
	public String createToken(String subject, Map<String, Object> claims, Date issuedAt, Date expiration) throws UnauthorizedException;
	public String createToken(String userToken, Map<String, Object> claims, Date expiration) throws UnauthorizedException;
	public String parserToken(String userToken, Map<String, Object> claims) throws ParseException;
	public User login(String userName, String password) throws UnauthorizedException;
	public User acceptNewUser(String userToken) throws UnauthorizedException;
	public User updateUser(User user) throws UnauthorizedException;
	/**
	 * Throws the checked UserAlreadyExistsException, which callers must catch or declare.
	 */
	public void validateNewUserByEmail(String email, String url, String tokenKey) throws UserAlreadyExistsException;
	/**
	 * Uses UserNotFoundException instead, so callers of the two email flows must handle different
	 * exception types.
	 */
	public void validateNewPasswordByEmail(String email, String url) throws UserNotFoundException;
	public User acceptNewPassword(String userToken, String password) throws UnauthorizedException;
	public void notifySupport(String msg);
	public boolean userExists(String login);
}
