/*
 * Runs the datatools web app in Jetty against a stub repository loaded from a temporary copy of
 * the stub data, with two instrument records added that carry a model-number value. It drives
 * DataManagmentService by posting hand-built GWT-RPC bodies. It drives the repository tools both
 * over GWT-RPC and by calling the servlet object that Jetty created. The setup writes three things
 * before Jetty starts: a classpath property file that points the app at the stub, a system
 * property that names that file, and a serialization policy file under the module base. The static
 * fields set in start() are shared by every test and by the helpers post(), managment() and
 * repositoryTools().
 */
package org.dorrorix.datatools.server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorrorix.datatools.User;
import org.dorrorix.datatools.client.rpc.DataManagmentService;
import org.dorrorix.datatools.client.rpc.RepositoryToolsModelService;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.gwt.rpc.LoggedException;
import org.dorrorix.security.Session;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.SerializationPolicyLoader;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;
import com.hp.hpl.jena.rdf.model.Model;

import stubs.StubServer;

/**
 * The datatools web app (src/main/webapp) in Jetty, as web.xml builds it, against the
 * stub repository. DataManagmentService is called with GWT-RPC posts as the client proxy sends
 * them (with a serialization policy standing for the GWT compile's); RepositoryToolsModelServlet
 * by login over GWT-RPC and through the servlet instance the container initialised.
 */
public class DatatoolsWebAppTest {

	/**
	 * Shared OBO namespace; MODEL_NUMBER is the property that the added records use for their
	 * model-number values.
	 */
	private static final String OBO = "http://purl.obolibrary.org/obo/";
	private static final EIURI MODEL_NUMBER = EIURI.create(OBO + "ERO_0000050");
	/**
	 * Sent as X-GWT-Permutation and as the strong name in each request, so the server looks for
	 * the policy file TESTPOLICY.gwt.rpc under the module base.
	 */
	private static final String STRONG_NAME = "TESTPOLICY";
	/**
	 * One "class, serializable" pair per line, in the .gwt.rpc format that
	 * SerializationPolicyLoader reads.
	 */
	private static final String POLICY = "java.lang.String, true\njava.lang.Boolean, true\njava.lang.Integer, true\n"
			+ "java.util.ArrayList, true\njava.lang.Exception, false\njava.lang.Throwable, false\n"
			+ "org.dorrorix.model.EIURI, true\norg.dorrorix.model.EIEntity, true\norg.dorrorix.model.EIInstanceMinimal, true\n"
			+ "org.dorrorix.security.Session, true\norg.dorrorix.datatools.User, true\n"
			+ "org.dorrorix.model.gwt.rpc.LoggedException, true\n"
			+ "org.dorrorix.datatools.client.status.ClientSideRepositoryException, true\n";

	/**
	 * The static fields are set once in start() and read by every test and helper.
	 */
	private static StubServer stub;
	private static Server jetty;
	private static WebAppContext webapp;
	private static String base;
	private static SerializationPolicy policy;

