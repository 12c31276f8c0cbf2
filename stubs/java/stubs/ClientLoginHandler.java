/*
 * Stand-in, not part of the product: replaces Google's ClientLogin sign-in (POST /accounts/ClientLogin), which
 * the gdata client (SitesService.setUserCredentials) calls before reading Google Sites. It checks the form's
 * Email and Passwd against -Dstub.sites.user / -Dstub.sites.password (defaults: the account GSitesConstants
 * names) and answers "Auth=<token>"; a wrong account gets 403 "Error=BadAuthentication". SitesHandler accepts
 * only tokens handed out here.
 */
package stubs;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class ClientLoginHandler implements HttpHandler {

	private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

	/** True when the request carries "Authorization: GoogleLogin auth=<token>" with a token handed out here. */
	public static boolean isSignedIn(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String prefix = "GoogleLogin auth=";
		return auth != null && auth.startsWith(prefix) && TOKENS.contains(auth.substring(prefix.length()).trim());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			StubServer.send(ex, 405, "text/plain", "POST only");
			return;
		}
		Map<String, String> form = StubServer.params(ex);
		String user = System.getProperty("stub.sites.user", "daemon@domain.example");
		String password = System.getProperty("stub.sites.password", "PASSWORD_PLACEHOLDER");
		if (!user.equals(form.get("Email")) || !password.equals(form.get("Passwd"))) {
			StubServer.send(ex, 403, "text/plain", "Error=BadAuthentication\n");
			return;
		}
		// Unlike Google's ClientLogin, SID, LSID and Auth are one and the same token here.
		String token = UUID.randomUUID().toString().replace("-", "");
		TOKENS.add(token);
		StubServer.send(ex, 200, "text/plain", "SID=" + token + "\nLSID=" + token + "\nAuth=" + token + "\n");
	}
}
