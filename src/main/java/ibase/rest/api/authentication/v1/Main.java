package ibase.rest.api.authentication.v1;

import java.net.URI;
import java.util.Properties;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

public class Main {
	private static final Properties settings = new Properties();

	/**
	 * The value of a key of settings.properties, or of the JVM system property of the same name.
	 */
	public static synchronized String setting(String key) {
		try {
			if (settings.isEmpty())
				settings.load(Main.class.getResourceAsStream("/settings.properties"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return System.getProperty(key, settings.getProperty(key));
	}

	public static void main(String[] args) {
		JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:" + setting("port") + "/"),
				new ResourceConfig(AuthenticationApi.class));
	}
}
