/*
 * Command-line entry that signs in and mirrors the dropbox page of every configured rnav into
 * basePath/rnav/pageName. Rnavs without a dropbox page are skipped. An optional second argument of
 * exactly "delete" removes each attachment from the site after it is saved.
 */
package org.dorrorix.datatools.interim.gsites;

import com.google.gdata.util.ServiceException;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DownloadDropboxes {
	private static final Log logger = LogFactory.getLog(DownloadDropboxes.class);

	public static void main(String[] args) throws IOException, ServiceException {
		if (args.length < 1 || args[0].length() == 0) {
			logger.error("DownloadDropboxes <base output path> [mode]");
			return;
		} else if (args.length > 1) {
			download(args[0], args[1]);
		} else {
			download(args[0],null);
		}
		
		logger.debug("Done!");
	}

	private static void download(String path, String mode) throws IOException, ServiceException {
		GSitesUtils.login();
		boolean delete = false;
		if (mode != null && "delete".equals(mode)) {
			delete = true;
			if (logger.isDebugEnabled()) {
				logger.debug("Mode is set to delete");
			}
		}
		GSitesUtils.getDropboxes(path, delete);
	}	
}
