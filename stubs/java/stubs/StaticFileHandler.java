/*
 * Stand-in, not part of the product: replaces the web servers that serve the HTML fragments (navbars, footers,
 * announcement panel) the UI configuration loads from URLs (CommonUIConfigManager through
 * CommonServicesUtil.getExternalContentResponse).
 *
 *   GET /files/NAME   the file NAME under the folder -Dstub.files.dir (default: the working directory), as text/html;
 *                     404 when there is no such file (or NAME leaves the folder)
 */
package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class StaticFileHandler implements HttpHandler {

	public void handle(HttpExchange ex) throws IOException {
		Path dir = Paths.get(System.getProperty("stub.files.dir", ".")).toAbsolutePath().normalize();
		Path file = dir.resolve(ex.getRequestURI().getPath().substring("/files/".length())).normalize();
		if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
			StubServer.send(ex, 404, "text/plain", "not found");
			return;
		}
		// Always sent as text/html, whatever the file's name.
		StubServer.send(ex, 200, "text/html; charset=UTF-8", Files.readAllBytes(file));
	}
}
