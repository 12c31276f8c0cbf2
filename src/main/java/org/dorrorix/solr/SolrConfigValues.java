package org.dorrorix.solr;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.utilities.EIAppsConfiguration;
import org.dorrorix.utilities.EIAppsConfigurationException;
import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.dorrorix.utilities.EIFileUtilities;

/**
 * SolrServer configuration values.
 *
 * Values are resolved from the eagle-i configuration, falling back to built-in defaults.
 * The Solr home directory is the one given to the constructor; if that is empty, it is resolved
 * from, in order:
 * <ol>
 * <li>the JNDI solr/home parameter</li>
 * <li>the System property "org.dorrorix.home" + "/solrhome"</li>
 * <li>the System property "solr.solr.home" + "/solrhome"</li>
 * <li>the System property "catalina.base" + "/solr"</li>
 * <li>the classpath + "solrhome"</li>
 * </ol>
 *
 * 'Application properties' are kept in <solrHome>/<appName>/<appName>.solr_app.properties -
 * NOT in the dorrorix.properties configuration.
 */
public class SolrConfigValues {

  @SuppressWarnings("hiding")
  private static final Log logger = LogFactory.getLog(SolrConfigValues.class);

  /**
   * Log levels are read once at class load. Changing the level later does not switch these debug
   * and trace blocks on or off.
   */
  private static final boolean DEBUG = logger.isDebugEnabled();
  private static final boolean TRACE = logger.isTraceEnabled();

  /**
   * These represent an enumeration of possible Solr property suffixes.
   * They can be used with the full key prefix SOLR_PREFIX
   * Or with app, core : use.embed, server.url, server.timeout, server.retries, cores, etc.
   */
  public static final String SOLR_PREFIX = "dorrorix.solr";
  public static final String URL_SUFFIX = "server.url";
  public static final String EMBED_SUFFIX = "use.embed";
  public static final String TIMEOUT_MS_SUFFIX = "server.timeout";
  public static final String RETRIES_SUFFIX = "server.retries";

  private final static String SOLR_DATA_DIR = "data";

  public Properties getAppProperties() {
    return appProperties;
  }
  public void setAppProperties(Properties appProperties) {
    this.appProperties = appProperties;
  }

  private String appName;                   //< The appname used to derive properties
  /**
   * Null or empty when not given; the constructor then resolves it (setSolrHomeDir).
   */
  private String solrHome = null;               //< The top-level Solr configuration files
  private EIAppsConfiguration eiConf;       // dorrorix config

  private Properties config = new Properties();
  private Properties appProperties = new Properties();
  private File appPropertiesFile;

  /**
   * Constructs new config values.
   *
   * @param appName The application name used to construct schema and data paths
   * (if not new core name is provided).
   * @param solrHome The home path relative to this application instance.
   * @param eiConfig The eagle-i configuration settings.
   */
  public SolrConfigValues(String appName, String solrHome, EIAppsConfiguration eiConfig) {
    this.appName = appName;
    this.solrHome = solrHome;
    // Defaults must be in place before any lookup. eiConf must be set before the trace dump, which
    // resolves core names through it.
    setDefaults();
    eiConf = eiConfig;
    // The home is resolved (and created) first, since the properties path is built from it.
    setSolrHomeDir();
    initAppProperties();
    if (TRACE) logger.trace(dump());
  }

  /**
   * Sets the default configuration values. These are baseline defaults.
   */
  private final void setDefaults() {
    config.setProperty(EIAppsPropertyKeys.SOLR_SERVER_URL.getKey(),
            EIAppsPropertyKeys.SOLR_SERVER_URL.getDefaultValue());
    config.setProperty(EIAppsPropertyKeys.SOLR_SERVER_TIMEOUT_MS.getKey(),
            EIAppsPropertyKeys.SOLR_SERVER_TIMEOUT_MS.getDefaultValue());
    config.setProperty(EIAppsPropertyKeys.SOLR_SERVER_RETRIES.getKey(),
            EIAppsPropertyKeys.SOLR_SERVER_RETRIES.getDefaultValue());
    config.setProperty(EIAppsPropertyKeys.SOLR_USE_EMBED.getKey(),
            EIAppsPropertyKeys.SOLR_USE_EMBED.getDefaultValue());
    // Built-in app and core lists. They are used only when the eagle-i configuration lacks the
    // matching key.
    config.setProperty(SOLR_PREFIX + ".apps", "search, glossary, datatools");
    config.setProperty(SOLR_PREFIX + ".search.cores", "Search-core, DataSuggest-core");
    config.setProperty(SOLR_PREFIX + ".glossary.cores", "ModelSuggestG-core");
    config.setProperty(SOLR_PREFIX + ".datatools.cores", "ModelSuggestD-core");
  }

