/*
 * Records one database row per search request, in a table whose columns are fixed here.
 * createTable issues CREATE TABLE IF NOT EXISTS. setInsertCmd prepares a 21-parameter insert.
 * fillInInsertCmd flattens a LogInfoSearch and its SearchRequest into those parameters on the
 * writer thread. The *_COL constants are the parameter positions and must agree with both the
 * column list of the insert and the binding calls. Callers use the log overload that takes raw
 * fields, which stamps this logger's build and ontology IDs onto each entry.
 */
package org.dorrorix.search.logging;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.SearchRequest;

public class AsynchronousLoggerSearch extends AsynchronousLogger {
 
  /**
   * These are 1-based JDBC parameter indexes, one per placeholder in setInsertCmd, from 1 to 21
   * with no gaps.
   */
  public static final int ROW_UUID_COL    = 1;
  public static final int SESSIONID_COL   = 2;
  public static final int USERID_COL      = 3;
  public static final int DATE_COL        = 4;
  public static final int START_COL       = 5;
  public static final int END_COL         = 6;
  public static final int DURATION_COL    = 7;
  public static final int REQUEST_COL     = 8;
  public static final int COUNT_COL       = 9;
  public static final int TERM_COL        = 10;
  public static final int TERMQUERY_COL   = 11;
  public static final int TERMURI_COL     = 12;
  public static final int BINDING_COL     = 13;
  public static final int TYPEURI_COL     = 14;
  public static final int INSTITUTION_COL = 15;
  public static final int RESPROV_COL     = 16;
  public static final int RESPROVINST_COL = 17;
  public static final int RESPROVTYPE_COL = 18;
  public static final int RESPROVURI_COL  = 19;
  public static final int BUILDID_COL     = 20;
  public static final int ONTOLOGYID_COL     = 21;

  /**
   * The superclass constructor calls createTable and setInsertCmd below before this constructor
   * body finishes.
   */
  public AsynchronousLoggerSearch(String tname, String buildVersion, String ontVersion) {
    super(tname,buildVersion,ontVersion);
  }
  
  @Override
  protected void createTable() {
    // Setting conn to null here makes init stop before setInsertCmd and startLogging, so log then
    // drops every entry.
    if (tableName == null) {
      logger.error("Table name was null.");
      conn = null;
      return;
    }
    if (tableName.trim().length() == 0) {
      logger.error("Table name was empty.");
      conn = null;
      return;
    }

    // Every column is NOT NULL, which is why absent request parts are later stored as the text
    // "null". IF NOT EXISTS lets a restart reuse an existing table unchanged.
    String createTableCmd = 
      "CREATE TABLE IF NOT EXISTS "+ tableName.trim()+" ("+
      "op_id varchar(128) character set ascii NOT NULL,"+
      "session_id varchar(128) character set ascii NOT NULL,"+
      "user_id varchar(128) character set ascii NOT NULL,"+
      "date varchar(64) character set ascii NOT NULL,"+
      "start bigint(20) NOT NULL,"+
      "end bigint(20) NOT NULL,"+
      "duration bigint(20) NOT NULL,"+
      "search_request varchar(256) character set ascii NOT NULL,"+
      "num_results bigint(20) NOT NULL,"+
      "request_term varchar(256) character set ascii NOT NULL,"+ 
      "term_query varchar(256) character set ascii NOT NULL,"+ 
      "term_uri varchar(256) character set ascii NOT NULL,"+ 
      "request_type_binding varchar(256) character set ascii NOT NULL,"+
      "type_binding_uri varchar(256) character set ascii NOT NULL,"+ 
      "request_institution varchar(256) character set ascii NOT NULL,"+ 
      "request_resource_provider varchar(256) character set ascii NOT NULL,"+ 
      "res_prov_institution varchar(256) character set ascii NOT NULL,"+ 
      "res_prov_type varchar(256) character set ascii NOT NULL,"+ 
      "res_prov_uri varchar(256) character set ascii NOT NULL,"+ 
      "build_id varchar(128) character set ascii NOT NULL,"+ 
      "ontology_id varchar(128) character set ascii NOT NULL"+ 
      ") ENGINE=MyISAM DEFAULT CHARSET=utf8;";

    try {
      PreparedStatement createStmt = conn.prepareStatement(createTableCmd);
      createStmt.execute();
      createStmt.close();
    } catch (SQLException e) {
      logger.error("Asynchronous logger failed to create table "+tableName);
      e.printStackTrace();
      try {
        conn.close();
      } catch (SQLException e1) {
        e1.printStackTrace();
      }
      conn = null;
    }
  }
  
  @Override
  protected void setInsertCmd() {
    // This also runs from the writer thread after a reconnect, with the new conn.
    if (conn != null)
    {
      String INSERT_CMD;
      // The column names are listed in the same order as the placeholders and the *_COL constants.
      INSERT_CMD = 
        "INSERT INTO "+tableName+" ( "+
        "op_id, "+
        "session_id, "+
        "user_id, "+
        "date, "+
        "start, "+
        "end, "+
        "duration, "+
        "search_request, "+
        "num_results, "+
        "request_term, "+ 
        "term_query, "+ 
        "term_uri, "+ 
        "request_type_binding, "+
        "type_binding_uri,"+ 
        "request_institution, "+ 
        "request_resource_provider, "+ 
        "res_prov_institution, "+ 
        "res_prov_type, "+ 
        "res_prov_uri,"+ 
        "build_id, "+
        "ontology_id "+
        ") VALUES ( "+
        "?, "+ //=ROW_UUID_COL
        "?, "+ //=SESSIONID_COL
        "?, "+ //=USERID_COL
        "?, "+ //=DATE_COL
        "?, "+ //=START_COL
        "?, "+ //=END_COL
        "?, "+ //=DURATION_COL
        "?, "+ // 8=REQUEST 
        "?, "+ //=COUNT_COL
        "?, "+ //=TERM_COL
        "?, "+ //=TERMQUERY_COL
        "?, "+ //=TERMURI_COL
        "?, "+ //=BINDING_COL
        "?, "+ //=TYPEURI_COL
        "?, "+ //=INSTITUTION_COL
        "?, "+ //=RESPROV_COL
        "?, "+ //=RESPROVINST_COL
        "?, "+ //=RESPROVTYPE_COL
        "?, "+ //=RESPROVURI_COL
        "?, "+ //=BUILDID_COL
        "?"    //=ONTOLOGYID_COL
        +" );";

      try {
        insertCmd = conn.prepareStatement(INSERT_CMD);
      } catch (SQLException e) {
        logger.error("Asynchronous Logger failed to create insert command");
        e.printStackTrace();
        try {
          conn.close();
        } catch (SQLException e1) {
          e1.printStackTrace();
        }
        conn = null;
      }
    }
  }

