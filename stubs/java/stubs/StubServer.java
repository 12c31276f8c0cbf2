/*
 * Stand-in, not part of the product: one small HTTP server on 127.0.0.1 that replaces, for runs and tests on this
 * machine, the outside services the suite talks to (the RDF repository, the ontology service, the central node
 * registry, Google Sites and its sign-in, NCBI Entrez). Each handler file says at its top what it replaces.
 *
 * Start: java -cp "target/classes:target/test-classes:target/lib/*" stubs.StubServer PORT [repository-data.trig]
 * Handler settings are system properties (-Dstub.xxx=...), named in each handler.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.dorrorix.model.jena.JenaEIOntModel;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.DatasetFactory;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.util.FileManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {

	private final HttpServer server;
	/** The repository's data: the default graph and named graphs, as loaded from the data file. */
	public final Dataset data;

	public StubServer(int port, String dataFile) throws IOException {
		data = dataFile == null ? DatasetFactory.create(ModelFactory.createDefaultModel())
				: DatasetFactory.create(FileManager.get().loadModel(dataFile));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		registerHandlers();
	}

	/** Each stand-in registers its paths here. */
	private void registerHandlers() {
		// the ontology both the repository and the ontology service hold (-Dstub.ontology, default the shipped one)
		OntModel ontology = JenaEIOntModel.load(System.getProperty("stub.ontology", JenaEIOntModel.ONTOLOGY_RESOURCE));
		server.createContext("/entrez/eutils/", new NCBIHandler());
		server.createContext("/repository/", new RepositoryHandler(data, ontology));
		server.createContext("/accounts/ClientLogin", new ClientLoginHandler());
		server.createContext("/feeds/", new SitesHandler());
		server.createContext("/files/", new StaticFileHandler());
		server.createContext("/model/api/ontology/", new OntologyHandler(ontology));
		server.createContext("/", new NodeRegistryHandler());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public StubServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	// ---- small helpers the handlers share

	public static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		addParams(params, ex.getRequestURI().getRawQuery());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			addParams(params, new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		} else if (type != null && type.startsWith("multipart/form-data")) {
			// text parts only, as Apache4xHttpConnectionProvider sends form fields
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
			for (String part : body.split(java.util.regex.Pattern.quote("--" + boundary))) {
				int name = part.indexOf("name=\""), start = part.indexOf("\r\n\r\n");
				if (name >= 0 && start >= 0 && part.endsWith("\r\n")) {
					params.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(start + 4, part.length() - 2));
				}
			}
		}
		return params;
	}

	private static void addParams(Map<String, String> params, String query) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	public static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			ex.getResponseHeaders().set("Content-Type", contentType);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	public static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
		send(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: StubServer PORT [repository-data-file]");
			System.exit(1);
		}
		StubServer stub = new StubServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null).start();
		System.out.println("stub server on " + stub.getBaseUrl());
	}
}
