/*
 * Tests the search logger, which writes one database row per logged search, by reading the rows
 * back with row. row polls the table by session id because the logger writes on its own thread.
 * The first test checks where each part of a SearchRequest lands among the columns. The second
 * loads the logger's package in a class loader that refuses classes under org.gjt and checks that
 * the logger still hands out a connection. row is public and static so the other logger tests can
 * reuse it.
 */
package org.dorrorix.search.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.SearchRequest;
import org.junit.Test;

/**
 * Needs the local MariaDB of .ci/mariadb.sh, reached through asynclogger.properties.
 */
public class AsynchronousLoggerSearchTest {

  @Test
  public void logsOneRowPerSearchWithItsRequestParts() throws Exception {
    // The third argument is a blank string, and the test expects ontology_id to hold "Unknown" for
    // it.
    AsynchronousLoggerSearch logger = new AsynchronousLoggerSearch("test_user_search_log", "b7", " ");
    SearchRequest request = new SearchRequest("q=cell&inst=http://inst.example.org/i/1&t=http://ont.example.org/Antibody");
    request.setLocation(new SearchRequest.ResourceProvider(EIURI.create("http://inst.example.org/i/1"), null,
        EIURI.create("http://inst.example.org/i/lab")));
    String session = UUID.randomUUID().toString();
    // The null user is stored as the text "null", and the duration is end minus start: 1250 - 1000
    // = 250.
    logger.log(session, null, 1000, 1250, request, 3);

    Map<String, String> row = row("test_user_search_log", session);
    assertEquals("null", row.get("user_id"));
    assertEquals("250", row.get("duration"));
    assertEquals("3", row.get("num_results"));
    assertEquals("q=cell&inst=http://inst.example.org/i/1&t=http://ont.example.org/Antibody", row.get("search_request"));
    // The q parameter is kept both whole, "q=cell", and as its bare value, "cell"; with no term
    // URI, term_uri holds the text "null".
    assertEquals("q=cell", row.get("request_term"));
    assertEquals("cell", row.get("term_query"));
    assertEquals("null", row.get("term_uri"));
    // The t parameter is kept whole in request_type_binding and as its value in type_binding_uri.
    assertEquals("t=http://ont.example.org/Antibody", row.get("request_type_binding"));
    assertEquals("http://ont.example.org/Antibody", row.get("type_binding_uri"));
    assertEquals("http://inst.example.org/i/1", row.get("request_institution"));
    // The location column holds the provider's toString, while its institution, type and URI go to
    // res_prov_institution, res_prov_type ("null" for the null type) and res_prov_uri.
    assertEquals(request.getLocation().toString(), row.get("request_resource_provider"));
    assertEquals("http://inst.example.org/i/1", row.get("res_prov_institution"));
    assertEquals("null", row.get("res_prov_type"));
    assertEquals("http://inst.example.org/i/lab", row.get("res_prov_uri"));
    assertEquals("b7", row.get("build_id"));
    assertEquals("Unknown", row.get("ontology_id"));
  }

  /** The logger's class loader is no URL class loader (as on current runtimes) and has no org.gjt driver class. */
  @Test
  public void startsWithoutTheDriverClassUnderAModernClassLoader() throws Exception {
    final ClassLoader parent = getClass().getClassLoader();
    ClassLoader withoutDriver = new ClassLoader(parent) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Any class under org.gjt. fails to load, as if it were absent from the classpath.
        if (name.startsWith("org.gjt.")) {
          throw new ClassNotFoundException(name);
        }
        // Classes outside the logger's package come from the parent. Classes in that package are
        // defined here from the parent's .class bytes, so they belong to this loader, and their
        // own lookups of org.gjt classes fail.
        if (!name.startsWith(AsynchronousLogger.class.getPackage().getName() + ".")) {
          return super.loadClass(name, resolve);
        }
        // findLoadedClass returns a class this loader already defined; defining the same name a
        // second time would throw LinkageError.
        Class<?> c = findLoadedClass(name);
        if (c == null) {
          try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
            byte[] b = in.readAllBytes();
            c = defineClass(name, b, 0, b.length);
          } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
          }
        }
        return c;
      }
    };
    // The class loaded here is a different class from the test's AsynchronousLoggerSearch, so it
    // cannot be cast and is built and called through reflection.
    Object logger = withoutDriver.loadClass(AsynchronousLoggerSearch.class.getName())
        .getConstructor(String.class, String.class, String.class).newInstance("test_user_search_log", "b7", "o7");
    assertNotNull(logger.getClass().getMethod("getConnection").invoke(logger));
  }

  /**
   * The one row of the session in the table, waiting for the logger's thread to write it.
   */
  public static Map<String, String> row(String table, String session) throws Exception {
    // The connection settings come from asynclogger.properties on the test classpath; the URL
    // joins JDBC and LOCALHOST, then a slash and DB_NAME.
    Properties p = new Properties();
    p.load(AsynchronousLoggerSearchTest.class.getClassLoader().getResourceAsStream("asynclogger.properties"));
    String url = p.getProperty("JDBC") + p.getProperty("LOCALHOST") + "/" + p.getProperty("DB_NAME");
    // The table name is concatenated into the SQL because JDBC parameters bind only values; the
    // session id is bound as a parameter.
    try (Connection c = DriverManager.getConnection(url, p.getProperty("DB_USER"), p.getProperty("DB_PASSWORD"));
        PreparedStatement select = c.prepareStatement("SELECT * FROM " + table + " WHERE session_id = ?")) {
      select.setString(1, session);
      // The query runs up to 100 times with a 100 ms sleep after each miss, which gives the
      // logger's thread about 10 seconds to write the row.
      for (int i = 0; i < 100; i++, Thread.sleep(100)) {
        ResultSet rs = select.executeQuery();
        if (rs.next()) {
          Map<String, String> row = new HashMap<String, String>();
          ResultSetMetaData md = rs.getMetaData();
          for (int k = 1; k <= md.getColumnCount(); k++) {
            // Each column is read as a string keyed by its label, so an SQL NULL becomes a null
            // map value, while a logged "null" text stays "null".
            row.put(md.getColumnLabel(k), rs.getString(k));
          }
          // A second row for the same session fails the test, so each logged call needs a fresh
          // session id.
          assertFalse(rs.next());
          return row;
        }
      }
    }
    // Reached only when no row appears within the polling window.
    throw new AssertionError("no row for session " + session + " in " + table);
  }
}
