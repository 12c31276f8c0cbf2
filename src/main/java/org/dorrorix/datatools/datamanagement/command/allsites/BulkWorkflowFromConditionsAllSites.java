/*
 * Main passes a new BulkWorkflowFromConditions and the raw arguments to
 * CommandUtils.executeForAllSites.
 */
package org.dorrorix.datatools.datamanagement.command.allsites;

import org.dorrorix.datatools.datamanagement.command.BulkWorkflowFromConditions;
import org.dorrorix.datatools.datamanagement.command.CommandUtils;

public class BulkWorkflowFromConditionsAllSites {

    /**
     * This compiles without a throws clause, so this executeForAllSites call throws no checked
     * exceptions.
     */
    public static void main(String[] args)  {
        CommandUtils.executeForAllSites(new BulkWorkflowFromConditions(), args);
   }
    
}
