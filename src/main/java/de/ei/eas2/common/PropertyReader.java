package de.ei.eas2.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * settings of the AS2 server, read from eas2.properties on the class path;
 * a Java system property of the same name overrides each of them
 */
public class PropertyReader {

	private static final Properties properties = new Properties();

	static {
		// If eas2.properties is not on the class path, loading fails and so does initialisation of
		// this class.
		try (InputStream in = PropertyReader.class.getResourceAsStream("/eas2.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static String get(String key) {
		// A system property wins over the file's value. The result is null when neither defines
		// the key.
		return System.getProperty(key, properties.getProperty(key));
	}

	/**
	 * @return the port of the health check, empty when there is none
	 */
	public static String getHealthcheckPort() {
		return get("as2.healthcheck.port");
	}

	/**
	 * @return the uri that AS2 messages are posted to, e.g. /as2
	 */
	public static String getConnHttpUri() {
		return get("as2.http.uri");
	}

	/**
	 * @return the uri that HTTP uploads start with, e.g. /upload
	 */
	public static String getHttpUploadUriBase() {
		return get("as2.http.upload.uri.base");
	}

	public static boolean isHttpUploadAllowed() {
		// A missing key, or any value other than "true" in any case, gives false.
		return Boolean.parseBoolean(get("as2.http.upload.allowed"));
	}

	public static boolean isHttpUploadSslOnly() {
		return Boolean.parseBoolean(get("as2.http.upload.sslonly"));
	}

}
