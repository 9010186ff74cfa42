/*
 * Keeps users in memory, keyed by login, loading them from a JSON file when constructed and
 * rewriting the whole file on every update. Tokens are JWTs signed with an HMAC key built from the
 * token.secret setting. A token stands for a user only while its issue time is not earlier, in
 * whole seconds, than the user's lastUpdate, so each update cuts off older tokens. The
 * synchronized methods guard the users map. Sign-up and reset links, and support notices, go out
 * by SMTP using settings that are read on each send.
 */
package ibase.rest.api.authentication.v1.impl;

import static ibase.rest.api.authentication.v1.Main.setting;

import ibase.common.User;
import ibase.rest.api.authentication.v1.adapter.AuthenticationService;
import ibase.rest.api.authentication.v1.adapter.ParseException;
import ibase.rest.api.authentication.v1.adapter.UnauthorizedException;
import ibase.rest.api.authentication.v1.adapter.UserAlreadyExistsException;
import ibase.rest.api.authentication.v1.adapter.UserNotFoundException;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import javax.crypto.SecretKey;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * Keeps the users in the JSON file named by the setting users.file and signs tokens as JWTs. The
 * messages of the exceptions it throws are keys of the messages bundle.
 */
public class AuthenticationServiceImpl implements AuthenticationService {
	/** The claim of a new-user token that holds the password. */
	public static final String PASSWORD = "PASSWORD";
	/** The setting of the lifetime of emailed tokens. */
	public static final String EMAIL = "token.email.minutes";
	/**
	 * One mapper serves both reading and writing the users file.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Keys.hmacShaKeyFor rejects secrets shorter than 256 bits, so token.secret needs at least 32
	 * bytes in UTF-8.
	 */
	private final SecretKey key = Keys.hmacShaKeyFor(setting("token.secret").getBytes(StandardCharsets.UTF_8));
	private final File file = new File(setting("users.file"));
	/**
	 * Keyed by login. When the file holds the same login twice, the later entry wins.
	 */
	private final Map<String, User> users = new HashMap<>();

