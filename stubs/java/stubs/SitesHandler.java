/*
 * Stand-in, not part of the product: replaces the Google Sites (classic) content feed API that GSitesUtils reads
 * through the gdata SitesService, serving one site from a folder tree given by -Dstub.sites=DIR:
 * a folder is a web page (a file cabinet when it holds a file ".filecabinet"), its name the page name and its
 * path below DIR the page path (e.g. DIR/interim-data-collection/rnav01); each other file not starting with "."
 * is an attachment of the page it lies in. Needs a ClientLoginHandler token.
 *   GET    /feeds/content/{domain}/{site}/?path=/p/q&kind=webpage   entry at that path (Atom feed)
 *   GET    /feeds/content/{domain}/{site}/?parent={id}&kind=k[,k]  children of that entry
 *   GET    /feeds/media/content/{domain}/{site}/{id}               attachment bytes
 *   DELETE /feeds/content/{domain}/{site}/{id}                     deletes the attachment's file
 * An entry id is the base64url form of its path below DIR.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class SitesHandler implements HttpHandler {

	private static final String ATOM = "application/atom+xml; charset=UTF-8";
	private static final String SITES = "http://schemas.google.com/sites/2008";

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (!ClientLoginHandler.isSignedIn(ex)) {
			ex.getResponseHeaders().set("WWW-Authenticate", "GoogleLogin realm=\"ClientLogin\", service=\"jotspot\"");
			StubServer.send(ex, 401, "text/plain", "Token invalid");
			return;
		}
		String dir = System.getProperty("stub.sites");
		String[] parts = ex.getRequestURI().getPath().substring("/feeds/".length()).split("/");
		boolean media = parts.length == 5 && "media".equals(parts[0]);
		int i = media ? 1 : 0;
		if (dir == null || parts.length < i + 3 || !"content".equals(parts[i])) {
			StubServer.send(ex, 404, "text/plain", "Not found");
			return;
		}
		File root = new File(dir).getCanonicalFile();
		String feedUrl = "http://" + ex.getRequestHeaders().getFirst("Host") + "/feeds/content/" + parts[i + 1] + "/" + parts[i + 2] + "/";
		File target = parts.length > i + 3 ? fromId(root, parts[i + 3]) : null;
		String method = ex.getRequestMethod();
		if (parts.length == i + 3 && "GET".equals(method)) {
			StubServer.send(ex, 200, ATOM, feed(root, feedUrl, StubServer.params(ex)));
		} else if (target == null || !target.exists()) {
			StubServer.send(ex, 404, "text/plain", "Not found");
		} else if (media && "GET".equals(method) && target.isFile()) {
			StubServer.send(ex, 200, contentType(target), Files.readAllBytes(target.toPath()));
		} else if (!media && "GET".equals(method)) {
			StubServer.send(ex, 200, ATOM, "<?xml version='1.0' encoding='UTF-8'?>" + entry(root, feedUrl, target, true));
		} else if (!media && "DELETE".equals(method) && target.isFile()) {
			Files.delete(target.toPath());
			StubServer.send(ex, 200, null, new byte[0]);
		} else {
			StubServer.send(ex, 405, "text/plain", "Not allowed");
		}
	}

	private String feed(File root, String feedUrl, Map<String, String> query) throws IOException {
		List<File> found;
		if (query.containsKey("path")) {
			File f = inside(root, new File(root, query.get("path")));
			found = f != null && f.exists() && !f.equals(root) ? Arrays.asList(f) : Arrays.<File>asList();
		} else {
			File parent = query.containsKey("parent") ? fromId(root, query.get("parent")) : root;
			File[] children = parent != null && parent.isDirectory() ? parent.listFiles() : new File[0];
			Arrays.sort(children);
			found = Arrays.asList(children);
		}
		String kinds = "," + query.getOrDefault("kind", "") + ",";
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed xmlns='http://www.w3.org/2005/Atom' xmlns:sites='"
				+ SITES + "'><id>" + esc(feedUrl) + "</id><updated>2010-01-01T00:00:00.000Z</updated><title>Site content</title>"
				+ "<link rel='http://schemas.google.com/g/2005#feed' type='application/atom+xml' href='" + esc(feedUrl) + "'/>");
		for (File f : found) {
			String kind = kind(f);
			if (kind != null && (kinds.equals(",,") || kinds.contains("," + kind + ","))) {
				sb.append(entry(root, feedUrl, f, false));
			}
		}
		return sb.append("</feed>").toString();
	}

	private String entry(File root, String feedUrl, File f, boolean alone) throws IOException {
		String kind = kind(f);
		String self = esc(feedUrl + id(root, f));
		StringBuilder sb = new StringBuilder("<entry");
		if (alone) {
			sb.append(" xmlns='http://www.w3.org/2005/Atom' xmlns:sites='" + SITES + "'");
		}
		// Every entry and the feed carry one fixed updated time, unlike the real content feed,
		// which reports when each entry last changed.
		sb.append("><id>" + self + "</id><updated>2010-01-01T00:00:00.000Z</updated>"
				+ "<category scheme='http://schemas.google.com/g/2005#kind' term='" + SITES + "#" + kind + "' label='" + kind + "'/>"
				+ "<title>" + esc(f.getName()) + "</title>"
				+ "<link rel='self' type='application/atom+xml' href='" + self + "'/>"
				+ "<link rel='edit' type='application/atom+xml' href='" + self + "'/>");
		if (!f.getParentFile().equals(root)) {
			sb.append("<link rel='" + SITES + "#parent' type='application/atom+xml' href='" + esc(feedUrl + id(root, f.getParentFile())) + "'/>");
		}
		if (f.isFile()) {
			sb.append("<content type='" + contentType(f) + "' src='" + esc(feedUrl.replace("/feeds/content/", "/feeds/media/content/") + id(root, f)) + "'/>");
		} else {
			sb.append("<sites:pageName>" + esc(f.getName()) + "</sites:pageName>");
		}
		return sb.append("</entry>").toString();
	}

	private static String kind(File f) {
		if (f.getName().startsWith(".")) {
			return null;
		}
		return f.isFile() ? "attachment" : new File(f, ".filecabinet").exists() ? "filecabinet" : "webpage";
	}

	private static String contentType(File f) {
		String type = URLConnection.guessContentTypeFromName(f.getName());
		return type == null ? "application/octet-stream" : type;
	}

	private static String id(File root, File f) {
		String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		return Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
	}

	private static File fromId(File root, String id) throws IOException {
		try {
			return inside(root, new File(root, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8)));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The file, canonical, or null when it lies outside the site folder. */
	private static File inside(File root, File f) throws IOException {
		File c = f.getCanonicalFile();
		return c.toPath().startsWith(root.toPath()) ? c : null;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
}
