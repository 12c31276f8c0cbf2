/*
 * Logs in and out through the AuthenticationManager against a StubServer that serves one user, bob
 * with password pw, read from a temporary Turtle file. Sessions are keyed by random UUIDs. After a
 * login, getUserId reports the user's URI and the ConnectionManager can send SPARQL through the
 * session; after a logout, both stop working. The tests cover each provider's successful login, a
 * wrong password, a login reply with no rows, and sixteen concurrent first requests of one
 * session.
 */
package org.dorrorix.services.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.services.connection.ConnectionManager;
import org.dorrorix.services.repository.RepositoryProviderException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StubServer;

/** Log in and out through each provider against the stand-in repository. */
public class AuthenticationProvidersTest {

	private static final String USER_URI = "http://127.0.0.1/i/user-bob";
	/**
	 * The ASK query answers true only if the repository holds this user as a foaf:Person and the
	 * request runs in an authorized session.
	 */
	private static final String ASK = "ASK { <" + USER_URI + "> a <http://xmlns.com/foaf/0.1/Person> }";
	private static StubServer stub;
	private static String repo;
	private final AuthenticationManager authMgr = AuthenticationManager.getInstance();
	private final ConnectionManager connMgr = ConnectionManager.getInstance();

	@BeforeClass
	public static void startStub() throws Exception {
		// The user data goes to a temporary file that is deleted when the JVM exits, and bob's
		// password pw is stored under urn:stub:password.
		File data = File.createTempFile("users", ".ttl");
		data.deleteOnExit();
		Files.writeString(data.toPath(), "<" + USER_URI + "> a <http://xmlns.com/foaf/0.1/Person> ;"
				+ " <http://xmlns.com/foaf/0.1/accountName> \"bob\" ; <urn:stub:password> \"pw\" .");
		// Port 0 lets the server pick a free port, so repo is built from the base URL the server
		// reports.
		stub = new StubServer(0, data.getPath()).start();
		repo = stub.getBaseUrl() + "/repository/";
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	/**
	 * Sends the ASK query as a GET through the session's connection; the reply is SPARQL XML, so a
	 * true answer contains <boolean>true</boolean>.
	 */
	private String ask(String sessionId) {
		return connMgr.openHttpGetConnection(repo + "sparql", sessionId, null, Collections.singletonMap("query", ASK))
				.getResponseBody();
	}

	@Test
	public void eachProviderLogsInReturnsUserUriAndLogsOut() {
		AuthenticationProvider[] providers = { new StandardAuthenticationProvider(1000),
				new TieredAuthenticationProvider(1000), new SearchAuthenticationProvider(1000) };
		// The flag alternates false, true, false across the three providers, so both preemptive
		// and non-preemptive logins are exercised.
		boolean preemptive = false;
		for (AuthenticationProvider provider : providers) {
			String sessionId = UUID.randomUUID().toString();
			assertEquals(USER_URI, authMgr.logIn(provider, repo + "login", sessionId, "bob", "pw", preemptive));
			assertEquals(USER_URI, authMgr.getUserId(sessionId));
			assertTrue(ask(sessionId).contains("<boolean>true</boolean>"));
			authMgr.logOut(provider, repo + "logout", sessionId);
			// After logout, the manager no longer knows a user for the session.
			assertNull(authMgr.getUserId(sessionId));
			preemptive = !preemptive;
		}
	}

	@Test
	public void noAuthenticationProviderOpensSessionWithoutCredentials() {
		AuthenticationProvider provider = new NoAuthenticationProvider(1000);
		String sessionId = UUID.randomUUID().toString();
		// Even without credentials, this provider opens a session whose user is "noLoginUser".
		assertEquals("noLoginUser", authMgr.logIn(provider, repo + "login", sessionId, null, null, false));
		assertTrue(ask(sessionId).contains("<boolean>true</boolean>"));
		authMgr.logOut(provider, repo + "logout", sessionId);
		// A request on a logged-out session must throw a RepositoryProviderException of type
		// UNAUTHORIZED instead of returning a body.
		try {
			ask(sessionId);
			fail("session still open after logout");
		} catch (RepositoryProviderException e) {
			assertEquals(ExternalServiceExceptionType.UNAUTHORIZED, e.getType());
		}
	}

	@Test
	public void wrongPasswordIsUnauthorized() {
		for (boolean preemptive : new boolean[] { false, true }) {
			String sessionId = UUID.randomUUID().toString();
			try {
				authMgr.logIn(new StandardAuthenticationProvider(1000), repo + "login", sessionId, "bob", "wrong", preemptive);
				fail("logged in with a wrong password");
			} catch (RepositoryProviderException e) {
				assertEquals(ExternalServiceExceptionType.UNAUTHORIZED, e.getType());
			}
			// A failed login leaves no user recorded for the session, in either preemptive mode.
			assertNull(authMgr.getUserId(sessionId));
		}
	}

	@Test
	public void loginAnsweredWithNoRowsIsUnauthorized() throws Exception {
		// The login URL points at the sparql endpoint with a query whose FILTER(false) yields no
		// rows, so the login reply names no user; each provider must report that as UNAUTHORIZED.
		String noRows = repo + "sparql?query=" + URLEncoder.encode("SELECT ?username ?uri WHERE { FILTER(false) }", "UTF-8");
		AuthenticationProvider[] providers = { new StandardAuthenticationProvider(1000),
				new TieredAuthenticationProvider(1000), new SearchAuthenticationProvider(1000) };
		for (AuthenticationProvider provider : providers) {
			try {
				authMgr.logIn(provider, noRows, UUID.randomUUID().toString(), "bob", "pw", false);
				fail("logged in without a user");
			} catch (RepositoryProviderException e) {
				assertEquals(ExternalServiceExceptionType.UNAUTHORIZED, e.getType());
			}
		}
	}

	@Test
	public void concurrentFirstRequestsOfASessionAreEachAuthenticated() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(8);
		for (int round = 0; round < 10; round++) {
			String sessionId = UUID.randomUUID().toString();
			// The session's connection provider is created with bob's credentials before any
			// request, so the sixteen calls below are the session's first requests.
			connMgr.createConnectionProvider(null, sessionId, "bob", "pw", false);
			Callable<String> whoami = () -> connMgr.openHttpGetConnection(repo + "whoami", sessionId, null, null).getResponseBody();
			// invokeAll runs 16 whoami calls on 8 threads and waits for all of them. Every reply
			// must contain bob's URI, whichever request reaches the server first.
			for (Future<String> reply : pool.invokeAll(Collections.nCopies(16, whoami))) {
				assertTrue(reply.get().contains(USER_URI));
			}
			// Removing the provider ends the round, so each of the ten rounds uses a fresh
			// session.
			connMgr.removeConnectionProvider(sessionId);
		}
		pool.shutdown();
	}
}