	public AuthenticationServiceImpl() {
		try {
			// A missing file starts with no users. A file that cannot be read or parsed stops
			// construction with IllegalStateException.
			if (file.exists())
				for (User user : mapper.readValue(file, User[].class))
					users.put(user.login, user);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The time the setting of that key, in minutes, from now. */
	public static Date expiration(String key) {
		// The setting is in minutes; for example, 30 gives now plus 1,800,000 ms. A value that is
		// not a number throws NumberFormatException.
		return new Date(System.currentTimeMillis() + Long.parseLong(setting(key)) * 60000);
	}

	public String createToken(String subject, Map<String, Object> claims, Date issuedAt, Date expiration) {
		// Subject, issue time and expiry are set after the claims, so they override any claims of
		// the same names.
		return Jwts.builder().claims(claims).subject(subject).issuedAt(issuedAt).expiration(expiration).signWith(key).compact();
	}

	/** Fills claims with those of the token's user, under the interface's keys. */
	public String createToken(String userToken, Map<String, Object> claims, Date expiration) throws UnauthorizedException {
		// Throws UnauthorizedException if the token is invalid, names no user, or was issued
		// before the user's last update.
		User user = check(userToken);
		claims.put(USER_ID, user.id);
		claims.put(USER_NAME, user.name);
		claims.put(USER_LOGIN, user.login);
		claims.put(USER_EMAILS, user.emails);
		claims.put(USER_ROLES, user.roles);
		// The new token's subject is the user's login and its issue time is now, so it passes
		// check until the user's next update.
		return createToken(user.login, claims, new Date(), expiration);
	}

	public String parserToken(String userToken, Map<String, Object> claims) throws ParseException {
		try {
			// Verifying rejects a bad signature or an expired token with a JwtException. A null or
			// empty token raises IllegalArgumentException.
			Claims parsed = Jwts.parser().verifyWith(key).build().parseSignedClaims(userToken).getPayload();
			// Copies every claim out, so callers can read them through the map they passed in.
			claims.putAll(parsed);
			return parsed.getSubject();
		} catch (JwtException | IllegalArgumentException e) {
			throw new ParseException("token.invalid");
		}
	}

	/** The user of a valid token that was not issued before the user's last update. */
	private synchronized User check(String userToken) throws UnauthorizedException {
		Map<String, Object> claims = new HashMap<>();
		User user = users.get(subject(userToken, claims));
		// iat is in seconds and lastUpdate in milliseconds. A token issued at second 1700 passes
		// with lastUpdate 1700999, whose quotient is 1700, but fails with lastUpdate 1701000.
		if (user == null || ((Number) claims.get(Claims.ISSUED_AT)).longValue() < user.lastUpdate / 1000)
			throw new UnauthorizedException("token.invalid");
		return user;
	}

	/** The subject of a valid token, its claims put in claims; an invalid token is unauthorized. */
	private String subject(String userToken, Map<String, Object> claims) throws UnauthorizedException {
		try {
			return parserToken(userToken, claims);
		} catch (ParseException e) {
			// Keeps the same token.invalid key, now reported as unauthorized.
			throw new UnauthorizedException(e.getMessage());
		}
	}

	public synchronized User login(String userName, String password) throws UnauthorizedException {
		User user = users.get(userName);
		// A stored null password never equals the given one, so such users cannot log in here.
		if (user == null || !password.equals(user.password))
			throw new UnauthorizedException("login.invalid");
		return user;
	}

	public synchronized User acceptNewUser(String userToken) throws UnauthorizedException {
		Map<String, Object> claims = new HashMap<>();
		User created = new User();
		created.login = subject(userToken, claims);
		// Checked under this lock, so two accepts of one token cannot both create the user.
		if (users.containsKey(created.login))
			throw new UnauthorizedException("user.exists");
		// The id is a random UUID, and the login is the token's subject, which is also the user's
		// only email.
		created.id = UUID.randomUUID().toString();
		created.name = (String) claims.get(USER_NAME);
		created.emails = List.of(created.login);
		created.roles = List.of(GUEST_ROLE_ID);
		// Null when the token has no PASSWORD claim, as with Facebook sign-ups.
		created.password = (String) claims.get(PASSWORD);
		return updateUser(created);
	}

	public synchronized User updateUser(User user) {
		// Stamping lastUpdate makes check refuse every token this user got in an earlier second.
		user.lastUpdate = System.currentTimeMillis();
		users.put(user.login, user);
		try {
			// The map has already changed when the write runs, so after a failed write the user
			// stays updated in memory only.
			mapper.writeValue(file, users.values());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return user;
	}

	public void validateNewUserByEmail(String email, String url, String tokenKey) throws UserAlreadyExistsException {
		if (userExists(email))
			throw new UserAlreadyExistsException("user.exists");
		// The link is the given URL with the token appended as the userToken query parameter.
		mail(email, "New user", url + "?userToken=" + tokenKey);
	}

	public void validateNewPasswordByEmail(String email, String url) throws UserNotFoundException {
		if (!userExists(email))
			throw new UserNotFoundException("user.unknown");
		// The reset token carries no claims; only its subject and issue time matter to check.
		mail(email, "New password", url + "?userToken=" + createToken(email, new HashMap<>(), new Date(), expiration(EMAIL)));
	}

	public synchronized User acceptNewPassword(String userToken, String password) throws UnauthorizedException {
		// check passes only for tokens issued at or after the last update, so once updateUser
		// runs, this reset token no longer works.
		User user = check(userToken);
		user.password = password;
		return updateUser(user);
	}

	public void notifySupport(String msg) {
		try {
			// mail wraps MessagingException in IllegalStateException, so catching RuntimeException
			// here covers both mail failures and bad settings.
			mail(setting("mail.support"), "Support notice", msg);
		} catch (RuntimeException e) {
			// nothing is left to tell of a failed support notice
		}
	}

	public synchronized boolean userExists(String login) {
		// Keys are logins, so this compares exact strings, including case.
		return users.containsKey(login);
	}

	private void mail(String to, String subject, String text) {
		// Host and port are read on every call, so changing the JVM properties takes effect on the
		// next mail.
		Properties properties = new Properties();
		properties.put("mail.smtp.host", setting("mail.host"));
		properties.put("mail.smtp.port", setting("mail.port"));
		MimeMessage message = new MimeMessage(Session.getInstance(properties));
		try {
			message.setFrom(setting("mail.from"));
			message.setRecipients(Message.RecipientType.TO, to);
			message.setSubject(subject);
			message.setText(text);
			Transport.send(message);
		} catch (MessagingException e) {
			// AddressException for a malformed recipient lands here too, so its name appears in
			// the text that respond sends to support.
			throw new IllegalStateException(e);
		}
	}
}
