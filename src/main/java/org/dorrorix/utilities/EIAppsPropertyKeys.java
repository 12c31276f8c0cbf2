/*
 * Each constant pairs a property name with an optional default string. EIAppsConfiguration looks
 * up getKey() in the file and falls back to getDefaultValue() when the key is absent. Defaults are
 * kept as strings and parsed by the caller, so numeric ones go through Integer.parseInt and flag
 * ones through Boolean.parseBoolean.
 */
package org.dorrorix.utilities;

/**
 * Keys of the apps properties file (see {@link EIAppsConfiguration}), each with the value used
 * when the file does not set it (null: no default).
 */
public enum EIAppsPropertyKeys {
	MODEL_URL("dorrorix.model.url", "http://localhost:8080/model/"),
	CONNECTION_SOCKET_TIMEOUT("dorrorix.connection.socket.timeout", "60000"),
	CONNECTION_TIMEOUT("dorrorix.connection.timeout", "30000"),
	/**
	 * Flags read with getConfigurationPropertyAsBoolean are true only for "true" in any letter
	 * case; any other value, or a missing key with no default, reads as false.
	 */
	CONNECTION_ALLCERTS("dorrorix.connection.allcerts", "false"),
	/** Milliseconds between two ping rounds of the node registry. */
	PING_INTERVAL("dorrorix.node.ping.interval", "60000"),
	SEARCH_IS_CENTRAL("dorrorix.search.is.central", "false"),
	SEARCH_REQUIRES_LOGIN("dorrorix.search.requires.login", "false"),
	/**
	 * Keys with no default yield null from getConfigurationProperty when the file omits them, and
	 * would make getConfigurationPropertyAsInt throw NumberFormatException.
	 */
	SEARCH_SYSTEM_USER("dorrorix.search.system.user"),
	SEARCH_SYSTEM_PW("dorrorix.search.system.pw"),
	SEARCH_STEMCELL_INFOGRAPHIC_URL("dorrorix.search.stemcell.infographic.url"),
	SOLR_SERVER_URL("dorrorix.solr.server.url", "http://localhost:8983/solr"),
	SOLR_SERVER_TIMEOUT_MS("dorrorix.solr.server.timeout", "10000"),
	SOLR_SERVER_RETRIES("dorrorix.solr.server.retries", "1"),
	SOLR_USE_EMBED("dorrorix.solr.use.embed", "true"),
	/**
	 * Like the timeouts, this default is a decimal string; a non-integer value in the file makes
	 * getConfigurationPropertyAsInt throw NumberFormatException.
	 */
	SOLR_QUERY_CHUNK_SIZE_KEY("dorrorix.solr.query.chunk.size", "15"),
	UI_CENTRAL_SEARCH_LINK("dorrorix.ui.central.search.link"),
	UI_LOGO_LINK("dorrorix.ui.logo.link"),
	UI_BROWSE_URL("dorrorix.ui.browse.url"),
	UI_SEARCH_BAR_JAVASCRIPT_URL("dorrorix.ui.search.bar.javascript.url"),
	UI_SEARCH_NODE_REGISTRY_URL("dorrorix.ui.search.node.registry.url"),
	UI_SEARCH_ANNOUNCEMENT_PANEL_URL("dorrorix.ui.search.announcement.panel.url"),
	UI_CENTRAL_NAVBAR_URL("dorrorix.ui.central.navbar.url"),
	UI_CENTRAL_FOOTERNAV_URL("dorrorix.ui.central.footernav.url"),
	UI_INSTITUTION_NAVBAR_URL("dorrorix.ui.institution.navbar.url"),
	UI_INSTITUTION_FOOTERNAV_URL("dorrorix.ui.institution.footernav.url"),
	UI_SWEET_NAVBAR_URL("dorrorix.ui.sweet.navbar.url"),
	UI_SWEET_FOOTERNAV_URL("dorrorix.ui.sweet.footernav.url"),
	DATATOOLS_TRACKER_URL("dorrorix.datatools.tracker.url"),
	ANALYTICS_ID("dorrorix.analytics.id"),
	USES_GLOBALS("dorrorix.uses.globals", "false"),
	DEVELOPMENT_MODE("dorrorix.development.mode", "false"),
	EMAIL_POSTMASTER_NAME("dorrorix.email.postmaster.name"),
	EMAIL_POSTMASTER_ADDRESS("dorrorix.email.postmaster.address"),
	EMAIL_TERM_REQUEST("dorrorix.email.term.request");

	private final String key;
	private final String defaultValue;

	private EIAppsPropertyKeys(String key) {
		this(key, null);
	}

	private EIAppsPropertyKeys(String key, String defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	/**
	 * Returns the property name rather than the constant name, so concatenating MODEL_URL into a
	 * message gives dorrorix.model.url.
	 */
	@Override
	public String toString() {
		return key;
	}

	public String getKey() {
		return key;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
