/*
 * Fixed settings for the Sites client: the application name and account used at sign-in, the
 * content feed URL, and the sign-in host. The feed URL and host can be overridden by system
 * properties. It also holds the path segments that GSitesUtils joins to reach each rnav page and
 * its dropbox.
 */
package org.dorrorix.datatools.interim.gsites;

public class GSitesConstants {
	// App Info
	public static final String THIS_APP = "domain.example-Downloader-v1";
	
	// Site & User
	public static final String DOMAIN = "domain.example";
	public static final String SITE = "workspace";
	public static final String USER = "daemon@domain.example";
	public static final String PASSWORD = "PASSWORD_PLACEHOLDER";
	
	// URLs
	// -Dgsites.siteurl=... and -Dgsites.login.protocol / -Dgsites.login.domain point the content feed and the sign-in elsewhere
	public static final String SITEURL = System.getProperty("gsites.siteurl", " https://sites.google.com/feeds/content/" + GSitesConstants.DOMAIN + "/" + GSitesConstants.SITE + "/");
	public static final String LOGIN_PROTOCOL = System.getProperty("gsites.login.protocol", "https");
	public static final String LOGIN_DOMAIN = System.getProperty("gsites.login.domain", "www.google.com");
	/**
	 * The leading and trailing slashes let IDC_PATH + "rnav01" form a full site path such as
	 * "/interim-data-collection/rnav01".
	 */
	public static final String IDC_PATH = "/interim-data-collection/";

	/**
	 * Joined as rnav + "/" + DROPBOX to locate an rnav's dropbox page.
	 */
	public static final String DROPBOX = "dropbox";
	
	/**
	 * The all-rnav methods in GSitesUtils visit these names in this order, so an exception on one
	 * rnav stops the ones after it.
	 */
	public static final String[] RNAVS = { "rnav01", "rnav02", "rnav03", "rnav04", "rnav05", "rnav06", "rnav07", "rnav08", "rnav09", "rnav10", "rnav11" };
}
