/*
 * Mirrors Google Sites page attachments into local directories and uploads local spreadsheets as
 * attachments, all through one shared static client. login() must run first because it creates
 * that client. A download starts from the rnav pages under IDC_PATH, or from an rnav's dropbox
 * page. getAttachmentsAtPath then saves each attachment and recurses depth-first into child
 * webpages and file cabinets, mapping each page name to a subdirectory. Every local path built
 * from a site-supplied name goes through checkInside before use.
 */
package org.dorrorix.datatools.interim.gsites;

import com.google.gdata.client.ClientLoginAccountType;
import com.google.gdata.client.sites.ContentQuery;
import com.google.gdata.client.sites.SitesService;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.ILink;
import com.google.gdata.data.MediaContent;
import com.google.gdata.data.OutOfLineContent;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.media.MediaFileSource;
import com.google.gdata.data.media.MediaSource;
import com.google.gdata.data.sites.AttachmentEntry;
import com.google.gdata.data.sites.BaseContentEntry;
import com.google.gdata.data.sites.ContentFeed;
import com.google.gdata.data.sites.FileCabinetPageEntry;
import com.google.gdata.data.sites.WebPageEntry;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.datatools.interim.cores.OldFileUtils;

public class GSitesUtils {
	private static final Log logger = LogFactory.getLog(GSitesUtils.class);
	/**
	 * Set by login(); until then it is null and any feed call throws a NullPointerException.
	 */
	private static SitesService client;
	private static MimetypesFileTypeMap mediaTypes = new MimetypesFileTypeMap();

	static {
		// Extension mappings used when setAttachmentsForRnav picks an upload content type.
		// Extensions that are not mapped fall back to the map's default, application/octet-stream.
		mediaTypes.addMimeTypes("application/vnd.ms-excel xlsx");
		mediaTypes.addMimeTypes("application/vnd.openxmlformats docx pptx xlsx");
	}

	private static String separator;

	static {
		// Local path joiner; every join below checks for a trailing separator first, so no doubled
		// separator is produced.
		separator = System.getProperty("file.separator");
	}

	/**
	 * Returns the text after the last '/' of the self link, e.g. ".../content/site/12345" gives
	 * "12345". A link without '/' comes back whole because lastIndexOf returns -1 and the
	 * substring starts at 0.
	 */
	private static String getEntryId(BaseContentEntry<?> entry) {
		String selfLink = entry.getSelfLink().getHref();
		return selfLink.substring(selfLink.lastIndexOf("/")+1);
	}
	
	/**
	 * Same last-segment rule applied to an entry id URL; the segment is the node id used as the
	 * parent filter in getAttachmentsAtPath.
	 */
	private static String getEntryId(String selfLink) {
		return selfLink.substring(selfLink.lastIndexOf("/") + 1);
	}

