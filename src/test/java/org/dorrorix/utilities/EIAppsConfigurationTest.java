/*
 * Checks that a configuration loaded from an explicit properties file serves the file's values and
 * falls back to each key's default for keys it lacks. It also checks that SolrConfigValues reads
 * per-core settings through it, and that a missing file raises EIAppsConfigurationException. Every
 * file is written under a JUnit temporary folder, so nothing outlives a test.
 */
package org.dorrorix.utilities;

import static org.dorrorix.utilities.EIAppsPropertyKeys.CONNECTION_TIMEOUT;
import static org.dorrorix.utilities.EIAppsPropertyKeys.EMAIL_POSTMASTER_ADDRESS;
import static org.dorrorix.utilities.EIAppsPropertyKeys.PING_INTERVAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.dorrorix.solr.SolrConfigValues;
import org.dorrorix.utilities.EIAppsConfiguration.EIAppsConfigurationManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EIAppsConfigurationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void settingsComeFromTheFileElseFromTheKeyDefaults() throws Exception {
		File file = tmp.newFile("test-apps.properties");
		FileUtils.writeStringToFile(file, "dorrorix.node.ping.interval=5000\n"
				+ "dorrorix.solr.search.cores=Search-core, DataSuggest-core\n"
				+ "dorrorix.solr.*.Search-core.server.url=http://localhost:8984/solr/Search-core\n",
				StandardCharsets.UTF_8);
		EIAppsConfiguration config = EIAppsConfigurationManager.getInstance().getConfiguration(null, file.getPath());

		assertEquals(5000, config.getConfigurationPropertyAsInt(PING_INTERVAL));
		// The key is absent from the file, yet reading it as an int gives 30000, the default tied
		// to the key.
		assertFalse(config.containsPropertyKey(CONNECTION_TIMEOUT));
		assertEquals(30000, config.getConfigurationPropertyAsInt(CONNECTION_TIMEOUT));
		// This key has no default, so reading it gives null.
		assertNull(config.getConfigurationProperty(EMAIL_POSTMASTER_ADDRESS));

		// Through SolrConfigValues: a per-core key from the file; URL, timeout and embed of the
		// other core from the EIAppsPropertyKeys defaults.
		SolrConfigValues solr = new SolrConfigValues("search", tmp.newFolder("solrhome").getPath(), config);
		// The comma-separated list with a space after the comma is expected to give trimmed core
		// names.
		assertArrayEquals(new String[] {"Search-core", "DataSuggest-core"}, solr.getCoreNames());
		// The dorrorix.solr.*.Search-core key from the file sets this core's URL.
		assertEquals("http://localhost:8984/solr/Search-core", solr.getUrl("Search-core"));
		assertEquals("http://localhost:8983/solr", solr.getUrl("DataSuggest-core"));
		assertEquals(10000, solr.getTimeout("DataSuggest-core"));
		assertTrue(solr.coreUseEmbed("DataSuggest-core"));
	}

	@Test(expected = EIAppsConfigurationException.class)
	public void aMissingFileIsReported() throws Exception {
		// A path to a file that does not exist must throw instead of giving an empty
		// configuration.
		EIAppsConfigurationManager.getInstance().getConfiguration(null, new File(tmp.getRoot(), "none.properties").getPath());
	}
}
