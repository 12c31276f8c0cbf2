/*
 * Runs the same login, query and logout sequence through four providers against a repository named
 * on the command line, and prints each result. A RepositoryProviderException from any step is
 * printed with its type, and the loop moves on to the next provider. The ConnectionManager is shut
 * down after all providers are tried.
 */
package org.dorrorix.services.authentication;

import java.util.Collections;
import java.util.UUID;

import org.dorrorix.services.connection.ConnectionManager;
import org.dorrorix.services.repository.RepositoryProviderException;

/**
 * Example: logs in through each authentication provider, prints the user URI, sends one
 * SPARQL query through the session and logs out.
 * Usage: LoginExample REPOSITORY_URL USER PASSWORD (REPOSITORY_URL e.g. http://127.0.0.1:8081/repository/)
 */
public class LoginExample {

	public static void main(String[] args) {
		// A trailing slash is added when missing, because the login, sparql and logout paths are
		// appended directly; args must hold three values, or indexing throws.
		String repo = args[0].endsWith("/") ? args[0] : args[0] + "/";
		AuthenticationManager authMgr = AuthenticationManager.getInstance();
		ConnectionManager connMgr = ConnectionManager.getInstance();
		AuthenticationProvider[] providers = { new StandardAuthenticationProvider(0), new TieredAuthenticationProvider(0),
				new SearchAuthenticationProvider(0), new NoAuthenticationProvider(0) };
		for (AuthenticationProvider provider : providers) {
			String name = provider.getClass().getSimpleName();
			String sessionId = UUID.randomUUID().toString();
			try {
				System.out.println(name + " user URI: "
						+ authMgr.logIn(provider, repo + "login", sessionId, args[1], args[2], false));
				// The COUNT query returns the number of triples the session can see, printed as
				// the raw response body.
				System.out.println(connMgr.openHttpGetConnection(repo + "sparql", sessionId, null,
						Collections.singletonMap("query", "SELECT (COUNT(*) AS ?triples) WHERE { ?s ?p ?o }"))
						.getResponseBody());
				authMgr.logOut(provider, repo + "logout", sessionId);
				System.out.println(name + " logged out");
			} catch (RepositoryProviderException e) {
				System.out.println(name + " failed: " + e.getType());
			}
		}
		connMgr.shutDown();
	}
}
