/*
 * Loads a table of action names to class names once, from a classpath properties file when the
 * class initializes, and answers lookups from it.
 */
package com.ai.ipu.push.server.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PushActionConfig {
	private static final String CONFIG_FILE = "push-action.properties";
	private static final Properties actions = new Properties();

	static {
		try (InputStream in = PushActionConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
			// A missing file leaves the table empty, so every lookup returns null.
			if (in != null) {
				actions.load(in);
			}
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getClass(String action) {
		return actions.getProperty(action);
	}
}
