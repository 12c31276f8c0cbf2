/*
 * Records one database row per instance request in a MySQL table whose name, connection and
 * prepared statement are held by the AsynchronousLogger base class. createTable runs CREATE TABLE
 * IF NOT EXISTS for fifteen columns, and setInsertCmd prepares a fifteen-placeholder INSERT into
 * insertCmd while conn is non-null. fillInInsertCmd binds one LogInfoInstance into that statement.
 * log turns the instance URI and the EIInstance into plain strings, replacing missing class, label
 * or type values with empty strings. It then passes a LogInfoInstance, carrying the inherited
 * buildID and ontologyID, to the base class's log. If creating the table or preparing the insert
 * fails, conn is closed and set to null.
 */
package org.dorrorix.services.logger;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;

/**
 * Asynchronous logging of instance requests.
 *
 *
 */
public class AsynchronousLoggerInstance extends AsynchronousLogger
{
    private static final Log logger = LogFactory.getLog(AsynchronousLoggerInstance.class);


    /**
     * These are 1-based JDBC parameter indexes that bind by position. Each must match its column's
     * place in the INSERT column list in setInsertCmd, where the four instance columns sit between
     * duration and build_id.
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
    public static final int INSTANCEID_COL = 10;
    public static final int INSTANCECLASS_COL = 11;
    public static final int INSTANCELABEL_COL = 12;
    public static final int INSTANCETYPE_COL = 13;
    public static final int BUILDID_COL = 14;
    public static final int ONTOLOGYID_COL = 15;


    /**
     * Constructor.
     *
     * @param   tname        The name of the table to log to.
     * @param   buildVersion The value used to populate the build id field.
     * @param   ontVersion   The value used to populate the ontology id field.
     */
    public AsynchronousLoggerInstance(String tname, String buildVersion, String ontVersion)
    {
        super(tname, buildVersion, ontVersion);
    }


    /* (non-Javadoc)
     * @see org.dorrorix.services.logger.AsynchronousLogger#createTable()
     */
    @Override
    protected void createTable()
    {
        // A null table name sets conn to null without creating anything, so setInsertCmd later
        // prepares no statement.
        if(tableName == null)
        {
            logger.error("Table name was null.");
            conn = null;
            return;
        }
        // A name made only of whitespace trims to length 0 and counts as empty.
        if(tableName.trim().length() == 0)
        {
            logger.error("Table name was empty.");
            conn = null;
            return;
        }

        // The trimmed name is used. IF NOT EXISTS leaves an existing table and its columns
        // unchanged. Every column is NOT NULL, which is why log turns a missing class, label or
        // type into "" rather than null. instance_label allows 256 characters, while the other
        // text columns allow 128.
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
                // INSTANCE ID
            append("instance_id varchar(128) character set utf8 NOT NULL,").
                // INSTANCE CLASS
            append("instance_class varchar(128) character set utf8 NOT NULL,").
                // INSTANCE LABEL
            append("instance_label varchar(256) character set utf8 NOT NULL,").
                // INSTANCE TYPE
            append("instance_type varchar(128) character set utf8 NOT NULL,").
                // BUILD ID
            append("build_id varchar(128) character set utf8 NOT NULL,").
                // ONTOLOGY ID
            append("ontology_id varchar(128) character set utf8 NOT NULL").
            append(") ENGINE=MyISAM DEFAULT CHARSET=utf8;").
                toString();

        try
        {
            // The statement is prepared, executed once and closed, and it has no parameters.
            PreparedStatement createStmt = conn.prepareStatement(createTableCmd);
            createStmt.execute();
            createStmt.close();
        }
        catch (SQLException e)
        {
            // On an SQL error the connection is closed and conn is set to null so later steps see
            // no connection. A failure to close only adds a warning.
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
            // Throwables other than SQLException are logged as warnings and do not change conn.
            logger.warn(t.toString()); // ignore anything else
        }
    }