  /**
   * Gets the SolrServer core names used for this application.
   *
   * @return The core configuration names, an empty array if no cores are configured.
   */
  public final String[] getCoreNames() {
    return getCoreNames(appName);
  }

  /**
   * Return all core names for a given application.
   *
   * @param myAppName Given application name to retrieve cores for.
   * @return Array of core names that are configured to be used for this app.
   */
  private final String[] getCoreNames(String myAppName) {
    String[] cores = null;
    String key = SOLR_PREFIX + "." + myAppName + "." + "cores";
    // The eagle-i configuration wins over built-in defaults. Defaults are split on commas, so
    // "Search-core, DataSuggest-core" gives "Search-core" and " DataSuggest-core" before trimming.
    if (eiConf.containsPropertyKey(key)) {
      cores = this.eiConf.getConfigurationPropertyArray(key);
    } else if (this.config.containsKey(key)) {
      cores = this.config.getProperty(key).split(",");
    }
    if (cores != null) {
      // A single blank entry means no cores, for example "" splitting to one empty string. The
      // result is then an empty array.
      if (cores.length == 1 && (cores[0] == null || cores[0].trim().isEmpty())) {
        cores = new String[0];
      }
    } else cores = new String[0];

    // now trim whitespace out of all cores
    for (int i = 0; i < cores.length; i++) {
      // Trims in place, so the leading space from the split is removed.
      cores[i] = cores[i].trim();
    }

    return cores;
  }

  /**
   * Gets the SolrServer configuration property for this application. Searches the eagle-i
   * configuration and the built-in defaults.
   *
   * @param key The Solr specific configuration key suffix. For example "use.embed".
   * @param coreName The given core name for this application.
   * @return The resolved Solr key value.
   * @see SolrConfigValues#SOLR_PREFIX
   * @see SolrConfigValues#EMBED_SUFFIX
   * @see SolrConfigValues#URL_SUFFIX
   * @see SolrConfigValues#RETRIES_SUFFIX
   * @see SolrConfigValues#TIMEOUT_MS_SUFFIX
   */
  public final String getProperty(String key, String coreName) {
    return getProperty(key, this.appName, coreName);
  }

  /**
   * Gets the SolrServer configuration property. Searches the eagle-i configuration and the
   * built-in defaults, from the most specific key (app and core) to the least specific one.
   *
   * @param key The Solr specific configuration key suffix. For example "use.embed".
   * @param myAppName The application name to use (for example "search").
   * @param coreName The given core name for this application.
   * @return The resolved Solr key value.
   * @see SolrConfigValues#SOLR_PREFIX
   * @see SolrConfigValues#EMBED_SUFFIX
   * @see SolrConfigValues#URL_SUFFIX
   * @see SolrConfigValues#RETRIES_SUFFIX
   * @see SolrConfigValues#TIMEOUT_MS_SUFFIX
   */
  public final String getProperty(String key, String myAppName, String coreName) {
    // Lookup runs from most to least specific. For key "use.embed", app "search", core
    // "Search-core", it tries dorrorix.solr.search.Search-core.use.embed, then
    // dorrorix.solr.*.Search-core.use.embed, then dorrorix.solr.search.*.use.embed (configuration,
    // then defaults), then dorrorix.solr.*.*.use.embed, then dorrorix.solr.use.embed (configuration,
    // then defaults).
    String appCoreKey = SOLR_PREFIX + "." + myAppName + "." + coreName + "." + key;
    if (eiConf.containsPropertyKey(appCoreKey)) {
      return eiConf.getConfigurationProperty(appCoreKey);
    }

    String appWildKey = SOLR_PREFIX + ".*" + "." + coreName + "." + key;
    if (eiConf.containsPropertyKey(appWildKey)) {
      return eiConf.getConfigurationProperty(appWildKey);
    }

    String coreWildKey = SOLR_PREFIX + "." + myAppName + ".*." + key;
    if (eiConf.containsPropertyKey(coreWildKey)) {
      return eiConf.getConfigurationProperty(coreWildKey);
    }

    // Built-in defaults are consulted only at this level and the last one.
    if (config.containsKey(coreWildKey)) {
      return config.getProperty(coreWildKey);
    }

    String doubleWildKey = SOLR_PREFIX + ".*" + ".*" + "." + key;
    if (eiConf.containsPropertyKey(doubleWildKey)) {
      return eiConf.getConfigurationProperty(doubleWildKey);
    }

    // final attempt, try for any property under solr, including defaults
    String defaultKey = SOLR_PREFIX + "." + key;
    if (eiConf.containsPropertyKey(defaultKey)) {
      return eiConf.getConfigurationProperty(defaultKey);
    }

    // Null when no level defines the key. Integer.parseInt then throws, and Boolean.parseBoolean
    // gives false.
    return config.getProperty(defaultKey);
  }

