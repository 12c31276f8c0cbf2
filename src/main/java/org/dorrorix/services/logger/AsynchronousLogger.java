package org.dorrorix.services.logger;

/**
 * The search logging AsynchronousLogger (connection, table, queue and daemon thread), taking the
 * entries of this package.
 */
public abstract class AsynchronousLogger extends org.dorrorix.search.logging.AsynchronousLogger
{
    public AsynchronousLogger(String tname, String buildVersion, String ontVersion)
    {
        super(tname, buildVersion, ontVersion);
    }

    protected abstract void fillInInsertCmd(LogInfo entry);

    /**
     * Hands the queued entry to the subclass; the columns it mirrored into the entry's XML go to
     * the debug log.
     */
    @Override
    protected void fillInInsertCmd(org.dorrorix.search.logging.LogInfo entry)
    {
        if(!(entry instanceof LogInfo))
        {
            logger.error("Incorrect LogInfo type");
            return;
        }
        fillInInsertCmd((LogInfo)entry);
        if(logger.isDebugEnabled())
        {
            logger.debug("<" + tableName + ">" + entry.getXml() + "</" + tableName + ">");
        }
    }
}