	/**
	 * Resolves both paths canonically and requires target to start with base plus a separator. For
	 * example, base /out with target /out/../etc resolves to /etc and throws. The added separator
	 * also rejects a sibling such as /out2, and a target equal to base is rejected as well.
	 */
	private static void checkInside(String dir, String path) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.startsWith(prefix)) {
			throw new IOException("Path " + path + " is outside of " + dir);
		}
	}
	
	/**
	 * Replaces the shared client on each call. An authentication failure is only printed, so later
	 * calls go on with a client that lacks these credentials.
	 */
	public static void login() {
		client = new SitesService(GSitesConstants.THIS_APP, GSitesConstants.LOGIN_PROTOCOL, GSitesConstants.LOGIN_DOMAIN);
		try {
			client.setUserCredentials(GSitesConstants.USER, GSitesConstants.PASSWORD, ClientLoginAccountType.HOSTED);
		} catch (AuthenticationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs getAttachmentsForRnav for each rnav in order; an exception from one rnav ends the loop.
	 */
	public static void getAttachments(String basePath, boolean delete) throws IOException, ServiceException {
		for (String rnav : GSitesConstants.RNAVS) {
			getAttachmentsForRnav(rnav, basePath, delete);
		}
	}


	/**
	 * Uploads each rnav's local subtree in order, stopping at the first exception.
	 */
	public static void setAttachments(String basePath) throws IOException, ServiceException {
		for (String rnav : GSitesConstants.RNAVS) {
			setAttachmentsForRnav(rnav, basePath);
		}
	}


	/**
	 * Rnavs without a dropbox page return immediately inside getDropboxForRnav, so they produce no
	 * output.
	 */
	public static void getDropboxes(String basePath, boolean delete) throws IOException, ServiceException {
		for (String rnav : GSitesConstants.RNAVS) {
			getDropboxForRnav(rnav, basePath, delete);

		}
	}

	/**
	 * Lists the webpages at IDC_PATH/rnav and mirrors each one into basePath/pageName, with no
	 * rnav subdirectory. Pages of different rnavs that share a name therefore share a local
	 * directory.
	 */
	public static void getAttachmentsForRnav(String rnav, String basePath, boolean delete) throws IOException, ServiceException {
		URL url = new URL(GSitesConstants.SITEURL);

		ContentQuery query = new ContentQuery(url);
		query.setPath(GSitesConstants.IDC_PATH + rnav);
		query.setKind("webpage");
		ContentFeed contentFeed = client.getFeed(query, ContentFeed.class);

		for (BaseContentEntry<?> p : contentFeed.getEntries()) {
			String ID = p.getId();

			if (logger.isDebugEnabled()) {
				logger.debug("Inspecting page: " + p.getTitle().getPlainText());
				logger.debug("Page has ID: " + ID);
			}
			WebPageEntry page = new WebPageEntry(p);
			String relPath = page.getPageName().getValue();
			String pagePath;
			if (!basePath.endsWith(separator)) {
				pagePath = basePath + separator + relPath;
			} else {
				pagePath = basePath + relPath;
			}
			// Page names come from the site, so a name like ".." is rejected here before anything
			// is created or written.
			checkInside(basePath, pagePath);
			getAttachmentsAtPath(getEntryId(ID), pagePath, delete);
		}
	}

	/**
	 * Walks basePath/rnav recursively for .xlsx and .xls files and uploads each one to the site
	 * path that matches its parent directory. For example, /data/rnav01/site-a/x.xlsx gives the
	 * fragment "rnav01/site-a" and the query path /interim-data-collection/rnav01/site-a.
	 */
	public static void setAttachmentsForRnav(String rnav, String basePath) throws IOException, ServiceException {
		URL url = new URL(GSitesConstants.SITEURL);
		String rnavPath = basePath + separator + rnav;
		File rnavDir = new File(rnavPath);
		OldFileUtils.validateDirectory(rnavDir, false);
		String[] extensions = { "xlsx", "xls" };
		Collection<File> files = FileUtils.listFiles(rnavDir, extensions, true);
		for (File file : files) {
			if (logger.isDebugEnabled()) {
				logger.debug("Processing file: " + file.getAbsolutePath());
			}
			String parentPath = file.getParent();
			// Strip path upto rnav
			int index = parentPath.indexOf(rnav);

			// The rnav text must occur after at least one character of the parent path. A file
			// whose parent lacks it aborts the whole run with an IOException.
			if (index > 0) {
				String urlFragment = parentPath.substring(index);
				String parentUrl = GSitesConstants.IDC_PATH + urlFragment;

				ContentQuery query = new ContentQuery(url);
				query.setPath(parentUrl);
				ContentFeed contentFeed = client.getFeed(query, ContentFeed.class);
				// Every entry returned for the path gets its own upload of the file, so a path
				// matching several entries uploads the file several times.
				for (BaseContentEntry<?> p : contentFeed.getEntries()) {
					String ID = p.getId();
					BaseContentEntry<?> pageEntry = p;
					if (logger.isDebugEnabled()) {
						logger.debug("Inspecting page: " + p.getTitle().getPlainText());
						logger.debug("Page has ID: " + ID);
					}
					AttachmentEntry newAttachment = new AttachmentEntry();
					newAttachment.setMediaSource(new MediaFileSource(file, mediaTypes.getContentType(file)));
					String fileName = file.getName();
					newAttachment.setTitle(new PlainTextConstruct(fileName));
					// The parent link attaches the new entry to the matched page; the insert
					// itself is posted to the site feed URL.
					newAttachment.addLink("http://schemas.google.com/sites/2008#parent", ILink.Type.ATOM, pageEntry.getSelfLink().getHref());
					client.insert(url, newAttachment);
					if (logger.isDebugEnabled()) {
						logger.debug("Attachment uploaded");
					}
				}
			} else {
				throw new IOException("rnav subdirectory not found in path");
			}
		}

	}


	/**
	 * Mirrors the first webpage at IDC_PATH/rnav/dropbox into basePath/rnav/pageName, then
	 * recurses through its attachments and subpages.
	 */
	public static void getDropboxForRnav(String rnav, String basePath, boolean delete) throws IOException, ServiceException {

		BaseContentEntry<?> p = getBaseContentEntry(rnav + "/" + GSitesConstants.DROPBOX);

		if (p == null) {
			// No dropbox for this rnav
			return;
		}

		
		String rnavPath = basePath + separator + rnav;
		OldFileUtils.validateDirectory(rnavPath,true);

		WebPageEntry page = new WebPageEntry(p);
		String relPath = rnav + separator + page.getPageName().getValue();
		String ID = p.getId();
		String pagePath;
		if (!basePath.endsWith(separator)) {
			pagePath = basePath + separator + relPath;
		} else {
			pagePath = basePath + relPath;
		}
		// The check is made against the rnav directory, so a site-supplied page name cannot climb
		// out of basePath/rnav.
		checkInside(rnavPath, pagePath);
		getAttachmentsAtPath(getEntryId(ID), pagePath, delete);
	}

	/**
	 * Returns the first webpage at the fragment's path, or null when the feed is empty.
	 */
	private static BaseContentEntry<?> getBaseContentEntry(String urlFragment) throws IOException, ServiceException {
		URL url = new URL(GSitesConstants.SITEURL);

		ContentQuery query = new ContentQuery(url);
		query.setPath(GSitesConstants.IDC_PATH + urlFragment);
		query.setKind("webpage");
		ContentFeed contentFeed = client.getFeed(query, ContentFeed.class);
		// Only the first matching page is used
		Iterator<?> iterator = contentFeed.getEntries().iterator(); 
		if (iterator.hasNext()) {
			BaseContentEntry<?> p = (BaseContentEntry<?>) iterator.next();
			String ID = p.getId();
			if (logger.isDebugEnabled()) {
				logger.debug("Inspecting page: " + p.getTitle().getPlainText());
				logger.debug("Page has ID: " + ID);
			}
			return p;
		} else {
			return null;
		}		
	}

	/**
	 * Depth-first mirror of one node: it saves the node's attachments into relPath, then recurses
	 * into each child webpage and file cabinet. The same query is reused with only its kind
	 * changed, so all three feeds stay filtered to the parent node.
	 */
	private static void getAttachmentsAtPath(String node, String relPath, boolean delete) throws IOException, ServiceException {
		OldFileUtils.validateDirectory(relPath,true);
		URL url = new URL(GSitesConstants.SITEURL);
		ContentQuery query = new ContentQuery(url);
		// Query for attachments
		query.setParent(node);
		query.setKind("attachment");
		ContentFeed atContentFeed = client.getFeed(query, ContentFeed.class);
		for (BaseContentEntry<?> att : atContentFeed.getEntries()) {
			// The cast requires out-of-line content; any other content type throws a
			// ClassCastException and stops the walk.
			String uri = ((OutOfLineContent) att.getContent()).getUri();

			String fileName = att.getTitle().getPlainText();
			if (logger.isDebugEnabled()) {
				logger.debug("Downloading file: " + fileName);
				logger.debug("At URL: " + uri);
			}

			// The download finishes before the delete, so a failure while saving leaves the site
			// copy in place.
			downloadAttachment(uri, relPath, att.getTitle().getPlainText());
			if (delete) {
				if (logger.isDebugEnabled()) {
					logger.debug("Deleting attachment");
				}
				att.delete();
			}
		}

		// Query for webpages
		query.setKind("webpage");
		ContentFeed wpContentFeed = client.getFeed(query, ContentFeed.class);
		for (BaseContentEntry<?> wp : wpContentFeed.getEntries()) {
			WebPageEntry w = new WebPageEntry(wp);
			String ID  = getEntryId(wp.getId());
			String name = w.getPageName().getValue();
			if (logger.isDebugEnabled()) {
				logger.debug("Inspecting subpage " + name);
				logger.debug("Subpage ID: " + ID);
			}
			String subPath;
			if (!relPath.endsWith(separator)) {
				subPath = relPath + separator + name;
			} else {
				subPath = relPath + name;
			}
			// A child name such as ".." is rejected before the recursion creates or writes
			// anything.
			checkInside(relPath, subPath);
			getAttachmentsAtPath(ID, subPath, delete);
		}

		// Query for Filecabinet
		query.setKind("filecabinet");
		ContentFeed fcContentFeed = client.getFeed(query, ContentFeed.class);
		for (BaseContentEntry<?> fc : fcContentFeed.getEntries()) {
			FileCabinetPageEntry f = new FileCabinetPageEntry(fc);
			String ID  = getEntryId(fc.getId());
			String name = f.getPageName().getValue();

			if (logger.isDebugEnabled()) {
				logger.debug("Inspecting subpage " + name);
				logger.debug("Subpage ID: " + ID);
			}
			String subPath;
			if (!relPath.endsWith(separator)) {
				subPath = relPath + separator + name;
			} else {
				subPath = relPath + name;
			}
			checkInside(relPath, subPath);
			getAttachmentsAtPath(ID, subPath, delete);
		}

	}

	/**
	 * Writes the media at uri to dir/fileName and overwrites any existing file of that name. Two
	 * attachments with the same title in one directory leave only the one processed last.
	 */
	private static void downloadAttachment(String uri, String dir, String fileName) throws IOException, ServiceException {
		OldFileUtils.validateDirectory(dir,true);
		InputStream inStream = null;
		FileOutputStream outStream = null;
		String fullFilePath;
		if (!dir.endsWith(separator)) {
			fullFilePath = dir + separator + fileName;
		} else {
			fullFilePath = dir + fileName;
		}
		checkInside(dir, fullFilePath);
		MediaContent mc = new MediaContent();
		mc.setUri(uri);
		MediaSource ms = client.getMedia(mc);
		int value;

		try {
			inStream = ms.getInputStream();
			outStream = new FileOutputStream(fullFilePath);
			// Copies the stream one byte per read call until read returns -1 at end of stream.
			while ((value = inStream.read()) != -1) {
				outStream.write(value);
			}
		} finally {
			// Both streams close even when the copy fails, but a partly written file stays on
			// disk.
			if (inStream != null) {
				inStream.close();
			}
			if (outStream != null) {
				outStream.flush();
				outStream.close();
			}
		}
	}
}