  /**
   * Gets the SolrServer configuration path, the "root" configuration path
   * which is the basis for creating server cores.
   *
   * @param myCoreName The given core name for this application.
   * @return The path to the solr server configuration files.
   */
  public final String getCoreConfigRoot(String myCoreName) {
    // A relative path, independent of the resolved Solr home.
    return "solrhome" + File.separator + myCoreName;
  }

  /**
   * Gets the overall SolrServer data path, the  "top-level" or uncompartmentalized
   * search and index files. Each core gets its own data directory (see getCoreDataDir()).
   *
   * @return The path of the Solr overall data directory.
   */
  public final String getSolrHomeDir() {
    return solrHome;
  }

  /**
   * Sets the SolrServer configuration path, or top-level configuration
   * path for this app.
   *
   * @throws RuntimeException if the directory cannot be determined or created.
   */
  private void setSolrHomeDir() throws RuntimeException {
    // check jndi first
    if (solrHome == null || solrHome.isEmpty()) {
      solrHome = getJndiSolrAppDataDir();
    }
    // now also use the dorrorix home
    if (this.solrHome == null || this.solrHome.isEmpty()) {
      solrHome = getDorrorixSystemPropSolrHomeDir();
    }
    // try solr default property
    if (this.solrHome == null || this.solrHome.isEmpty()) {
      // Returns "" unchanged when the property is set but empty, which lets the next step run.
      solrHome = getSolrDefaultPropSolrHomeDir();
    }
    // try catalina base property
    if (this.solrHome == null || this.solrHome.isEmpty()) {
      // When catalina.base is unset this returns the current, still empty, solrHome, so resolution
      // continues.
      solrHome = getCatalinaSolrHomeDir();
    }
    // default to solrhome subdirectory under classpath
    if (this.solrHome == null || this.solrHome.isEmpty()) {
      solrHome = getSolrClasspathSolrHomeDir();
    }

    if (this.solrHome == null || this.solrHome.isEmpty()) {
      throw new RuntimeException("Failed to determine solr app data directory");
    }

    // if the directory doesn't yet exist, create it!
    File solrHomeDir = new File(solrHome);
    // An existing path is accepted without checking that it is a directory.
    if(!solrHomeDir.exists()) {

      if(solrHomeDir.mkdirs()) {
        if(DEBUG) {
          logger.debug("Created previously non-existent Solr solrHome directory: " + solrHome);
        }
      } else {
        throw new RuntimeException("Error creating previously non-existent Solr solrHome directory: " + solrHome);
      }
    }
  }

  /**
   * Gets the top level Solr configuration path as defined by JNDI.
   *
   * @return The path defined in JNDI, or null.
   */
  private final String getJndiSolrAppDataDir() {
    try {
      Context c = new InitialContext();
      // This also assigns solrHome directly, besides returning it.
      String home = (String)c.lookup("java:comp/env/solr/home");
      if (home == null) return null;
      logger.info("Using JNDI solr.home: " + home);
      this.solrHome = home;
      return this.solrHome;
    } catch (NoInitialContextException e) {
      if (DEBUG) logger.debug("JNDI not configured for solr (NoInitialContextEx)");
      return null;
    } catch (NamingException e) {
      if (DEBUG) logger.debug("No /solr/home in JNDI");
      return null;
    } catch (RuntimeException ex) {
      logger.warn("Odd RuntimeException while testing for JNDI: "
              + ex.getMessage());
      return null;
    }
  }

