package org.dorrorix.datatools.config;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.util.Properties;

/**
 * Configuration of Datatools.
 * 
 */
public class DatatoolsConfiguration implements Serializable {

	private static final long serialVersionUID = 1l;

	/**
	 * A list of properties that is understood by Datatools. <br>
	 * <br>
	 * The {@link DatatoolsConfiguration} must be created with a File or Reader
	 * that has these properties.
	 */
	static enum Props {
		RepositoryNetworkURL("datatools.network.url"), 
		RepositoryProviderFactory("datatools.repository.provider.factory"),
		RepositoryUser("datatools.repository.user"), 
		RepositoryPassword("datatools.repository.password"), 
		RepositoryMemoryFile("datatools.repository.memory.rdf"),
		RepositoryNamespace("datatools.repository.namespace");

		public final String propKey;

		Props(String propKey) {
			this.propKey = propKey;
		}
	}

	private Properties config = new Properties();

	/**
	 * Create a new configuration for Datatools
	 * 
	 * @param propFile
	 *            a {@link File} to be read into the configuration
	 * @throws IOException
	 */
	public DatatoolsConfiguration(File propFile) throws IOException {
		// FileReader takes no charset, so the file is decoded with the platform default charset.
		this(new FileReader(propFile));
	}

	/**
	 * Create a new configuration for Datatools
	 * 
	 * @param propFileContents
	 *            a {@link Reader} to be read into the configuration
	 * @throws IOException
	 */
	public DatatoolsConfiguration(Reader propFileContents) throws IOException {
		// Properties.load does not close the reader, so closing it stays with whoever opened it.
		config.load(propFileContents);
	}

	/**
	 * Each getter returns null when its key is absent; no defaults are applied.
	 */
	public String getDatatoolsRepositoryProviderFactory() {
		return config.getProperty(Props.RepositoryProviderFactory.propKey);
	}

	public String getDefaultUser() {
		return config.getProperty(Props.RepositoryUser.propKey);
	}

	public String getDefaultPassword() {
		return config.getProperty(Props.RepositoryPassword.propKey);
	}

	public String getDatatoolsRepositoryURL() {
		return config.getProperty(Props.RepositoryNetworkURL.propKey);
	}
	
	public String getDatatoolsRepositoryNamespace() {
		return config.getProperty(Props.RepositoryNamespace.propKey);
	}

	public String getDatatoolsMemoryFile() {
		return config.getProperty(Props.RepositoryMemoryFile.propKey);
	}

	/**
	 * Returns the live Properties object, so changes made through it are seen by every getter.
	 */
	public Properties getProperties() {
		return config;
	}
}
