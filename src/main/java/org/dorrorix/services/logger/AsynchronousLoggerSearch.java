/*
 * Records one database row per search in a MySQL table whose name, connection and prepared
 * statement are held by the AsynchronousLogger base class. createTable runs CREATE TABLE IF NOT
 * EXISTS for twenty columns, and setInsertCmd prepares a twenty-placeholder INSERT into insertCmd
 * while conn is non-null. fillInInsertCmd reduces the entry's SearchRequest to flat text: term
 * query and URI, type binding, institution list and provider details. It binds those values with
 * the timing, count and id values into insertCmd, using the text "null" for absent parts. log
 * looks up the user id for the session through AuthenticationManager and passes a LogInfoSearch to
 * the base class's log. A failure to create the table or prepare the insert closes conn and sets
 * it to null.
 */
package org.dorrorix.services.logger;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.services.authentication.AuthenticationManager;

/**
 * Asynchronous logging of searches to a SQL database.
 *
 */
public class AsynchronousLoggerSearch extends AsynchronousLogger
{
    private static final Log logger = LogFactory.getLog(AsynchronousLoggerSearch.class);


    /**
     * These are 1-based JDBC parameter indexes that bind by position. Each must equal its column's
     * place in the INSERT list in setInsertCmd, from op_id at 1 to ontology_id at 20.
     */
    public static final int ROW_UUID_COL =          1;
    public static final int SESSIONID_COL =         2;
    public static final int USERID_COL =            3;
    public static final int USERINSTITUTION_COL =  4;
    public static final int DATE_STRING_COL =       5;
    public static final int DATE_COL =              6; // type datetime
    public static final int START_COL =            7;
    public static final int END_COL =               8;
    public static final int DURATION_COL =          9;
    public static final int REQUEST_COL =          10;
    public static final int COUNT_COL =            11;
    public static final int TERMQUERY_COL =        12;
    public static final int TERMURI_COL =          13;
    public static final int TYPEURI_COL =          14;
    public static final int INSTITUTION_COL =      15;
    public static final int RESPROVINST_COL =      16;
    public static final int RESPROVTYPE_COL =      17;
    public static final int RESPROVURI_COL =       18;
    public static final int BUILDID_COL =          19;
    public static final int ONTOLOGYID_COL =       20;


    /**
     * Constructor.
     *
     * @param   tname        The name of the table to log searches to.
     * @param   buildVersion The value used to populate the build id field.
     * @param   ontVersion   The value used to populate the ontology id field.
     */
    public AsynchronousLoggerSearch(String tname, String buildVersion, String ontVersion)
    {
        super(tname, buildVersion, ontVersion);
    }


