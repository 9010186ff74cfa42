package ibase.rest.api.authentication.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import facebook.GraphApi;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import javax.mail.internet.MimeMessage;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the service as Main starts it, with GreenMail as the mail server and the Graph API stand-in. */
public class AuthenticationApiTest {
	/**
	 * lastUpdate 0 lets any token signed for these users pass the service's issue-time check.
	 */
	private static final String USERS = "[{\"id\":\"1\",\"name\":\"Ann\",\"login\":\"ann@x.org\",\"password\":\"secret\",\"lastUpdate\":0},"
			+ "{\"id\":\"2\",\"name\":\"Carl\",\"login\":\"carl@x.org\",\"password\":\"old\",\"lastUpdate\":0}]";
	private static final File users = new File("target/users.json");
	private static GreenMail mail;

	@BeforeClass
	public static void start() throws Exception {
		Files.writeString(users.toPath(), USERS);
		System.setProperty("users.file", users.getPath());
		System.setProperty("port", freePort());
		System.setProperty("mail.port", freePort());
		System.setProperty("facebook.url", "http://localhost:" + GraphApi.start(0, "fb1=10,Bob,bob@x.org").getAddress().getPort());
		// Listens on the same mail.port the service reads, so every mail sent lands in this
		// instance.
		mail = new GreenMail(new ServerSetup(Integer.parseInt(System.getProperty("mail.port")), "localhost", "smtp"));
		mail.start();
		Main.main(new String[0]);
	}

	@Test
	public void login() throws Exception {
		HttpResponse<String> token = post("", "login=ann@x.org&password=secret");
		assertEquals(200, token.statusCode());
		assertEquals("bearer", field(token, "tokenType"));
		assertEquals("1", field(token, "userId"));
		assertEquals(401, post("", "login=ann@x.org&password=wrong").statusCode());
		assertEquals(400, post("", "login=&password=secret").statusCode());
		// The pt-BR locale selects the Portuguese entry for login.invalid.
		assertEquals("Login ou senha inválidos.", field(post("", "login=ann@x.org&password=wrong&locale=pt-BR"), "message"));
	}

	@Test
	public void tokenValidation() throws Exception {
		String token = field(post("", "login=ann@x.org&password=secret"), "accessToken");
		assertEquals("1", field(post("/token/validation", "validationType=access&userToken=" + token), "userId"));
		// A new_user check on the token of an existing user is refused with 401.
		assertEquals(401, post("/token/validation", "validationType=new_user&userToken=" + token).statusCode());
		// x.y.z fails JWT parsing, so ParseException gives 401.
		assertEquals(401, post("/token/validation", "validationType=access&userToken=x.y.z").statusCode());
		// A missing validationType counts as empty and gives 400.
		assertEquals(400, post("/token/validation", "userToken=" + token).statusCode());
		assertEquals(400, post("/token/validation", "validationType=other&userToken=" + token).statusCode());
	}

	@Test
	public void newUser() throws Exception {
		String form = "name=Dan&email=dan@x.org&password=pw&baseURL=http://app/new";
		assertEquals(201, post("/newuser/validation", form).statusCode());
		String token = mailedToken("dan@x.org");
		assertEquals(200, post("/token/validation", "validationType=new_user&userToken=" + token).statusCode());
		String userId = field(post("/newuser/accept", "userToken=" + token), "userId");
		assertEquals(userId, field(post("", "login=dan@x.org&password=pw"), "userId"));
		// Accepted users get the guest role, which the users file shows as VISITOR_ROLE.
		assertTrue(Files.readString(users.toPath()).contains("\"roles\":[\"VISITOR_ROLE\"]"));
		// The second accept finds Dan already stored, so the answer is 400.
		assertEquals(400, post("/newuser/accept", "userToken=" + token).statusCode());
		assertEquals(400, post("/newuser/validation", form).statusCode());
	}

	@Test
	public void newPassword() throws Exception {
		assertEquals(201, post("/newpassword/validation", "email=carl@x.org&baseURL=http://app/password").statusCode());
		String token = mailedToken("carl@x.org");
		// Crossing into a new second matters. If the reset token's second equaled lastUpdate/1000
		// after the change, check would still accept it at the last assertion.
		Thread.sleep(1000);
		// An empty password is rejected as required before the token is looked at.
		assertEquals(400, post("/newpassword/accept", "password=&userToken=" + token).statusCode());
		assertEquals("2", field(post("/newpassword/accept", "password=new&userToken=" + token), "userId"));
		assertEquals(401, post("", "login=carl@x.org&password=old").statusCode());
		assertEquals(200, post("", "login=carl@x.org&password=new").statusCode());
		// The password change raised lastUpdate past the token's issue second, so the token is now
		// refused.
		assertEquals(401, post("/newpassword/accept", "password=again&userToken=" + token).statusCode());
		assertEquals(400, post("/newpassword/validation", "email=nobody@x.org&baseURL=http://app/password").statusCode());
	}

	@Test
	public void facebook() throws Exception {
		String userId = field(post("/facebook", "accessToken=fb1"), "userId");
		assertEquals(400, post("/newuser/validation", "name=Bob&email=bob@x.org&password=pw&baseURL=http://app/new").statusCode());
		assertEquals(userId, field(post("/facebook", "accessToken=fb1"), "userId"));
		assertEquals(401, post("/facebook", "accessToken=fb2").statusCode());
		assertEquals(400, post("/facebook", "accessToken=").statusCode());
	}

	@Test
	public void unexpectedFailureAnswers500AndNotifiesSupport() throws Exception {
		// eve< is not a valid address. The resulting AddressException is wrapped, answered with
		// 500, and its text is mailed to support.
		assertEquals(500, post("/newuser/validation", "name=Eve&email=eve<&password=pw&baseURL=http://app/new").statusCode());
		assertTrue(mailed("support@localhost").contains("AddressException"));
		String port = System.getProperty("mail.port");
		// Nothing listens on the new port, so the sign-up mail fails with 500. The support mail
		// fails as well and is swallowed. The old port is restored so later tests can still mail.
		System.setProperty("mail.port", freePort());
		try {
			assertEquals(500, post("/newuser/validation", "name=Eve&email=eve@x.org&password=pw&baseURL=http://app/new").statusCode());
		} finally {
			System.setProperty("mail.port", port);
		}
	}

	private static String freePort() throws Exception {
		// Binding port 0 gets a free port from the system, which is released when the socket
		// closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return String.valueOf(socket.getLocalPort());
		}
	}

	private static HttpResponse<String> post(String path, String form) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty("port") + "/authentication" + path))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	private static String field(HttpResponse<String> response, String name) throws Exception {
		// A missing field gives a missing node, whose asText is empty.
		return new ObjectMapper().readTree(response.body()).path(name).asText();
	}

	private static String mailed(String to) throws Exception {
		// Returns the body of the first message, across all tests, whose first recipient matches.
		for (MimeMessage message : mail.getReceivedMessages())
			if (message.getAllRecipients()[0].toString().equals(to))
				return GreenMailUtil.getBody(message);
		throw new AssertionError("No mail to " + to);
	}

	private static String mailedToken(String to) throws Exception {
		String text = mailed(to);
		// Takes everything after ?userToken= in the body, with the trailing line break trimmed.
		return text.substring(text.indexOf("?userToken=") + "?userToken=".length()).trim();
	}
}
