/*
 * Records one database row per count request in a MySQL table whose name and connection belong to
 * the AsynchronousLogger base class. createTable runs CREATE TABLE IF NOT EXISTS for twelve
 * columns, and setInsertCmd prepares a twelve-placeholder INSERT on the shared conn and stores it
 * in insertCmd. fillInInsertCmd then binds one LogInfoCount into that statement. log builds the
 * LogInfoCount from its arguments plus the inherited buildID and ontologyID and hands it to the
 * base class's log. A failure in createTable or setInsertCmd sets conn to null, and setInsertCmd
 * prepares nothing while conn is null.
 */
package org.dorrorix.services.logger;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.search.provider.SearchRequest;

/**
 * Asynchronous logging of the count request.
 *
 *
 */
public class AsynchronousLoggerCount extends AsynchronousLogger
{
    private static final Log logger = LogFactory.getLog(AsynchronousLoggerCount.class);


    /**
     * These are 1-based JDBC parameter indexes. Each one must equal the position of its column in
     * the INSERT column list built by setInsertCmd, because setString, setLong and setTimestamp
     * bind by position and not by column name.
     */
    public static final int ROW_UUID_COL = 1;
    public static final int SESSIONID_COL = 2;
    public static final int USERID_COL = 3;
    public static final int USERINSTITUTION_COL = 4;
    public static final int DATE_STRING_COL = 5;
    public static final int DATE_COL = 6; // type datetime
    public static final int START_COL = 7;
    public static final int END_COL = 8;
    public static final int DURATION_COL = 9;
    public static final int REQUEST_COL = 10;
    public static final int BUILDID_COL = 11;
    public static final int ONTOLOGYID_COL = 12;


    /**
     * Constructor.
     *
     * @param   tname        The name of the table to log searches to.
     * @param   buildVersion The value used to populate the build id field.
     * @param   ontVersion   The value used to populate the ontology id field.
     */
    public AsynchronousLoggerCount(String tname, String buildVersion, String ontVersion)
    {
        super(tname, buildVersion, ontVersion);
    }


    /* (non-Javadoc)
     * @see org.dorrorix.services.logger.AsynchronousLogger#createTable()
     */
    @Override
    protected void createTable()
    {
        // If the table name is missing, conn is set to null and no table is created, so the later
        // setInsertCmd skips preparing a statement.
        if(tableName == null)
        {
            logger.error("Table name was null.");
            conn = null;
            return;
        }
        // A name of only whitespace, such as "  ", trims to length 0 and is treated the same as an
        // empty name.
        if(tableName.trim().length() == 0)
        {
            logger.error("Table name was empty.");
            conn = null;
            return;
        }

        // The name is trimmed before use. With IF NOT EXISTS, running this against an existing
        // table is not an error and leaves that table's columns as they are. op_id is the primary
        // key, so every row needs a distinct value, which fillInInsertCmd supplies as a random
        // UUID.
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
                // BUILD ID
            append("build_id varchar(128) character set utf8 NOT NULL,").
                // ONTOLOGY ID
            append("ontology_id varchar(128) character set utf8 NOT NULL").
            append(") ENGINE=MyISAM DEFAULT CHARSET=utf8;").
                toString();

        try
        {
            // The DDL has no parameters. It is prepared, executed once and closed in that order.
            PreparedStatement createStmt = conn.prepareStatement(createTableCmd);
            createStmt.execute();
            createStmt.close();
        }
        catch (SQLException e)
        {
            // On an SQL error the connection is closed and conn is set to null, so setInsertCmd
            // sees no connection. A failure to close is only logged as a warning, and conn is
            // nulled either way.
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
            // Any throwable other than SQLException is logged as a warning and swallowed, and conn
            // keeps its current value.
            logger.warn(t.toString()); // ignore anything else
        }
    }


    /* (non-Javadoc)
     * @see org.dorrorix.services.logger.AsynchronousLogger#fillInInsertCmd(org.dorrorix.services.logger.AsynchronousLogger.LogInfo)
     */
    @Override
    protected void fillInInsertCmd(LogInfo entryArg)
    {
        // This guard binds only LogInfoCount entries. Any other LogInfo subtype is logged as an
        // error and leaves insertCmd untouched.
        if(!(entryArg instanceof LogInfoCount))
        {
            logger.error("Incorrect LogInfo type");
            return;
        }

        LogInfoCount entry = (LogInfoCount)entryArg;

        try
        {
            // A new random UUID is made for each call, so each row gets its own value for the
            // op_id primary key.
            UUID opid = UUID.randomUUID();
            long end = entry.getEnd();
            // Example: start 1000 and end 1250 give a duration of 250. Both values are treated as
            // milliseconds by new Date(end) and new Timestamp(end).
            long duration = end - entry.getStart();
            // The formatted date string and the datetime column both come from end, not start, so
            // a row is dated by when the request returned.
            String date = dateFormat.format(new Date(end));

            // Each value is bound to the statement and also passed to entry.addXmlColumn under the
            // same name as its table column.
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

            // The request's toString() text goes into a varchar(256) column. A null request throws
            // NullPointerException here, which reaches the Throwable handler and is only logged as
            // a warning.
            insertCmd.setString(REQUEST_COL, entry.getRequest().toString());
            entry.addXmlColumn("search_request", entry.getRequest().toString());

            insertCmd.setString(BUILDID_COL, entry.getBuildID());
            entry.addXmlColumn("build_id", entry.getBuildID());

            insertCmd.setString(ONTOLOGYID_COL, entry.getOntologyID());
            entry.addXmlColumn("ontology_id", entry.getOntologyID());
        }
        catch (SQLException sqle)
        {
            // The SQL error is logged together with the statement text and is not rethrown.
            // Parameters bound before the failing call stay bound.
            logger.error("AsynchronousLogger failed to fill in insert command: "+insertCmd.toString(), sqle);
        }
        catch(Throwable t)
        {
            logger.warn(t.toString()); // ignore anything else
        }
    }


    /* (non-Javadoc)
     * @see org.dorrorix.services.logger.AsynchronousLogger#setInsertCmd()
     */
    @Override
    protected void setInsertCmd()
    {
        // This runs only if a connection is present. After createTable has failed, conn is null
        // and insertCmd keeps whatever value it had before.
        if(conn != null)
        {
            // The column order here fixes what each *_COL constant means. There are twelve columns
            // and twelve ? placeholders, matched by position.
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
                // BUILD ID
                append("build_id, ").
                // ONTOLOGY ID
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
                append("?").
                append(" );").
                toString();
            try
            {
                // The new statement replaces insertCmd, which fillInInsertCmd binds into.
                insertCmd = conn.prepareStatement(INSERT_CMD);
            }
            catch (SQLException e)
            {
                // This uses the same recovery as createTable: close the connection, warn if
                // closing fails, then null conn.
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


    /**
     * Log a count request asynchronously.
     *
     * @param   sessionId   The session id the request came in under.
     * @param   userId      The user id of the request.
     * @param   start       Date/time when the request started.
     * @param   end         Date/time when the request ended (returned).
     * @param   request     The search request.
     */
    public void log(String sessionId, String userId, long start, long end, SearchRequest request)
    {
        // The build and ontology ids come from the inherited buildID and ontologyID fields, not
        // from the caller. The user's institution is not a parameter here.
        super.log(new LogInfoCount(sessionId, userId, start, end, request, buildID, ontologyID));
    }
}