    /* (non-Javadoc)
     * @see org.dorrorix.services.logger.AsynchronousLogger#createTable()
     */
    @Override
    protected void createTable()
    {
        // A null table name sets conn to null without creating a table, so setInsertCmd skips
        // preparing the insert.
        if(tableName == null)
        {
            logger.error("Table name was null.");
            conn = null;
            return;
        }
        // A table name of only whitespace trims to length 0 and is handled like an empty one.
        if(tableName.trim().length() == 0)
        {
            logger.error("Table name was empty.");
            conn = null;
            return;
        }

        // The name is trimmed. IF NOT EXISTS leaves an existing table untouched. All columns are
        // NOT NULL, which is why fillInInsertCmd writes the text "null" rather than SQL NULL for
        // absent request parts. num_results is the only bigint column besides the three time
        // columns.
        String createTableCmd = new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append(tableName.trim()).append(" (")
            .
        // OP_ID
            append("op_id varchar(128) character set utf8 PRIMARY KEY,").
            // SESSION_ID
            append("session_id varchar(128) character set utf8 NOT NULL,").
            // USER_ID
            append("user_id varchar(128) character set utf8 NOT NULL,").
            // USER_INSTITUTION
            append("user_institution varchar(128) character set utf8 NOT NULL,").
            // DATE_STRING
            append("date_string varchar(128) character set utf8 NOT NULL,").
            // DATE
            append("date datetime NOT NULL,").
            // START
            append("start bigint(20) NOT NULL,").
            // END
            append("end bigint(20) NOT NULL,").
            // DURATION
            append("duration bigint(20) NOT NULL,").
            // REQUEST
            append("search_request varchar(256) character set utf8 NOT NULL,").
            // COUNT
            append("num_results bigint(20) NOT NULL,").
            // TERMQUERY
            append("term_query varchar(256) character set utf8 NOT NULL,").
            // TERMURI
            append("term_uri varchar(256) character set utf8 NOT NULL,").
            // TYPEURI
            append("type_binding_uri varchar(256) character set utf8 NOT NULL,").
            // INSTITUTION
            append("request_institution varchar(256) character set utf8 NOT NULL,").
            // RESPROVINST
            append("res_prov_institution varchar(256) character set utf8 NOT NULL,").
            // RESPROVTYPE
            append("res_prov_type varchar(256) character set utf8 NOT NULL,").
            // RESPROVURI
            append("res_prov_uri varchar(256) character set utf8 NOT NULL,").
            // BUILDID
            append("build_id varchar(128) character set utf8 NOT NULL,").
            // ONTOLOGYID
            append("ontology_id varchar(128) character set utf8 NOT NULL").
            append(") ENGINE=MyISAM DEFAULT CHARSET=utf8;").
            toString();

        try
        {
            // The statement has no parameters and is prepared, executed once, then closed.
            PreparedStatement createStmt = conn.prepareStatement(createTableCmd);
            createStmt.execute();
            createStmt.close();
        }
        catch (SQLException e)
        {
            // On an SQL error the connection is closed and conn is set to null so setInsertCmd
            // prepares nothing. A failure while closing is only logged as a warning.
            logger.error("Asynchronous logger failed to create table "+tableName, e);
            try
            {
                conn.close();
            }
            catch (SQLException e1)
            {
                logger.warn(e1.toString());
            }
            conn = null;
        }
        catch(Throwable t)
        {
            // Other throwables are logged as warnings and swallowed, and conn is left unchanged.
            logger.warn(t.toString()); // ignore anything else
        }
    }


    /* (non-Javadoc)
     * @see org.dorrorix.services.logger.AsynchronousLogger#setInsertCmd()
     */
    @Override
    protected void setInsertCmd()
    {
        // The statement is prepared only when a connection exists. Otherwise insertCmd keeps its
        // previous value.
        if(conn != null)
        {
            // There are twenty columns and twenty ? placeholders, paired by position with the
            // *_COL constants.
            String INSERT_CMD = new StringBuilder().append("INSERT INTO ").append(tableName).append(" ( ")
                .
            // OP_ID
                append("op_id, ").
                // SESSION_ID
                append("session_id, ").
                // USER_ID
                append("user_id, ").
                // USER_INSTITUTION
                append("user_institution, ").
                // DATE_STRING
                append("date_string, ").
                // DATE
                append("date, ").
                // START
                append("start, ").
                // END
                append("end, ").
                // DURATION
                append("duration, ").
                // REQUEST
                append("search_request, ").
                // COUNT
                append("num_results, ").
                // TERMQUERY
                append("term_query, ").
                // TERMURI
                append("term_uri, ").
                // TYPEURI
                append("type_binding_uri,").
                // INSTITUTION
                append("request_institution, ").
                // RESPROVINST
                append("res_prov_institution, ").
                // RESPROVTYPE
                append("res_prov_type, ").
                // RESPROVURI
                append("res_prov_uri,").
                // BUILDID
                append("build_id, ").
                // ONTOLOGYID
                append("ontology_id ) VALUES ( ").
                append("?, ").
                append("?, ").
                append("?, ").
                append("?, ").
                append("?, ").
                append("?, ").
                append("?, ").
                append("?, ").
                append("?, ").
                append("?, ").
                append("?, ").
                append("?, ").
                append("?, ").
                append("?, ").
                append("?, ").
                append("?, ").
                append("?, ").
                append("?, ").
                append("?, ").
                append("?").
                append(" );").
                toString();
            try
            {
                // The prepared statement is kept in insertCmd, where fillInInsertCmd binds each
                // entry.
                insertCmd = conn.prepareStatement(INSERT_CMD);
            }
            catch (SQLException e)
            {
                // On an SQL error the connection is closed and conn is set to null, as in
                // createTable.
                logger.error("Asynchronous Logger failed to create insert command", e);
                try
                {
                    conn.close();
                }
                catch (SQLException e1)
                {
                    logger.warn(e1.toString());
                }
                conn = null;
            }
            catch(Throwable t)
            {
                logger.warn(t.toString()); // ignore anything else
            }
        }
    }