  /**
   * Gets the top level Solr configuration path as defined by
   * a default system property. This is a relative path:
   *
   *    "org.dorrorix.home" + "/solrhome"
   *
   * @return The path defined by dorrorix.home system property, or null.
   */
  private String getDorrorixSystemPropSolrHomeDir() {
    String dorrorixHome = System.getProperty("org.dorrorix.home");
    String systemPropSolrHome = null;
    if (dorrorixHome != null) {
      if (DEBUG) logger.debug("Found dorrorix home property: " + dorrorixHome);
      systemPropSolrHome = dorrorixHome + File.separator + "solrhome";
    }
    return systemPropSolrHome;
  }


  /**
   * Gets the top level Solr configuration path as defined by
   * a default system property. This is a relative path:
   *
   *    "solr.solr.home" + "/solrhome"
   *
   * @return The path defined by solr.solr.home system property, or null.
   */
  private String getSolrDefaultPropSolrHomeDir() {
    String solrSolrHome = System.getProperty("solr.solr.home");
    if (solrSolrHome != null && solrSolrHome.length() > 0) {
      if (DEBUG) logger.debug("Found solr.solr.home property: " + solrSolrHome);
      // "/opt/solr" becomes "/opt/solr/solrhome".
      solrSolrHome += File.separator + "solrhome";
    }
    return solrSolrHome;
  }

  /**
   * Gets the top level Solr configuration path relative to
   * a default system property. This is a relative path:
   *
   *    "catalina.base" + "/solr"
   *
   * @return The path defined by catalina.base system property, or the current solr home.
   */
  private String getCatalinaSolrHomeDir() {
    String catalinaBase = System.getProperty("catalina.base");
    if (catalinaBase != null) {
      solrHome = catalinaBase + File.separator + "solr";
      if (DEBUG) {
        logger.debug("Defaulting to ${CATALINA_BASE}/solr for solr home: "
                + solrHome);
      }
    } else if (DEBUG) {
      logger.debug("Unable to determine Solr app dir, catalina base is not defined!");
    }
    return solrHome;
  }

  /**
   * Gets the top level Solr configuration path relative to
   * the classpath. This is a relative path:
   *
   *    Classpath + "solrhome"
   *
   * @return The path defined by relative Classpath + solrhome
   */
  private String getSolrClasspathSolrHomeDir() {
    String classpathSolrHome = EIFileUtilities.getAbsoluteFilename(this.getClass().getClassLoader(), ".");
    // Appended with no separator. A result of "/app/classes/" gives "/app/classes/solrhome".
    classpathSolrHome += "solrhome";
    if (DEBUG) {
      logger.debug("Defaulting to classpath for solr home [" + classpathSolrHome + "]");
    }
    return classpathSolrHome;
  }

  /**
   * Gets the solr data directory for a given core name.
   * Creates it if it does not yet exist.
   *
   * @param myCoreName The given core name for this application.
   * @return The core data path.
   */
  public final String getCoreDataDir(String myCoreName) {
    String solrAppHome = getSolrHomeDir();

    // Solr home "/data/solr" and core "Search-core" give "/data/solr/Search-core/data".
    String coreDataDir = solrAppHome + File.separator + myCoreName +
            File.separator + SOLR_DATA_DIR;
    if (DEBUG) {
      logger.debug("coreDataDir: " + coreDataDir);
    }

    // if the directory doesn't yet exist, create it!
    File fileCoreDataDir = new File(coreDataDir);
    if(!fileCoreDataDir.exists()){
      boolean success = fileCoreDataDir.mkdirs();

      if (!success) {
        throw new RuntimeException("Error creating data directory: " + coreDataDir);
      }
    }

    return coreDataDir;
  }

