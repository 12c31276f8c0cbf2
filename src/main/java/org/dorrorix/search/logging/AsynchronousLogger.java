/*
 * Queues log entries from callers and writes them to a database table on one low-priority daemon
 * thread, so callers of log never wait on the database. Construction normalises the build and
 * ontology IDs, reads connection settings from an optional properties resource, and connects. It
 * then runs the subclass hooks createTable and setInsertCmd in that order before starting the
 * writer thread. A null conn at any step stops setup. The volatile conn field is shared by callers
 * and the writer thread: while it is null, log discards entries. On a failed write the writer
 * thread reconnects every thirty seconds and prepares the insert statement again.
 */
package org.dorrorix.search.logging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AsynchronousLogger {
  
  protected static final Log logger = LogFactory.getLog(AsynchronousLogger.class);

  /**
   * Read by caller threads in log and by the writer thread, hence volatile; null means no usable
   * connection.
   */
  protected volatile Connection conn = null;
  
  /**
   * 30 * 1000 = 30000 ms, the pause between reconnect attempts.
   */
  private final int RETRY_INTERVAL = 30*1000;
  
  /**
   * The hand-off between log (producer) and the writer thread (consumer); with no capacity given
   * it holds up to Integer.MAX_VALUE entries.
   */
  private final BlockingQueue<LogInfo> logQueue = new LinkedBlockingQueue<LogInfo>();
  
  protected SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss.SSS");
  
  protected String buildID = "";
  protected String ontologyID = "";
  
  protected String tableName = null;
  
  private String loggerName = "";
  
  protected PreparedStatement insertCmd = null;
  
  private static final String JDBC = "jdbc:mysql://";
  private static final String LOCALHOST = "localhost:3306";
  private static final String DB_NAME = "searchlogdb";
  private static final String DB_USER = "searchlog";
  private static final String DB_PASSWORD = "YOUR_DB_PASSWORD";

  /**
   * Per-instance connection settings that start at the defaults and are overridden only by
   * getDBproperties.
   */
  private String jdbc = JDBC;
  
  private String localhost = LOCALHOST;
  
  private String db_name = DB_NAME;
  
  private String db_user = DB_USER;
  
  private String db_password = DB_PASSWORD;
  
  private static final String UNK = "Unknown";

  /**
   * init runs inside this constructor, so subclass overrides of the hooks are called before any
   * subclass field initialisers have run.
   */
  public AsynchronousLogger(String tname, String buildVersion, String ontVersion) {
    tableName = tname;
    buildID = buildVersion;
    ontologyID = ontVersion;
    init();
  }

  /**
   * The order matters: properties must be loaded before the URL is built, the table must exist
   * before the insert is prepared, and the thread starts only if every earlier step left a
   * connection.
   */
  private void init() {
    checkBuildOntID();
    getDBproperties();
    connectDB(false);
    if (conn == null)
      return;
    createTable();
    if (conn == null)
      return;
    setInsertCmd();
    startLogging();
    logger.info("Asynchronous Logger started for table "+tableName);
  }
  
  /**
   * A null or whitespace-only ID becomes "Unknown"; for example, "  " trims to length 0 and is
   * replaced.
   */
  private void checkBuildOntID() {
    if (ontologyID == null) {
      ontologyID = UNK;
    } else if (ontologyID.trim().length() == 0) {
      ontologyID = UNK;
    }
    
    if (buildID == null) {
      buildID = UNK;
    } else if (buildID.trim().length() == 0) {
      buildID = UNK;
    }
    
    logger.info("AsynchronousLogger using "+buildID+" as build identifier, and "+ontologyID+" as ontology identifer.");
    
  }
  
  private void getDBproperties() {
    final String LOGGER_PROPERTIES = "asynclogger.properties";
    // The resource is looked up by the class loader of the runtime (sub)class.
    InputStream stream =  this.getClass().getClassLoader().getResourceAsStream(LOGGER_PROPERTIES);
    if (stream == null) {
      logger.warn("AsynchronousLogger could not find "+LOGGER_PROPERTIES+". Using default values.");
      return;
    }
    Properties props = new Properties();
    try {
      props.load(stream);
    } catch (IOException e) {
      logger.warn("AsynchronousLogger found but could not read "+LOGGER_PROPERTIES+". Using default values.");
      return;
    }

    final String JDBC_KEY = "JDBC";
    // A missing key keeps its default; if the file is missing or unreadable, every setting keeps
    // its default.
    jdbc = props.getProperty(JDBC_KEY,JDBC);
    final String LOCALHOST_KEY = "LOCALHOST";
    localhost = props.getProperty(LOCALHOST_KEY,LOCALHOST);
    final String DB_NAME_KEY = "DB_NAME";
    db_name = props.getProperty(DB_NAME_KEY,DB_NAME);
    final String DB_USER_KEY = "DB_USER";
    db_user = props.getProperty(DB_USER_KEY,DB_USER);
    final String DB_PASSWORD_KEY = "DB_PASSWORD";
    db_password = props.getProperty(DB_PASSWORD_KEY,DB_PASSWORD);
  }
  
  private void connectDB(boolean silent) {
    String url = jdbc+ localhost+"/"+ db_name;
    // The reconnect loop passes silent=true, which skips driver loading, the diagnostics and the
    // failure warning.
    if (!silent) {
      String driverName = "org.gjt.mm.mysql.Driver";
      try {
          Class.forName(driverName);
      } catch (ClassNotFoundException e) {
        logger.error("AsynchronousLogger could not find JDBC driver "+driverName);
        logger.info("Thread name: "+Thread.currentThread().getName());
      
        // These diagnostics only run when the driver class is missing; the connection is still
        // attempted afterwards.
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        if (drivers.hasMoreElements()) {
          logger.info("Enumerating known drivers:");
          while (drivers.hasMoreElements()) {
            Driver d = drivers.nextElement();
            logger.info("    "+d.getClass().getName());
          }
        } else {
          logger.info("There are no known drivers.");
        }
      
        ClassLoader cloader = this.getClass().getClassLoader();
        StringBuffer classpath = new StringBuffer();
        // Classpath URLs are only listed for a URLClassLoader; other loaders log an empty
        // classpath.
        URL urls[] = (cloader instanceof URLClassLoader) ? ((URLClassLoader)cloader).getURLs() : new URL[0];
        for (int i=0; i<urls.length; i++) {
        classpath.append(urls[i].getFile()).append("\r\n");
        }
        logger.info("Classpath: "+classpath.toString());
        
        logger.info("Will attempt to connect with the following URL and credentials: "+url+"   User: "+db_user);
      }
    }
    try {
      // On failure conn keeps its previous value, which is null at both call sites.
      conn = DriverManager.getConnection(url,db_user,db_password);
    } catch (Exception e) {
      if (!silent) 
        logger.warn("AsynchronousLogger failed to get a database connection.",e);
    }
  }
  
  /**
   * Must create the table; it may set conn to null to stop setup.
   */
  protected abstract void createTable();

  /**
   * Must assign insertCmd from conn; it is called again after every reconnect.
   */
  protected abstract void setInsertCmd();

  /**
   * Binds insertCmd's parameters for one entry; it runs on the writer thread just before each
   * execute.
   */
  protected abstract void fillInInsertCmd(LogInfo entry);
    
  private void startLogging() {
    loggerName = "AsyncLogger_"+tableName;
    // The writer thread is named "AsyncLogger_" plus the table name. As a daemon, it does not keep
    // the JVM alive, so queued entries can be unwritten at exit.
    Thread logThread = new Thread(new LoggerDaemon(),loggerName);
    logThread.setPriority(Thread.MIN_PRIORITY);
    logThread.setDaemon(true);
    logThread.start();
  }

  public void log(LogInfo entry)
  {
    // Entries are silently dropped whenever conn is null, including while the writer thread is
    // reconnecting.
    if (conn == null)
      return;
    
    logQueue.add(entry);
  }
  
  public Connection getConnection() {
    return conn;
  }
  
  public String getBuildID() {
    return buildID;
  }
  
  public String getOntologyID() {
    return ontologyID;
  }
  
  @Override
  public void finalize() {
    try {
      if (conn != null) {
        conn.close();
        conn = null;
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  private class LoggerDaemon implements Runnable {
    @Override
    public void run() {
      try
      {
        // The condition is checked before each take, and take blocks until an entry arrives; an
        // interrupt ends the thread.
        while (conn != null) {
          LogInfo entry = logQueue.take();
          writeDB(entry);
        }
      }
      catch (InterruptedException e)
      {
      }
    }

    private void writeDB(LogInfo entry) {
      try {
        // Any Throwable from binding or executing leads to the reconnect path below.
        fillInInsertCmd(entry);
        insertCmd.execute();
      } catch (Throwable e) {
        {
          logger.error(loggerName+" failed to log an entry, possible communication failure. Will try to re-open connection.");
          // Closing and clearing conn (its statements close with it) makes log drop new entries
          // until the reconnect below succeeds.
          try { conn.close(); } catch (SQLException closeExc) {}
          conn = null;
          // keep retrying until the database is reachable again; the failed entry is dropped
          while (conn == null) {
            try { Thread.sleep(RETRY_INTERVAL); } catch (InterruptedException intExc) {}
            connectDB(true);
          }
          logger.info(loggerName+" re-acquired database connection.");
          // The old prepared statement belonged to the closed connection, so a new one is prepared
          // on the new conn.
          setInsertCmd();
        }
      }
    }
  }
  
}
