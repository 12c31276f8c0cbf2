/*
 * Runs the four download programs through their mains against a StubServer that serves a folder
 * tree as the site and answers sign-in. One stub is started for the whole class and reached
 * through JVM-wide system properties. Before each test a fresh tree of two rnavs is written into a
 * temporary folder and the stub.sites property points at it. Each test then compares, through
 * files(), what lands in the output folder and what is left on the site.
 */
package org.dorrorix.datatools.interim.gsites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gdata.util.ServiceException;

import stubs.StubServer;

/** The four download programs through their mains against the Sites and sign-in stand-in. */
public class GSitesDownloadTest {

	private static StubServer stub;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File site;
	private File out;

	@BeforeClass
	public static void startStub() throws IOException {
		stub = new StubServer(0, null).start();
		// The site URL and the sign-in host and port are both taken from the running stub, with
		// sign-in over plain http.
		System.setProperty("gsites.siteurl", stub.getBaseUrl() + "/feeds/content/domain.example/workspace/");
		System.setProperty("gsites.login.protocol", "http");
		System.setProperty("gsites.login.domain", "127.0.0.1:" + stub.getPort());
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
		// The password property is cleared so it does not outlast this class.
		System.clearProperty("stub.sites.password");
	}

	/** Two rnavs: two attachments on the page, one on a child page, one in the dropbox; rnav02 also has a file cabinet. */
	@Before
	public void makeSite() throws IOException {
		site = tmp.newFolder("site");
		out = new File(tmp.getRoot(), "out");
		System.setProperty("stub.sites", site.getPath());
		// JUnit fixes no test order, so a password left by failedSignInStopsTheDownload is cleared
		// before every test.
		System.clearProperty("stub.sites.password");
		// Four visible files per rnav plus the cabinet's e.pdf make nine; the .filecabinet marker
		// starts with a dot and is skipped by files(), which is why the counts below are nine.
		for (String rnav : new String[] { "rnav01", "rnav02" }) {
			write(rnav + "/a.xlsx", rnav + " a");
			write(rnav + "/b.xls", rnav + " b");
			write(rnav + "/protocols/c.xlsx", rnav + " c");
			write(rnav + "/dropbox/d.xlsx", rnav + " d");
		}
		write("rnav02/cabinet/.filecabinet", "");
		write("rnav02/cabinet/e.pdf", "e");
	}

	private void write(String path, String text) throws IOException {
		// Paths are relative to interim-data-collection; FileUtils creates the missing parent
		// folders.
		FileUtils.writeStringToFile(new File(site, "interim-data-collection/" + path), text, "UTF-8");
	}

	/**
	 * Returns the sorted relative paths of all files under dir, leaving out names that start with
	 * a dot. It returns an empty list if dir does not exist, so tests that expect no download need
	 * not create the output folder.
	 */
	private static List<String> files(File dir) {
		List<String> names = new ArrayList<String>();
		if (dir.exists()) {
			for (File f : FileUtils.listFiles(dir, null, true)) {
				if (!f.getName().startsWith(".")) {
					names.add(dir.toPath().relativize(f.toPath()).toString());
				}
			}
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void downloadAttachmentsMirrorsNestedPagesOfEveryRnav() throws Exception {
		DownloadAttachments.main(new String[] { out.getPath() });
		File idc = new File(site, "interim-data-collection");
		// The output must mirror the site tree exactly, nested protocols pages included.
		assertEquals(files(idc), files(out));
		assertEquals(9, files(out).size());
		assertEquals("rnav02 c", FileUtils.readFileToString(new File(out, "rnav02/protocols/c.xlsx"), "UTF-8"));
	}

	@Test
	public void deleteModeRemovesDownloadedAttachmentsFromTheSite() throws Exception {
		DownloadAttachmentsForRnav.main(new String[] { "rnav02", out.getPath(), "delete" });
		// Five files: the four rnav02 attachments plus e.pdf. The site's rnav02 tree is then empty
		// of visible files, while rnav01 keeps its four.
		assertEquals(5, files(out).size());
		assertTrue(files(new File(site, "interim-data-collection/rnav02")).isEmpty());
		assertEquals(4, files(new File(site, "interim-data-collection/rnav01")).size());
	}

	@Test
	public void downloadDropboxesTakesOnlyTheDropboxPages() throws Exception {
		DownloadDropboxes.main(new String[] { out.getPath() });
		assertEquals(List.of("rnav01/dropbox/d.xlsx", "rnav02/dropbox/d.xlsx"), files(out));
	}

	@Test
	public void downloadDropboxForRnavWithOtherModeKeepsTheSite() throws Exception {
		DownloadDropboxForRnav.main(new String[] { "rnav01", out.getPath(), "keep" });
		// A rnav the site lacks adds nothing and raises no error; the third argument keep, not
		// delete, leaves all nine site files.
		DownloadDropboxForRnav.main(new String[] { "rnav07", out.getPath() });
		assertEquals(List.of("rnav01/dropbox/d.xlsx"), files(out));
		assertEquals(9, files(site).size());
	}

	@Test
	public void pageFolderOutsideTheBaseIsRefused() throws Exception {
		File elsewhere = tmp.newFolder("elsewhere");
		out.mkdirs();
		// out/rnav01 is a symbolic link to a folder outside out, so the page folder resolves
		// elsewhere; the download must stop with an IOException and write nothing there. This test
		// needs a file system that allows symbolic links.
		Files.createSymbolicLink(new File(out, "rnav01").toPath(), elsewhere.toPath());
		try {
			DownloadAttachmentsForRnav.main(new String[] { "rnav01", out.getPath() });
			fail("page folder outside the base accepted");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("is outside of"));
		}
		assertTrue(files(elsewhere).isEmpty());
	}

	@Test
	public void failedSignInStopsTheDownload() throws Exception {
		// Setting stub.sites.password to another value makes sign-in fail with a ServiceException
		// before any file is written.
		System.setProperty("stub.sites.password", "other");
		try {
			DownloadAttachmentsForRnav.main(new String[] { "rnav01", out.getPath() });
			fail("download without sign-in");
		} catch (ServiceException e) {
			assertTrue(files(out).isEmpty());
		}
	}
}
