/*
 * Tests that ModelUIConfigManager reads a properties file into the ModelUIConfig singleton and
 * loads each configured HTML fragment, whether it is named by an HTTP URL, a file path or a
 * classpath resource. A fragment that is missing or not configured reads as an empty string. Each
 * test calls resetUIConfig before initializing, so no earlier test's configuration survives into
 * getInstance.
 */
package org.dorrorix.services.uiconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.dorrorix.utilities.EIAppsPropertyKeys;
import org.junit.Test;

import stubs.StubServer;

public class ModelUIConfigManagerTest {

    /** Settings from a file; fragments from a URL, from a file, and one missing (""). */
    @Test
    public void loadsSettingsAndExternalFragments() throws Exception {
        File dir = Files.createTempDirectory("uiconfig").toFile();
        // Two fragments are written: one is fetched over HTTP from the stub server, the other is
        // read as a file.
        Files.write(new File(dir, "nav.html").toPath(), "<nav>served</nav>".getBytes("UTF-8"));
        Files.write(new File(dir, "foot.html").toPath(), "<footer>file</footer>".getBytes("UTF-8"));
        // The stub server serves the nav fragment from this folder at /files/nav.html; the
        // property is cleared in the finally block.
        System.setProperty("stub.files.dir", dir.getPath());
        StubServer stub = new StubServer(0, null).start();
        try {
            // The sweet navbar points at a file that does not exist, and the sweet footer is left
            // unset.
            File settings = new File(dir, "apps.properties");
            Files.write(settings.toPath(), ("dorrorix.ui.central.search.link=http://central.example.org/central\n"
                    + "dorrorix.search.requires.login=true\n"
                    + "dorrorix.email.term.request=terms@example.org\n"
                    + "dorrorix.ui.central.navbar.url=" + stub.getBaseUrl() + "/files/nav.html\n"
                    + "dorrorix.ui.central.footernav.url=" + new File(dir, "foot.html") + "\n"
                    + "dorrorix.ui.sweet.navbar.url=" + new File(dir, "missing.html") + "\n")
                    .getBytes("UTF-8"));

            ModelUIConfigManager.resetUIConfig();
            ModelUIConfigManager.initializeModelUI(settings.getPath(), getClass().getClassLoader());
            ModelUIConfig config = ModelUIConfig.getInstance();

            assertEquals("http://central.example.org/central", config.getCentralSearchUrl());
            assertTrue(config.requiresLogin());
            // The analytics ID is not set, so it reads as an empty string.
            assertEquals("", config.getAnalyticsId());
            assertEquals("terms@example.org", config.getTermRequestEmail());
            assertEquals("<nav>served</nav>", config.getExternalContent(EIAppsPropertyKeys.UI_CENTRAL_NAVBAR_URL));
            assertEquals("<footer>file</footer>",
                    config.getExternalContent(EIAppsPropertyKeys.UI_CENTRAL_FOOTERNAV_URL));
            // A missing file reads as an empty string, with no exception.
            assertEquals("", config.getExternalContent(EIAppsPropertyKeys.UI_SWEET_NAVBAR_URL));
            // An unset fragment key also reads as an empty string.
            assertEquals("", config.getExternalContent(EIAppsPropertyKeys.UI_SWEET_FOOTERNAV_URL));
        } finally {
            // Stopped in finally so the server does not outlive a failed assertion.
            stub.stop();
            System.clearProperty("stub.files.dir");
        }
    }

    /** A fragment named as a classpath resource, in a folder whose path holds a space. */
    @Test
    public void readsAFragmentFromAClasspathResource() throws Exception {
        // The space in the folder name checks that the classpath lookup works when the path
        // contains a space.
        File dir = Files.createTempDirectory("ui config").toFile();
        Files.write(new File(dir, "news.html").toPath(), "<p>news</p>".getBytes("UTF-8"));
        File settings = new File(dir, "apps.properties");
        Files.write(settings.toPath(), "dorrorix.ui.search.announcement.panel.url=news.html\n".getBytes("UTF-8"));

        ModelUIConfigManager.resetUIConfig();
        // The class loader's only root is the folder, so the relative value "news.html" can be
        // found only as a classpath resource.
        ModelUIConfigManager.initializeModelUI(settings.getPath(), new URLClassLoader(new URL[] {dir.toURI().toURL()}));
        assertEquals("<p>news</p>",
                ModelUIConfig.getInstance().getExternalContent(EIAppsPropertyKeys.UI_SEARCH_ANNOUNCEMENT_PANEL_URL));
    }
}