	@BeforeClass
	public static void start() throws Exception {
		// The stub reads its data from this temporary copy, so the committed
		// stubs/data/repository.ttl is never changed by the writes that the tests make.
		File dir = Files.createTempDirectory("datatools-web").toFile();
		File data = new File(dir, "repository.ttl");
		// Two microscopes are appended: scope-1 with model number "lsm 880" (lower case) and
		// scope-2 with "SP8 X". The case of these values matters for the replace and delete
		// assertions below.
		Files.write(data.toPath(), (new String(Files.readAllBytes(new File("stubs/data/repository.ttl").toPath()),
				StandardCharsets.UTF_8) + "\n<http://127.0.0.1/i/scope-1> a <" + OBO + "ERO_9000002> ;"
				+ " rdfs:label \"Zeiss LSM 880\" ; <" + MODEL_NUMBER + "> \"lsm 880\" .\n"
				+ "<http://127.0.0.1/i/scope-2> a <" + OBO + "ERO_9000002> ;"
				+ " rdfs:label \"Leica SP8\" ; <" + MODEL_NUMBER + "> \"SP8 X\" .\n").getBytes(StandardCharsets.UTF_8));
		// The stub is given port 0. Its real address is always read back through getBaseUrl().
		stub = new StubServer(0, data.getPath()).start();

		// datatools.prop is a classpath resource: this one, beside the test classes, points at the stub
		File classes = new File(DatatoolsWebAppTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Files.write(new File(classes, "datatools-webapp-test.prop").toPath(), ("datatools.network.url="
				+ stub.getBaseUrl() + "/repository\ndatatools.repository.namespace=http://127.0.0.1/i/\n")
				.getBytes(StandardCharsets.UTF_8));
		// Set before jetty.start(), so the value is already present when the webapp initialises.
		System.setProperty("datatools.config.file", "datatools-webapp-test.prop");

		// Placed under dir/datatools/, so the resource collection serves it at base +
		// "TESTPOLICY.gwt.rpc". That is the module base plus strong name where GWT's
		// RemoteServiceServlet looks for a policy.
		File policyFile = new File(dir, "datatools/" + STRONG_NAME + ".gwt.rpc");
		policyFile.getParentFile().mkdirs();
		Files.write(policyFile.toPath(), POLICY.getBytes(StandardCharsets.UTF_8));
		try (FileInputStream in = new FileInputStream(policyFile)) {
			// The same policy is also loaded here, because post() needs it to compute the type
			// signatures of non-string arguments.
			policy = SerializationPolicyLoader.loadFromStream(in, null);
		}

		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		webapp = new WebAppContext();
		webapp.setContextPath("/");
		// The temporary dir is overlaid on src/main/webapp, so the policy file is served beside
		// the real web resources.
		webapp.setBaseResource(new ResourceCollection(new String[] { "src/main/webapp", dir.getPath() }));
		// The webapp uses the test classpath's classes first, so the servlet's class is the one
		// the test sees. Without this, the cast in repositoryTools() could fail with a
		// ClassCastException.
		webapp.setParentLoaderPriority(true);
		// A servlet that fails at startup makes jetty.start() throw, so start() fails at once
		// instead of every test failing later.
		webapp.setThrowUnavailableOnStartupException(true);
		jetty.setHandler(webapp);
		jetty.start();
		// The local port is only known after start. The trailing /datatools/ is the module base,
		// and each service path is appended to it.
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/datatools/";
	}

	@AfterClass
	public static void stop() throws Exception {
		// Jetty is stopped before the stub, while the stub is still there for the app to reach.
		jetty.stop();
		stub.stop();
	}

	/** Switch to the stub, find by value and by regex, replace an object, delete a triple. */
	@Test
	public void dataManagmentFixesTriplesOfTheRepositorySwitchedTo() throws Exception {
		// The CookieManager keeps the HTTP session cookie. This carries the repository session
		// opened by switchServer over to the calls that follow on the same client.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		String session = managment(client, "switchServer", stub.getBaseUrl() + "/repository", "alice", "alice-pw");
		assertTrue(session, session.startsWith("//OK") && session.contains("http://127.0.0.1/i/user-alice"));

		// The value "LSM" picks scope-1 alone. The regex "^SP\d" then picks scope-2 alone.
		String found = managment(client, "getResourcesToRepair", null, MODEL_NUMBER, "LSM", false);
		assertTrue(found, found.contains("Zeiss LSM 880") && !found.contains("Leica"));
		found = managment(client, "getResourcesToRepairByRegex", null, MODEL_NUMBER, "^SP\\d");
		assertTrue(found, found.contains("Leica SP8") && !found.contains("Zeiss"));

		// Changes scope-1's "lsm 880" into "LSM 880"; count() reads the number replaced.
		assertEquals(1, count(managment(client, "replaceObject", null, MODEL_NUMBER, "lsm 880", "LSM 880", false)));
		// The stored value is "SP8 X", so the lower-case "sp8 x" matches nothing and gives 0. The
		// exact spelling on the next call gives 1.
		assertEquals(0, count(managment(client, "deleteTriple", EIURI.create("http://127.0.0.1/i/scope-2"), MODEL_NUMBER,
				"sp8 x", true)));
		assertEquals(1, count(managment(client, "deleteTriple", EIURI.create("http://127.0.0.1/i/scope-2"), MODEL_NUMBER,
				"SP8 X", true)));

		// The result is checked in the stub's own dataset, not through the service.
		Model model = stub.data.getDefaultModel();
		assertEquals("LSM 880", model.getResource("http://127.0.0.1/i/scope-1")
				.getProperty(model.createProperty(MODEL_NUMBER.toString())).getString());
		assertFalse(model.getResource("http://127.0.0.1/i/scope-2").hasProperty(model.createProperty(MODEL_NUMBER.toString())));
	}

	/** Data management without a switchServer, after a refused one, and once the repository session has ended. */
	@Test
	public void dataManagmentNeedsALiveRepositorySession() throws Exception {
		// A fresh client has no cookie, so no switchServer has happened for this session.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		String refused = managment(client, "getResourcesToRepair", null, MODEL_NUMBER, "LSM", false);
		assertTrue(refused, refused.startsWith("//EX") && refused.contains("ClientSideRepositoryException")
				&& refused.contains("No session information was found."));
		// A wrong password is expected to come back as status 500, which post() maps to null.
		assertNull(managment(client, "switchServer", stub.getBaseUrl() + "/repository", "alice", "wrong"));

		String switched = managment(client, "switchServer", stub.getBaseUrl() + "/repository", "bob", "bob-pw");
		// Matches 8 hex digits followed by 27 hex digits or dashes, which is 36 characters, the
		// session id's layout as found in the reply.
		Matcher id = Pattern.compile("[0-9a-f]{8}-[0-9a-f-]{27}").matcher(switched);
		assertTrue(switched, id.find());
		// Ends bob's repository session directly through the servlet, using the id found above.
		// The cookie session of this client still refers to it.
		repositoryTools().logout(new Session(id.group(), null, "bob", "http://127.0.0.1/i/user-bob"));
		refused = managment(client, "deleteTriple", null, MODEL_NUMBER, "LSM 880", false);
		assertTrue(refused, refused.startsWith("//EX") && refused.contains("ClientSideRepositoryException"));
		// JUnit 4 does not fix the order of tests, so scope-1 may already hold "LSM 880" from the
		// other test. The assertion only checks that the refused deleteTriple removed neither
		// value.
		assertTrue(stub.data.getDefaultModel().contains(null, null, "lsm 880") || stub.data.getDefaultModel()
				.contains(null, null, "LSM 880"));
	}

	/** Log in over GWT-RPC, then create, read, update, move through the workflow and delete an instance. */
	@Test
	public void repositoryToolsManageAnInstance() throws Exception {
		// Proves that login works over the wire. The calls that follow go through the servlet
		// object and log in again there.
		String login = post(HttpClient.newHttpClient(), "repository", RepositoryToolsModelService.class, "login",
				new String[] { "java.lang.String", "java.lang.String" }, "alice", "alice-pw");
		assertTrue(login, login.startsWith("//OK") && login.contains("http://127.0.0.1/i/user-alice"));

		RepositoryToolsModelServlet tools = repositoryTools();
		User user = tools.login("alice", "alice-pw");
		// A Session is built from the User's fields, with null in the second position, as the
		// service methods expect.
		Session session = new Session(user.getSessionId(), null, user.getUserName(), user.getUserURI().toString());
		assertEquals("alice", tools.whoami(session).getUserName());
		EIInstance scope = tools.getEmptyEIInstance(session, EIURI.create(OBO + "ERO_9000002"));
		assertNotNull(scope.getInstanceClass());
		scope.getEntity().setLabel("Nikon A1");
		scope.addDatattypeProperty(EIEntity.create(MODEL_NUMBER, "model number"), "A1R");
		// The instance is created in the first workspace that the user can see.
		tools.createInstance(session, scope, tools.getWorkspaces(session).get(0).getEntity());
		EIURI uri = scope.getInstanceURI();
		assertEquals("Nikon A1", tools.getInstance(session, uri).getInstanceLabel());
		assertNotNull(tools.getRootSuperclassForInstanceUri(session, uri));

		scope.getEntity().setLabel("Nikon A1R");
		assertNotNull(tools.updateInstance(session, scope, null));
		assertEquals("Nikon A1R", tools.retrieveLabel(session, uri));

		List<EIURI> uris = new ArrayList<EIURI>(Arrays.asList(uri));
		tools.claim(session, uris);
		// transition answers the list of URIs it moved, so here it must equal the one-element list
		// sent in.
		assertEquals(uris, tools.transition(session, uris,
				EIEntity.create("http://eagle-i.org/ont/repo/1.0/WFT_SendToCuration", "Send to curation")));
		tools.release(session, uris);
		// After release, the instance is expected to be in the curation workflow state.
		assertEquals("http://eagle-i.org/ont/repo/1.0/WFS_Curation",
				tools.getInstanceWithWorkflowState(session, uri).getWFState().toString());

		// The instance is claimed again before deletion; deletion is then expected to make
		// getInstance answer null.
		tools.claim(session, uris);
		tools.deleteInstance(session, uri);
		assertNull(tools.getInstance(session, uri));
		tools.logout(session);
	}

	/** The repository tools' session rule and error wrapping. */
	@Test
	public void repositoryToolsRefuseMissingAndEndedSessions() throws Exception {
		String login = post(HttpClient.newHttpClient(), "repository", RepositoryToolsModelService.class, "login",
				new String[] { "java.lang.String", "java.lang.String" }, "alice", "wrong");
		// A failed login over GWT-RPC comes back as a //EX reply that wraps the failure in a
		// LoggedException with a "Repository error:" message.
		assertTrue(login, login.startsWith("//EX") && login.contains("LoggedException") && login.contains("Repository error:"));

		RepositoryToolsModelServlet tools = repositoryTools();
		try {
			// A null session is refused with the fixed message checked below.
			tools.whoami(null);
			fail();
		} catch (LoggedException e) {
			assertEquals("No session information was found.", e.getMessage());
		}
		User user = tools.login("bob", "bob-pw");
		Session session = new Session(user.getSessionId(), null, "bob", user.getUserURI().toString());
		tools.logout(session);
		try {
			// After logout the same Session no longer works. Only a non-null message is required
			// here.
			tools.whoami(session);
			fail();
		} catch (LoggedException e) {
			assertNotNull(e.getMessage());
		}
	}

	/**
	 * Finds the servlet named "repositoryTools" and unwraps it from Jetty's holder. The tests then
	 * call the very object that the container initialised, and it shares state with the HTTP path.
	 */
	private static RepositoryToolsModelServlet repositoryTools() {
		javax.servlet.Servlet servlet = webapp.getServletHandler().getServlet("repositoryTools").getServletInstance();
		return (RepositoryToolsModelServlet) ((ServletHolder.Wrapper) servlet).getWrapped();
	}

	/** A DataManagmentService call; its parameter types are those of the interface method. */
	private static String managment(HttpClient client, String method, Object... args) throws Exception {
		// The first public method with the given name is used, so an overloaded name would resolve
		// to whichever overload reflection lists first. An unknown name throws
		// IllegalArgumentException.
		for (java.lang.reflect.Method m : DataManagmentService.class.getMethods()) {
			if (m.getName().equals(method)) {
				String[] types = new String[m.getParameterTypes().length];
				for (int i = 0; i < types.length; i++) {
					// Binary class names such as java.lang.String are what the GWT-RPC request
					// lists as parameter types.
					types[i] = m.getParameterTypes()[i].getName();
				}
				return post(client, "managment", DataManagmentService.class, method, types, args);
			}
		}
		throw new IllegalArgumentException(method);
	}

	/**
	 * Posts a GWT-RPC request (protocol 7) as a client proxy would; answers the response body, or
	 * null when the call failed on the server (status 500).
	 */
	private static String post(HttpClient client, String path, Class<?> service, String method, String[] types,
			Object... args) throws Exception {
		// strings is the request's string table. tokens holds the payload, which refers to the
		// table by 1-based index, with 0 for null.
		List<String> strings = new ArrayList<String>();
		StringBuilder tokens = new StringBuilder();
		// The header tokens are the module base, strong name, service interface and method. On an
		// empty table they get indices 1, 2, 3 and 4, giving "1|2|3|4|".
		for (Object s : new Object[] { base, STRONG_NAME, service.getName(), method }) {
			tokens.append(index(strings, (String) s)).append('|');
		}
		// The parameter count comes next, followed by the index of each parameter type name.
		tokens.append(types.length).append('|');
		for (String type : types) {
			tokens.append(index(strings, type)).append('|');
		}
		for (Object arg : args) {
			if (arg == null || arg instanceof String) {
				// A string argument is written as its table index, and null as 0. No type
				// signature is written for these.
				tokens.append(arg == null ? 0 : index(strings, (String) arg));
			} else {
				// A non-string argument first gets its "class/signature" string, computed from the
				// loaded policy.
				tokens.append(index(strings, arg.getClass().getName() + "/"
						+ SerializabilityUtil.getSerializationSignature(arg.getClass(), policy))).append('|');
				// Booleans are written inline as 1 or 0. Any other object is written as the table
				// index of its toString() text, so an EIURI travels as its URI string.
				tokens.append(arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : index(strings, arg.toString()));
			}
			tokens.append('|');
		}
		// The header is protocol version 7, flags 0, then the table size and the escaped strings,
		// followed by the tokens built above.
		StringBuilder body = new StringBuilder("7|0|" + strings.size() + "|");
		for (String s : strings) {
			// Backslashes are doubled before each '|' becomes "\!". In the other order, the
			// backslash of each "\!" would be doubled too.
			body.append(s.replace("\\", "\\\\").replace("|", "\\!")).append('|');
		}
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "text/x-gwt-rpc; charset=utf-8").header("X-GWT-Permutation", STRONG_NAME)
				.header("X-GWT-Module-Base", base).POST(HttpRequest.BodyPublishers.ofString(body.append(tokens).toString()))
				.build(), HttpResponse.BodyHandlers.ofString());
		// Any other status, 200 included, hands back the raw body, which starts with //OK or //EX.
		return response.statusCode() == 500 ? null : response.body();
	}

	/**
	 * A string that is already present reuses its position. For example, a second "alice" gets the
	 * same index as the first.
	 */
	private static int index(List<String> strings, String s) {
		if (!strings.contains(s)) {
			strings.add(s);
		}
		return strings.indexOf(s) + 1;
	}

	private static int count(String response) {
		// Reads the first number of an //OK payload, which is the int result of replaceObject and
		// deleteTriple. Any other reply fails the assertion and shows the reply.
		Matcher m = Pattern.compile("^//OK\\[(\\d+),").matcher(response);
		assertTrue(response, m.find());
		return Integer.parseInt(m.group(1));
	}
}
