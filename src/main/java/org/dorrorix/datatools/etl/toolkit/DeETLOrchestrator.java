package org.dorrorix.datatools.etl.toolkit;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.model.EIURI;

/**
 * Implements methods for removing the resources loaded from a file.
 */
public class DeETLOrchestrator {
	private static final Log logger = LogFactory.getLog(DeETLOrchestrator.class);

	private final RepoService targetRepoService;
	private final String fileName;

	public DeETLOrchestrator(final RepoService targetRepoService, final String fileName) {
		this.targetRepoService = targetRepoService;
		this.fileName = fileName;
	}

	public void doDeETL() {
		// get all resources with the same file name
		String[] instanceURIAry = targetRepoService.getResourcesOfFile(fileName);
		
		// Counts only resources whose claim and delete both succeeded. A failure on one URI is
		// logged and skipped, so the rest are still processed.
		int i = 0;
		for (String instaceURI : instanceURIAry) {
			// Each URI is claimed before it is deleted. An exception from either step skips the
			// URI without incrementing i.
			try {
				// claim the resource before deleting it
				targetRepoService.getWorkflowProvider().claim(targetRepoService.getSessionId(), 
						Arrays.asList(new EIURI[] { EIURI.create(instaceURI) }));
				logger.info("deleting " + instaceURI);
				targetRepoService.getCrudProvider().deleteInstance(targetRepoService.getSessionId(),
						EIURI.create(instaceURI));
				i++;
				// clean up memory every 50 records
				if (i % 50 == 0) {
					System.gc();
				}
			} catch (Exception e) {
				logger.error("Error deleting resource " + instaceURI);
            }
        }
		
		// i is zero both when the file had no resources and when every deletion threw.
		if (i == 0) {
			logger.info("No resources with this file annotation to delete");
        }
    }
}