    /* (non-Javadoc)
     * @see org.dorrorix.services.logger.AsynchronousLogger#fillInInsertCmd(org.dorrorix.services.logger.AsynchronousLogger.LogInfo)
     */
    @Override
    protected void fillInInsertCmd(LogInfo entryArg)
    {
        // Only LogInfoSearch entries are bound. Any other LogInfo subtype is logged as an error
        // and leaves insertCmd untouched.
        if(!(entryArg instanceof LogInfoSearch))
        {
            logger.error("Incorrect LogInfo type");
            return;
        }

        LogInfoSearch entry = (LogInfoSearch)entryArg;

        try
        {
            // Each call draws a new random UUID as the op_id primary key.
            UUID opid = UUID.randomUUID();
            long end = entry.getEnd();
            // Example: start 2000 and end 2600 give a duration of 600. end is also passed to new
            // Date and new Timestamp, so these are milliseconds.
            long duration = end - entry.getStart();
            // Each derived field starts as the four-letter text "null" and is replaced only when
            // the request supplies a value. This keeps every NOT NULL text column filled.
            String termQueryStr = "null";
            String termUriStr = "null";
            String typeUriStr = "null";
            String institutionStr = "null";
            String rpInstStr = "null";
            String rpTypeStr = "null";
            String rpUriStr = "null";
            // A null request throws NullPointerException here. It is caught by the Throwable
            // handler, so nothing is bound for this entry.
            SearchRequest request = entry.getRequest();
            SearchRequest.Term term = request.getTerm();
            // A term may supply its query, its URI, both or neither. Each missing part keeps
            // "null".
            if(term != null)
            {
                if(term.getQuery() != null)
                {
                    termQueryStr = term.getQuery();
                }
                if(term.getURI() != null)
                {
                    termUriStr = term.getURI().toString();
                }
            }
            SearchRequest.TypeBinding typeBinding = request.getBinding();
            // The type is read only when both the binding and its type exist. Otherwise typeUriStr
            // stays "null".
            if(typeBinding != null && typeBinding.getType() != null)
            {
                typeUriStr = typeBinding.getType().toString();
            }
            List<EIURI> institutionList = request.getProviderInstitutionList();
            // Example: a list of URIs A and B becomes "A&B", and a single URI A becomes "A". An
            // empty list gives "", not "null". Only a null list keeps "null".
            if(institutionList != null)
            {
                // institutions joined with '&'
                StringBuilder builder = new StringBuilder();
                for(int i = 0; i < institutionList.size(); i++)
                {
                    EIURI institution = institutionList.get(i);
                    if(i > 0)
                    {
                        builder.append('&');
                    }
                    builder.append(institution);
                }
                institutionStr = builder.toString();
            }
            // rpInstStr takes the provider type label when there is one. It is overwritten with
            // "Not available" when the provider type itself is null.
            if(request.getProviderTypeLabel() != null)
            {
                rpInstStr = request.getProviderTypeLabel();
            }
            // Example: label "X" with a non-null provider type stores rpInstStr "X" and rpTypeStr
            // as the type's text. With a null provider type, rpInstStr is "Not available" and
            // rpTypeStr stays "null", whatever the label.
            if(request.getProviderType() != null)
            {
                rpTypeStr = request.getProviderType().toString();
            }
            else
            {
                rpInstStr = "Not available";
            }
            if(request.getProviderURI() != null)
            {
                rpUriStr = request.getProviderURI().toString();
            }
            // Both the date string and the datetime column are taken from end, the time the search
            // returned.
            String date = dateFormat.format(new Date(end));

            // Each value is bound to its positional parameter and also passed to
            // entry.addXmlColumn under the same name as its table column.
            insertCmd.setString(ROW_UUID_COL, opid.toString());
            entry.addXmlColumn("op_id", opid.toString());

            insertCmd.setString(SESSIONID_COL, entry.getSessionID());
            entry.addXmlColumn("session_id", entry.getSessionID());

            insertCmd.setString(USERID_COL, entry.getUserID());
            entry.addXmlColumn("user_id", entry.getUserID());

            insertCmd.setString(USERINSTITUTION_COL, entry.getUserInstitution());
            entry.addXmlColumn("user_institution", entry.getUserInstitution());

            insertCmd.setString(DATE_STRING_COL, date);
            entry.addXmlColumn("date_string", date);

            insertCmd.setTimestamp(DATE_COL, new Timestamp(end));
            entry.addXmlColumn("date", new Timestamp(end).toString());

            insertCmd.setLong(START_COL, entry.getStart());
            entry.addXmlColumn("start", entry.getStart());

            insertCmd.setLong(END_COL, entry.getEnd());
            entry.addXmlColumn("end", entry.getEnd());

            insertCmd.setLong(DURATION_COL, duration);
            entry.addXmlColumn("duration", duration);

            insertCmd.setString(REQUEST_COL, entry.getRequest().toString());
            entry.addXmlColumn("search_request", entry.getRequest().toString());

            // The result count is bound as a long into the bigint num_results column.
            insertCmd.setLong(COUNT_COL, entry.getCount());
            entry.addXmlColumn("num_results", entry.getCount());

            // Seven of the values are bound from the strings derived above, so each of them is
            // either real request data, "", "Not available" or "null".
            insertCmd.setString(TERMQUERY_COL, termQueryStr);
            entry.addXmlColumn("term_query", termQueryStr);

            insertCmd.setString(TERMURI_COL, termUriStr);
            entry.addXmlColumn("term_uri", termUriStr);

            insertCmd.setString(TYPEURI_COL, typeUriStr);
            entry.addXmlColumn("type_binding_uri", typeUriStr);

            insertCmd.setString(INSTITUTION_COL, institutionStr);
            entry.addXmlColumn("request_institution", institutionStr);

            insertCmd.setString(RESPROVINST_COL, rpInstStr);
            entry.addXmlColumn("res_prov_institution", rpInstStr);

            insertCmd.setString(RESPROVTYPE_COL, rpTypeStr);
            entry.addXmlColumn("res_prov_type", rpTypeStr);

            insertCmd.setString(RESPROVURI_COL, rpUriStr);
            entry.addXmlColumn("res_prov_uri", rpUriStr);

            insertCmd.setString(BUILDID_COL, entry.getBuildID());
            entry.addXmlColumn("build_id", entry.getBuildID());

            insertCmd.setString(ONTOLOGYID_COL, entry.getOntologyID());
            entry.addXmlColumn("ontology_id", entry.getOntologyID());
        }
        catch (SQLException sqle)
        {
            // The SQL error is logged with the statement text and not rethrown. Parameters bound
            // before the failing call stay set.
            logger.error("AsynchronousLogger failed to fill in insert command: "+insertCmd.toString(), sqle);
        }
        catch(Throwable t)
        {
            logger.warn(t.toString()); // ignore anything else
        }
    }


    /**
     * Log a search asynchronously.
     *
     * @param   sessionId   The session id the search came in under.
     * @param   start       Date/time when the search started.
     * @param   end         Date/time when the search ended (returned).
     * @param   request     The search request.
     * @param   count       Number of results returned
     */
    public void log(String sessionId, long start, long end, SearchRequest request, long count)
    {
        // The user id is looked up from the session through the AuthenticationManager singleton at
        // call time. The count and instance loggers instead take the user id from their caller.
        String userId = AuthenticationManager.getInstance().getUserId(sessionId);
        // The build and ontology ids come from the inherited buildID and ontologyID fields set
        // through the constructor.
        super.log(new LogInfoSearch(sessionId, userId, start, end, request, count, buildID, ontologyID));
    }
}
