package org.dorrorix.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The settings of the applications, read from a Java properties file. Keys are listed in
 * {@link EIAppsPropertyKeys}; other keys (such as the per-core Solr keys) are read by name.
 */
public class EIAppsConfiguration {

	/** Default file name, found on the classpath or as a file path. */
	public static final String DEFAULT_CONFIG_FILENAME = "dorrorix-apps.properties";
	/** System property that names another default file (a file path or a classpath resource). */
	public static final String CONFIG_FILE_PROPERTY = "dorrorix.apps.config";

	private final Properties properties;

	/**
	 * Package-private: callers get instances from the manager, which keeps one per file name.
	 */
	EIAppsConfiguration(Properties properties) {
		this.properties = properties;
	}

	public static String getDefaultConfigFilename() {
		// The system property is read on every call, so setting it later changes which file later
		// default lookups load.
		return System.getProperty(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_FILENAME);
	}

	/** @return the value in the file, else null. */
	public String getConfigurationProperty(String key) {
		String value = properties.getProperty(key);
		// Values are trimmed, so trailing spaces on a line of the file never reach the caller.
		return value == null ? null : value.trim();
	}

	/** @return the value in the file, else the key's default value (may be null). */
	public String getConfigurationProperty(EIAppsPropertyKeys key) {
		String value = getConfigurationProperty(key.getKey());
		// Only an absent key falls back to the default; a key set to a blank value keeps that
		// blank value.
		return value == null ? key.getDefaultValue() : value;
	}

	public boolean containsPropertyKey(String key) {
		// Looks at the file only, so a key that has just a default value gives false.
		return properties.containsKey(key);
	}

	public boolean containsPropertyKey(EIAppsPropertyKeys key) {
		return containsPropertyKey(key.getKey());
	}

	/** @return the comma-separated values of the key, trimmed; null if the key is absent. */
	public String[] getConfigurationPropertyArray(String key) {
		String value = getConfigurationProperty(key);
		if (value == null) {
			return null;
		}
		// split drops trailing empty parts: "a,,b" gives three values, but "a,b," gives two.
		String[] values = value.split(",");
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i].trim();
		}
		return values;
	}

	public boolean getConfigurationPropertyAsBoolean(EIAppsPropertyKeys key) {
		// Anything but "true" in any case gives false, including an absent value with no default.
		return Boolean.parseBoolean(getConfigurationProperty(key));
	}

	/** @throws NumberFormatException when the value (or the default) is absent or not an integer. */
	public int getConfigurationPropertyAsInt(EIAppsPropertyKeys key) {
		return Integer.parseInt(getConfigurationProperty(key));
	}

	/**
	 * Loads and keeps the configurations, one per file name.
	 */
	public static class EIAppsConfigurationManager {

		/**
		 * Created eagerly when the class loads, so getInstance needs no locking.
		 */
		private static final EIAppsConfigurationManager INSTANCE = new EIAppsConfigurationManager();

		private final Map<String, EIAppsConfiguration> configurations = new HashMap<String, EIAppsConfiguration>();

		private EIAppsConfigurationManager() {
		}

		public static EIAppsConfigurationManager getInstance() {
			return INSTANCE;
		}

		/** The configuration of the default file (see {@link EIAppsConfiguration#getDefaultConfigFilename()}). */
		public EIAppsConfiguration getConfiguration() throws EIAppsConfigurationException {
			// Uses this class's own loader, not the thread's context loader.
			return getConfiguration(EIAppsConfiguration.class.getClassLoader(), getDefaultConfigFilename());
		}

		/**
		 * @param classLoader loader used when the name is not an existing file path; null for this class's loader.
		 * @param filename a file path (absolute or relative to the working directory) or a classpath resource name.
		 */
		public synchronized EIAppsConfiguration getConfiguration(ClassLoader classLoader, String filename)
				throws EIAppsConfigurationException {
			// The cache is keyed by name only, so a later call with another class loader for the
			// same name gets the first configuration. A failed load caches nothing and is tried
			// again on the next call.
			EIAppsConfiguration configuration = configurations.get(filename);
			if (configuration == null) {
				configuration = new EIAppsConfiguration(load(classLoader, filename));
				configurations.put(filename, configuration);
			}
			return configuration;
		}

		private static Properties load(ClassLoader classLoader, String filename) throws EIAppsConfigurationException {
			if (filename == null) {
				throw new EIAppsConfigurationException("No configuration file name given");
			}
			Properties properties = new Properties();
			try {
				File file = new File(filename);
				InputStream in;
				// An existing file path wins over a classpath resource of the same name.
				if (file.isFile()) {
					in = new FileInputStream(file);
				} else {
					URL url = (classLoader != null ? classLoader : EIAppsConfiguration.class.getClassLoader()).getResource(filename);
					if (url == null) {
						throw new EIAppsConfigurationException("Configuration file not found: " + filename);
					}
					in = url.openStream();
				}
				try {
					properties.load(in);
				} finally {
					// Closed even when parsing fails; a failed open happens before this try,
					// leaving nothing to close.
					in.close();
				}
			} catch (IOException e) {
				// Read and open errors, including a file removed after the isFile check, surface
				// as this exception.
				throw new EIAppsConfigurationException("Unable to read configuration file " + filename, e);
			}
			return properties;
		}
	}
}
