// Stand-in for the Facebook Graph API: answers GET /me with the id, name and email of the tokens it is started with.
package facebook;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GraphApi {
	/** Each user is token=id,name,email; any other token is refused with 400. */
	public static HttpServer start(int port, String... users) throws IOException {
		Map<String, String[]> known = new HashMap<>();
		for (String user : users)
			known.put(user.split("=", 2)[0], user.split("=", 2)[1].split(","));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/me", exchange -> {
			String[] user = null;
			for (String field : exchange.getRequestURI().getQuery().split("&"))
				if (field.startsWith("access_token="))
					user = known.get(field.substring("access_token=".length()));
			byte[] body = (user == null ? "{\"error\":{\"message\":\"Invalid access token\"}}"
					: "{\"id\":\"" + user[0] + "\",\"name\":\"" + user[1] + "\",\"email\":\"" + user[2] + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(user == null ? 400 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Arguments: the port, then the users. */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
	}
}