  /**
   * Loads the application-specific properties from the solr/home/<appName> folder.
   * This reads from <appName>.solr_app.properties, creating the file if it does not exist.
   */
  private final synchronized void initAppProperties() {

    // For app "search" this is <solrHome>/search/search.solr_app.properties.
    this.appPropertiesFile = new File(getSolrHomeDir()
            + File.separator + this.appName, this.appName
            + ".solr_app.properties");

    if (this.appPropertiesFile.exists()) {
      FileReader fr = null;
      try {
        if (DEBUG) {
          logger.debug("Found Solr properties file at: "
                  + this.appPropertiesFile.getAbsolutePath());
        }
        fr = new FileReader(this.appPropertiesFile);
        this.appProperties.load(fr);
        // Runs only after a successful load. A RuntimeException it throws is caught below and only
        // logged, so construction still succeeds.
        setSolrHomeDir();
      } catch (Exception e) {
        logger.warn("Unable to load solr app properties file [" + e.getMessage() + "]");
        if (DEBUG) {
          logger.debug(e);
        }
      } finally {
        if (fr != null) {
          try {
            fr.close();
          } catch (Exception e) {
          }
        }
      }
    } else {
      // create folder, if it doesn't exist on startup
      File solrHomeAppDir = new File(
              getSolrHomeDir() + File.separator + appName);
      if (!solrHomeAppDir.exists()) {
        // The mkdirs result is ignored. If the folder is still missing, createNewFile fails and
        // only a warning is logged.
        solrHomeAppDir.mkdirs();
      }
      try {
        this.appPropertiesFile.createNewFile();
      } catch (IOException e) {
        logger.warn("Unable to create new solr app properties file [" + e.getMessage() + "]");
        if (DEBUG) {
          logger.debug(e);
        }
      }
    }
  }

