/*
 * Command-line entry that signs in and downloads the attachment tree of one named rnav into the
 * given base path. Each page of that rnav becomes a subdirectory directly under the base path. An
 * optional third argument of exactly "delete" removes each attachment from the site once it is
 * saved.
 */
package org.dorrorix.datatools.interim.gsites;

import com.google.gdata.util.ServiceException;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DownloadAttachmentsForRnav {
	private static final Log logger = LogFactory.getLog(DownloadAttachmentsForRnav.class);

	public static void main(String[] args) throws IOException, ServiceException {
		if (args.length < 2 || args[0].length() == 0 || args[1].length() == 0) {
			logger.error("DownloadAttachments <rnav> <base output path> [mode]");
			return;
		} else if (args.length > 2) {
			download(args[0], args[1], args[2]);
		} else {
			download(args[0], args[1],null);
		}
		
		logger.debug("Done!");
	}

	private static void download(String rnav, String basePath, String mode) throws IOException, ServiceException {
		GSitesUtils.login();
		boolean delete = false;
		if (mode != null && "delete".equals(mode)) {
			delete = true;
			if (logger.isDebugEnabled()) {
				logger.debug("Mode is set to delete");
			}
		}
		GSitesUtils.getAttachmentsForRnav(rnav, basePath, delete);
	}	
}