    /* (non-Javadoc)
     * @see org.dorrorix.services.logger.AsynchronousLogger#fillInInsertCmd(org.dorrorix.services.logger.AsynchronousLogger.LogInfo)
     */
    @Override
    protected void fillInInsertCmd(LogInfo entryArg)
    {
        // Only LogInfoInstance entries are bound. Any other LogInfo subtype is logged as an error
        // and nothing is set on insertCmd.
        if(!(entryArg instanceof LogInfoInstance))
        {
            logger.error("Incorrect LogInfo type");
            return;
        }

        LogInfoInstance entry = (LogInfoInstance)entryArg;

        try
        {
            // Each call draws a new random UUID, so each row has its own op_id primary key.
            UUID opid = UUID.randomUUID();
            long end = entry.getEnd();
            // Example: start 5000 and end 5400 give a duration of 400. Since end is also fed to
            // new Date and new Timestamp, these are millisecond values.
            long duration = end - entry.getStart();
            // Both the date string, in the inherited dateFormat, and the datetime column are taken
            // from end.
            String date = dateFormat.format(new Date(end));

            // Each value is bound to its positional parameter and also handed to
            // entry.addXmlColumn under the table's column name.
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

            // The four instance values arrive as strings already built by log. Class, label and
            // type may be "" but are never null at this point.
            insertCmd.setString(INSTANCEID_COL, entry.getInstanceID());
            entry.addXmlColumn("instance_id", entry.getInstanceID());

            insertCmd.setString(INSTANCECLASS_COL, entry.getInstanceClass());
            entry.addXmlColumn("instance_class", entry.getInstanceClass());

            insertCmd.setString(INSTANCELABEL_COL, entry.getInstanceLabel());
            entry.addXmlColumn("instance_label", entry.getInstanceLabel());

            insertCmd.setString(INSTANCETYPE_COL, entry.getInstanceType());
            entry.addXmlColumn("instance_type", entry.getInstanceType());

            insertCmd.setString(BUILDID_COL, entry.getBuildID());
            entry.addXmlColumn("build_id", entry.getBuildID());

            insertCmd.setString(ONTOLOGYID_COL, entry.getOntologyID());
            entry.addXmlColumn("ontology_id", entry.getOntologyID());
        }
        catch (SQLException sqle)
        {
            // The SQL error is logged with the statement text and not rethrown. Parameters bound
            // before the failing call remain set.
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
        // Nothing is prepared when conn is null, for example after a failed createTable, and
        // insertCmd then keeps its previous value.
        if(conn != null)
        {
            // There are fifteen columns and fifteen ? placeholders, matched by position to the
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
                // INSTANCE ID
                append("instance_id, ").
                // INSTANCE CLASS
                append("instance_class, ").
                // INSTANCE LABEL
                append("instance_label, ").
                // INSTANCE TYPE
                append("instance_type,").
                // BUILD ID
                append(" build_id, ").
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
                append("?, ").
                append("?, ").
                append("?, ").
                append("?").
                append(" );").
                toString();
            try
            {
                // The prepared statement is stored in insertCmd for fillInInsertCmd to bind.
                insertCmd = conn.prepareStatement(INSERT_CMD);
            }
            catch (SQLException e)
            {
                // On an SQL error the connection is closed and conn is set to null, the same as in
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


    /**
     * Log an instance request asynchronously.
     *
     * @param   sessionId      The session id the instance request came in under.
     * @param   userId         The user id of the instance request.
     * @param   start          Date/time when the instance request started.
     * @param   end            Date/time when the instance request ended (returned).
     * @param   instanceIDuri  The instance id URI of the instance requested.
     * @param   instance       The instance obtained by the request.
     */
    public void log(String sessionId, String userId, long start, long end, EIURI instanceIDuri, EIInstance instance)
    {
        // instanceIDuri and instance must be non-null. Either being null throws
        // NullPointerException here or on the next reads, before anything reaches the base log.
        String instanceID = instanceIDuri.toString();
        // A missing class, label or type becomes "", so the NOT NULL columns receive empty text.
        // Example: an instance with a label but no class or type is logged with instance_class ""
        // and instance_type "".
        String instanceClass = "";
        if(instance.getInstanceClass() != null)
        {
            instanceClass = instance.getInstanceClass().toString();
        }
        String instanceLabel = instance.getInstanceLabel();
        if(instanceLabel ==  null)
        {
            instanceLabel = "";
        }
        String instanceType = "";
        if(instance.getInstanceType() != null)
        {
            instanceType = instance.getInstanceType().toString();
        }
        // buildID and ontologyID come from the inherited fields set through the constructor, not
        // from the caller.
        super.log(new LogInfoInstance(sessionId, userId, start, end, instanceID, instanceClass, instanceLabel,
            instanceType, buildID, ontologyID));
    }
}