  @Override
  protected void fillInInsertCmd(LogInfo entryArg) {
    // An entry of another LogInfo type is reported and no parameters are bound for it.
    if(!(entryArg instanceof LogInfoSearch)) {
      logger.error("Incorrect LogInfo type");
      return;
    }
    LogInfoSearch entry = (LogInfoSearch)entryArg;
    
    try {
      // Each row gets a fresh random op_id.
      UUID opid = UUID.randomUUID();
      long end = entry.getEnd();
      // For example, start 1000 and end 1250 give a duration of 250.
      long duration = end - entry.getStart();
      
      // Each field keeps the text "null" unless the matching part of the request is present, which
      // satisfies the NOT NULL columns.
      String termStr        = "null";
      String termQueryStr   = "null";
      String termUriStr     = "null";
      String bindStr        = "null";
      String typeUriStr     = "null";
      String institutionStr = "null";
      
      String resourceProviderStr = "null";
      String rpInstStr = "null";
      String rpTypeStr = "null";
      String rpUriStr  = "null";
      
      SearchRequest request = entry.getRequest();
      SearchRequest.Term term = request.getTerm();
      // The term's own toString, its query and its URI are stored in three separate columns.
      if(term != null) {
        termStr = term.toString();
        if(term.getQuery() != null) {
          termQueryStr = term.getQuery();
        } 
        if(term.getURI() != null) {
          termUriStr = term.getURI().toString();
        }
      }
      
      SearchRequest.TypeBinding typeBinding = request.getBinding();
      if(typeBinding != null) {
        bindStr = typeBinding.toString();
        if(typeBinding.getType() != null) {
          typeUriStr = typeBinding.getType().toString();
        }
      }
      
      EIURI institution = request.getInstitution();
      if(institution != null) {
        institutionStr = institution.toString();
      }
      
      // The resource provider's institution, type and URI are each filled independently, so any of
      // them can stay "null" while the provider is present.
      SearchRequest.ResourceProvider resourceProvider = request.getLocation();
      if(resourceProvider != null) {
        resourceProviderStr = resourceProvider.toString();
        if(resourceProvider.getInstitution() != null) {
          rpInstStr = resourceProvider.getInstitution().toString();
        }
        if(resourceProvider.getType() != null) {
          rpTypeStr = resourceProvider.getType().toString();
        }
        if(resourceProvider.getURI() != null) {
          rpUriStr = resourceProvider.getURI().toString();
        }
      }
      
      // The date column is the end time formatted with the shared pattern from AsynchronousLogger.
      String date = dateFormat.format(new Date(end));
      
      // Parameters are bound by position through the constants, so reordering these calls does not
      // change the row.
      insertCmd.setString(ROW_UUID_COL,       opid.toString()); 
      insertCmd.setString(SESSIONID_COL,      entry.getSessionID()); 
      insertCmd.setString(USERID_COL,         entry.getUserID());
      insertCmd.setString(DATE_COL,           date);
      insertCmd.setLong  (START_COL,          entry.getStart());  
      insertCmd.setLong  (END_COL,            entry.getEnd()); 
      insertCmd.setLong  (DURATION_COL,       duration);
      insertCmd.setString(REQUEST_COL,        entry.getRequest().toString()); 
      insertCmd.setLong  (COUNT_COL,          entry.getCount()); 
      insertCmd.setString(TERM_COL,           termStr);
      insertCmd.setString(TERMQUERY_COL,      termQueryStr);
      insertCmd.setString(TERMURI_COL,        termUriStr);
      insertCmd.setString(BINDING_COL,        bindStr);
      insertCmd.setString(TYPEURI_COL,        typeUriStr);
      insertCmd.setString(INSTITUTION_COL,    institutionStr); 

      insertCmd.setString(RESPROV_COL,        resourceProviderStr);
      
      insertCmd.setString(RESPROVINST_COL,    rpInstStr);
      insertCmd.setString(RESPROVTYPE_COL,    rpTypeStr);
      insertCmd.setString(RESPROVURI_COL,     rpUriStr);

      insertCmd.setString(BUILDID_COL,        entry.getBuildID());
      insertCmd.setString(ONTOLOGYID_COL,     entry.getOntologyID());

    } catch (SQLException sqle)
    {
      // The exception is logged here and not rethrown, so writeDB goes on to execute and does not
      // start its reconnect path for a binding error.
      logger.error("AsynchronousLogger failed to fill in insert command: "+insertCmd.toString());
    }
  }

  public void log(String sessionID, String userID, long start, long end, SearchRequest request, long count)
  {
    // buildID and ontologyID have already been replaced with "Unknown" if they were null or blank.
    super.log(new LogInfoSearch(sessionID, userID, start, end, request, count, buildID, ontologyID));
  }

}