  /**
   * Sets an solr app property value.
   *
   * @param key They key (associated with this application)
   * @param value The corresponding value for the given key.
   */
  public final synchronized void setSolrAppProperty(String key, String value) {
    // Every call rewrites the whole file, because FileWriter truncates on open.
    this.appProperties.setProperty(key, value);
    FileWriter propFW = null;

    try {
      propFW = new FileWriter(this.appPropertiesFile);
      this.appProperties.store(propFW, "");
    } catch (IOException e) {
      logger.warn("Error writing solr app property: " + key + " : " + value, e);
    } finally {
      if (propFW != null) {
        try {
          propFW.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Clears all application-specific properties.
   */
  public final synchronized void clearSolrAppProperties() {
    FileWriter propFW = null;

    try {
      // The file is truncated as soon as the writer opens, before the in-memory properties are
      // cleared.
      propFW = new FileWriter(this.appPropertiesFile);
      if (DEBUG) {
        logger.debug("Clearing solr app properties file...");
      }
      this.appProperties.clear();
      this.appProperties.store(propFW, null);
      if (DEBUG) {
        logger.debug("Empty solr app props file stored.");
      }
    } catch (IOException e) {
      logger.warn("Error clearing solr properties file. ["
              + e.getMessage() + "]");
      if (DEBUG) {
        logger.debug(e);
      }
    } finally {
      if (propFW != null) {
        try {
          propFW.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Refreshes the configuration from the application properties file.
   * If reading fails, the properties are re-initialized.
   *
   * @throws IOException if reading the config fails.
   */
  public final synchronized void refreshSolrAppProperties() throws IOException {

    Reader propFR = null;
    try {
      propFR = new FileReader(this.appPropertiesFile);
      // load merges into the current properties, so keys deleted from the file stay in memory.
      this.appProperties.load(propFR);
    } catch (IOException i) {
      logger.warn("Failed to re-load " + this.appPropertiesFile
              + "; re-initializing...");
      // Read failures, including a missing file, are handled here by re-creating or re-reading the
      // file, so they do not propagate as IOException.
      initAppProperties();
    } finally {
      if (propFR != null) {
        try {
          propFR.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Test if the solr server configuration uses any remote host(s).
   *
   * @return True if ANY of the cores are configured for remote server use.
   * @exception EIAppsConfigurationException declared for callers; not thrown here.
   */
  public final boolean usesRemoteCores() throws EIAppsConfigurationException {
    for (String coreName : getCoreNames()) {
      if (isCoreRemote(coreName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Test if the solr server configuration uses any local host(s).
   *
   * @return True if ANY of the cores are configured for embedded server use.
   */
  public final boolean usesEmbeddedCores() {
    for (String coreName : getCoreNames()) {
      if (coreUseEmbed(coreName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Determines if a core Solr server is remote or not.
   *
   * @param coreName The name of the given core.
   * @return True if the server is not embedded, ignoring URL definition.
   */
  public final boolean isCoreRemote(String coreName) {
    // A core with no embed setting parses as false and therefore counts as remote.
    return !coreUseEmbed(coreName);
  }

  /**
   * Gets the list of cores that use remote Solr servers.
   *
   * @return The list of remote cores names (empty if none are configured as remote).
   */
  public final List<String> remoteCores() {
    List<String> remoteCores = new ArrayList<String>();
    String[] cores = getCoreNames();
    for (String coreName : cores) {
      if (isCoreRemote(coreName)) remoteCores.add(coreName);
    }
    return remoteCores;
  }

  /**
   * Gets the array of remote core names used for this application.
   *
   * @return The remote core configuration names, an empty array if no remote cores are configured.
   */
  public final String[] remoteCoreNames() {
    return remoteCores().toArray(new String[0]);
  }

  /**
   * Gets the list of core names used for this application.
   *
   * @return The list of core configuration names.
   */
  final List<String> getCores() {
    // A fixed-size list backed by the core-name array. add and remove throw.
    return Arrays.asList(getCoreNames());
  }

  /**
   * Determines if a core should be initialized as a local server or not.
   *
   * @param coreName The core configuration name.
   * @return True if the core uses an 'embed' server, otherwise false.
   */
  public final boolean coreUseEmbed(String coreName) {
    return Boolean.parseBoolean(getProperty(EMBED_SUFFIX, coreName));
  }

  /**
   * Gets the server URL of the first core.
   *
   * @return The server URL for this application, or null if no core is configured.
   */
  public final String getServerUrl() {
    String[] coreNames = getCoreNames();
    if (coreNames.length == 0) {
      return null;
    }
    String core = coreNames[0];
    if (core == null || core.isEmpty()) {
      return null;
    }
    return getProperty(URL_SUFFIX, getCoreNames()[0]);
  }

  /**
   * Gets the server URL for a particular core.
   *
   * @param coreName The core configuration name.
   * @return The corresponding URL for this core.
   */
  public final String getUrl(String coreName) {
    return getProperty(URL_SUFFIX, coreName);
  }

  /**
   * Gets the timeout value for a particular core.
   *
   * @param coreName The core configuration name
   * @return The corresponding timeout (in milliseconds) for this core.
   */
  public final int getTimeout(String coreName) {
    // Throws NumberFormatException when the timeout is unset or not an integer.
    return Integer.parseInt(getProperty(TIMEOUT_MS_SUFFIX, coreName));
  }

  /**
   * Gets the number of retries for a particular core.
   *
   * @param coreName The core configuration name.
   * @return The number of retries for this core.
   */
  public final int getRetries(String coreName) {
    return Integer.parseInt(getProperty(RETRIES_SUFFIX, coreName));
  }


  public final String dump() {
    return dumpConfigValues("SolrConfigValues - content: \n", config);
  }

  private final String dumpConfigValues(String prefixMessage, Properties config) {
    StringBuffer sb = new StringBuffer(prefixMessage);

    sb.append("application = ");
    sb.append(appName);
    sb.append("\n\t");
    String cores[] = getCoreNames(appName);
    sb.append("appName: " + appName).append(" has cores:\t");
    for (String coreName : cores) {
      sb.append(coreName).append("; ");
    } 
    sb.append("\n\t\t");

    for (String coreName : cores) {
      sb.append("coreName: ").append(coreName).append("\n\t\t\t");
      String value;
      // A missing value is shown as "is null". Each lookup is resolved twice.
      value = (getProperty(SolrConfigValues.EMBED_SUFFIX, appName, coreName) == null) ? "is null" : getProperty(SolrConfigValues.EMBED_SUFFIX, appName, coreName);
      sb.append("useEmbedded = ").append(value).append("\n\t\t\t");

      value = (getProperty(SolrConfigValues.URL_SUFFIX, appName, coreName) == null) ? "is null" : getProperty(SolrConfigValues.URL_SUFFIX, appName, coreName);
      sb.append("serverURL = ").append(value).append("\n\t\t\t");

      value = (getProperty(SolrConfigValues.RETRIES_SUFFIX, appName, coreName) == null) ? "is null" : getProperty(SolrConfigValues.RETRIES_SUFFIX, appName, coreName);
      sb.append("serverRetries = ").append(value).append("\n\t\t\t");

      value = (getProperty(SolrConfigValues.TIMEOUT_MS_SUFFIX, appName, coreName) == null) ? "is null" : getProperty(SolrConfigValues.TIMEOUT_MS_SUFFIX, appName, coreName);
      sb.append("serverTimeout = ").append(value);
      sb.append("\n\t\t");
    }
    sb.append("\n");
    return sb.toString();
  }
}
