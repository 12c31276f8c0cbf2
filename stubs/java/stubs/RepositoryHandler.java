/*
 * Stand-in, not part of the product: replaces the RDF repository's login, logout and SPARQL endpoints that
 * StandardAuthenticationProvider, TieredAuthenticationProvider and SearchAuthenticationProvider (through
 * ConnectionManager / Apache4xHttpConnectionProvider) talk to.
 *
 *   GET  /repository/login    HTTP Basic credentials; 200 with SPARQL-XML results binding username (literal) and uri;
 *                             no or wrong credentials: 401 with "WWW-Authenticate: Basic realm=repository"
 *   POST /repository/logout   HTTP Basic credentials; 200, empty body (Basic auth keeps no server session to end)
 *   GET or POST (form) /repository/sparql?query=...   SELECT/ASK -> SPARQL-XML results, CONSTRUCT/DESCRIBE -> RDF/XML,
 *                             over the server's dataset plus the class hierarchy of the ontology (-Dstub.ontology, default the shipped
 *                             one); no credentials needed; a bad query gives 400
 * and the endpoints RESTRepositoryProvider (datatools) calls, each with HTTP Basic credentials, on the default graph:
 *   GET  /repository/whoami   as login
 *   POST /repository/newuri   count, namespace: SPARQL-XML binding uri to count URIs not used yet
 *   POST /repository/update   action=create|update|delete|gettoken, uri, rdf (N-TRIPLE), token, workspace. The repository
 *                             keeps the workflow state, owner, created/modified/creator of a resource (any sent are ignored)
 *                             and its edit token (repo:hasEditToken in graph repo:NG_Internal); create starts in WFS_Draft;
 *                             update needs the current token and answers a new one; 409 when the token is stale, the
 *                             resource is claimed by another user or (create) exists; 404 when it does not exist
 *   POST /repository/workflow action=claim|release|transition, uris (one a line), transition: answers the URIs done, one a
 *                             line. A transition (repo:WorkflowTransition with repo:hasInitialState/hasFinalState) moves
 *                             resources in its initial state, not claimed by another user, to its final state
 *   POST /repository/bulk     action=find|replace|delete|swap over the triples matching subject, predicate (URIs; absent =
 *                             any) and object (URI or literal text; caseSensitive, exact=false: contains ignoring case)
 *                             or regex; replace puts newPredicate and/or newObject in; swap writes ?o newPredicate ?s for
 *                             each ?s predicate ?o with a resource ?o. Answers the number of triples changed, or (find)
 *                             SPARQL-XML binding s, t, l of the matching subjects
 *
 * Users come from the data file given to StubServer, e.g. in Turtle:
 *   <http://127.0.0.1/i/user-alice> <http://xmlns.com/foaf/0.1/accountName> "alice" ; <urn:stub:password> "secret" .
 * The subject is the user's URI. The password triples are taken out of the dataset when the server starts.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.io.StringReader;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.DatasetFactory;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class RepositoryHandler implements HttpHandler {

	static final String ACCOUNT_NAME = "http://xmlns.com/foaf/0.1/accountName";
	static final String PASSWORD = "urn:stub:password";
	static final String REPO = "http://eagle-i.org/ont/repo/1.0/";
	static final String DCT = "http://purl.org/dc/terms/";
	static final String[] MANAGED = { REPO + "hasWorkflowState", REPO + "hasWorkflowOwner", REPO + "hasEditToken",
			DCT + "created", DCT + "modified", DCT + "creator" };

	private final Dataset data;
	private final Model hierarchy = ModelFactory.createDefaultModel();
	/** user name -> { password, user URI } */
	private final Map<String, String[]> users = new HashMap<String, String[]>();

	public RepositoryHandler(Dataset data, Model ontology) {
		this.data = data;
		hierarchy.add(ontology.listStatements(null, RDFS.subClassOf, (RDFNode) null));
		Model model = data.getDefaultModel();
		Property password = model.createProperty(PASSWORD);
		Property accountName = model.createProperty(ACCOUNT_NAME);
		StmtIterator it = model.listStatements(null, password, (String) null);
		for (Statement pw : it.toList()) {
			Statement name = pw.getSubject().getProperty(accountName);
			if (name != null) {
				users.put(name.getString(), new String[] { pw.getString(), pw.getSubject().getURI() });
			}
			model.remove(pw);
		}
		if (!data.containsNamedModel(REPO + "NG_Internal")) {
			data.addNamedModel(REPO + "NG_Internal", ModelFactory.createDefaultModel());
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		if ((path.equals("/repository/login") || path.equals("/repository/whoami")) && method.equals("GET")) {
			String[] user = authenticate(ex);
			if (user != null) {
				StubServer.send(ex, 200, "application/sparql-results+xml", "<?xml version=\"1.0\"?>\n"
						+ "<sparql xmlns=\"http://www.w3.org/2005/sparql-results#\">\n"
						+ "<head><variable name=\"username\"/><variable name=\"uri\"/></head>\n<results><result>\n"
						+ "<binding name=\"username\"><literal>" + xml(user[0]) + "</literal></binding>\n"
						+ "<binding name=\"uri\"><uri>" + xml(user[1]) + "</uri></binding>\n</result></results>\n</sparql>\n");
			}
		} else if (path.equals("/repository/logout") && method.equals("POST")) {
			StubServer.readAll(ex.getRequestBody());
			if (authenticate(ex) != null) {
				StubServer.send(ex, 200, null, "");
			}
		} else if (path.equals("/repository/sparql")) {
			sparql(ex, StubServer.params(ex).get("query"));
		} else if (method.equals("POST") && (path.equals("/repository/newuri") || path.equals("/repository/update")
				|| path.equals("/repository/workflow") || path.equals("/repository/bulk"))) {
			Map<String, String> params = StubServer.params(ex);
			String[] user = authenticate(ex);
			if (user == null) {
				return;
			}
			Model model = data.getDefaultModel();
			if (path.endsWith("newuri")) {
				newUris(ex, model, Integer.parseInt(params.get("count")), params.get("namespace"));
			} else if (path.endsWith("update")) {
				update(ex, model, model.createResource(params.get("uri")), model.createResource(user[1]), params);
			} else if (path.endsWith("workflow")) {
				workflow(ex, model, model.createResource(user[1]), params);
			} else {
				bulk(ex, model, params);
			}
		} else {
			StubServer.send(ex, 404, "text/plain", "not found: " + method + " " + path);
		}
	}

	/**
	 * @return { user name, user URI }, or null after answering 401
	 */
	private String[] authenticate(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			String[] user = colon < 0 ? null : users.get(pair.substring(0, colon));
			if (user != null && user[0].equals(pair.substring(colon + 1))) {
				return new String[] { pair.substring(0, colon), user[1] };
			}
		}
		ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"repository\"");
		StubServer.send(ex, 401, "text/plain", "unauthorized");
		return null;
	}

	private void sparql(HttpExchange ex, String queryString) throws IOException {
		Query query;
		try {
			query = QueryFactory.create(queryString);
		} catch (RuntimeException e) {
			StubServer.send(ex, 400, "text/plain", "bad query: " + e.getMessage());
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String type = "application/sparql-results+xml";
		// the repository holds the ontology too: its class hierarchy answers rdfs:subClassOf patterns
		Dataset view = DatasetFactory.create(ModelFactory.createUnion(data.getDefaultModel(), hierarchy));
		for (java.util.Iterator<String> names = data.listNames(); names.hasNext();) {
			String name = names.next();
			view.addNamedModel(name, data.getNamedModel(name));
		}
		try (QueryExecution exec = QueryExecutionFactory.create(query, view)) {
			if (query.isSelectType()) {
				ResultSetFormatter.outputAsXML(out, exec.execSelect());
			} else if (query.isAskType()) {
				ResultSetFormatter.outputAsXML(out, exec.execAsk());
			} else {
				(query.isConstructType() ? exec.execConstruct() : exec.execDescribe()).write(out, "RDF/XML");
				type = "application/rdf+xml";
			}
		}
		StubServer.send(ex, 200, type, out.toByteArray());
	}

	private void newUris(HttpExchange ex, Model model, int count, String namespace) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<sparql xmlns=\"http://www.w3.org/2005/sparql-results#\">\n"
				+ "<head><variable name=\"uri\"/></head>\n<results>\n");
		for (int i = 0; i < count; i++) {
			Resource r;
			do {
				r = model.createResource((namespace == null ? "http://127.0.0.1/i/" : namespace)
						+ UUID.randomUUID().toString().substring(0, 8));
			} while (model.containsResource(r));
			xml.append("<result><binding name=\"uri\"><uri>").append(xml(r.getURI())).append("</uri></binding></result>\n");
		}
		StubServer.send(ex, 200, "application/sparql-results+xml", xml.append("</results>\n</sparql>\n").toString());
	}

	private void update(HttpExchange ex, Model model, Resource r, Resource user, Map<String, String> params) throws IOException {
		String action = params.get("action");
		Model internal = data.getNamedModel(REPO + "NG_Internal");
		Property tokenProperty = internal.createProperty(REPO + "hasEditToken");
		boolean exists = model.contains(r, null, (RDFNode) null);
		Resource owner = object(model, r, REPO + "hasWorkflowOwner");
		String workspace = params.get("workspace");
		if (action.equals("create") ? exists : !exists) {
			StubServer.send(ex, exists ? 409 : 404, "text/plain", (exists ? "already exists: " : "no such resource: ") + r);
			return;
		} else if (owner != null && !owner.equals(user) && !action.equals("gettoken")) {
			StubServer.send(ex, 409, "text/plain", r + " is claimed by " + owner);
			return;
		} else if (workspace != null && !model.contains(model.createResource(workspace), RDF.type, model.createResource(REPO + "Workspace"))) {
			StubServer.send(ex, 400, "text/plain", "no such workspace: " + workspace);
			return;
		}
		Statement token = internal.getProperty(r, tokenProperty);
		if (action.equals("gettoken") && token != null) {
			StubServer.send(ex, 200, "text/plain", token.getString());
			return;
		} else if (action.equals("update") && (token == null || !token.getString().equals(params.get("token")))) {
			StubServer.send(ex, 409, "text/plain", "stale edit token for " + r);
			return;
		}
		internal.removeAll(r, tokenProperty, null);
		if (action.equals("delete")) {
			model.removeAll(r, null, null);
			StubServer.send(ex, 200, "text/plain", "");
			return;
		}
		String now = Instant.now().toString();
		if (!action.equals("gettoken")) {
			for (Statement st : model.listStatements(r, null, (RDFNode) null).toList()) {
				if (!managed(st.getPredicate())) {
					model.remove(st);
				}
			}
			Model sent = ModelFactory.createDefaultModel().read(new StringReader(params.get("rdf")), null, "N-TRIPLE");
			for (Statement st : sent.listStatements(r, null, (RDFNode) null).toList()) {
				if (!managed(st.getPredicate())) {
					model.add(st);
				}
			}
			if (action.equals("create")) {
				model.add(r, model.createProperty(REPO + "hasWorkflowState"), model.createResource(REPO + "WFS_Draft"));
				model.add(r, model.createProperty(DCT + "created"), now);
				model.add(r, model.createProperty(DCT + "creator"), user);
			}
			model.removeAll(r, model.createProperty(DCT + "modified"), null);
			model.add(r, model.createProperty(DCT + "modified"), now);
		}
		String newToken = UUID.randomUUID().toString();
		internal.add(r, tokenProperty, newToken);
		StubServer.send(ex, 200, "text/plain", newToken);
	}

	private void workflow(HttpExchange ex, Model model, Resource user, Map<String, String> params) throws IOException {
		String action = params.get("action");
		Property state = model.createProperty(REPO + "hasWorkflowState");
		Property owner = model.createProperty(REPO + "hasWorkflowOwner");
		Resource transition = params.get("transition") == null ? null : model.createResource(params.get("transition"));
		Resource from = transition == null ? null : object(model, transition, REPO + "hasInitialState");
		Resource to = transition == null ? null : object(model, transition, REPO + "hasFinalState");
		if (action.equals("transition") && (from == null || to == null)) {
			StubServer.send(ex, 400, "text/plain", "no such workflow transition: " + transition);
			return;
		}
		StringBuilder done = new StringBuilder();
		for (String uri : params.get("uris").split("\n")) {
			Resource r = model.createResource(uri.trim());
			Resource claimedBy = object(model, r, REPO + "hasWorkflowOwner");
			boolean ok;
			if (action.equals("claim")) {
				ok = model.contains(r, state) && (claimedBy == null || claimedBy.equals(user));
				if (ok) {
					model.removeAll(r, owner, null).add(r, owner, user);
				}
			} else if (action.equals("release")) {
				ok = user.equals(claimedBy);
				model.remove(r, owner, user);
			} else {
				ok = model.contains(r, state, from) && (claimedBy == null || claimedBy.equals(user));
				if (ok) {
					model.remove(r, state, from).add(r, state, to);
					model.removeAll(r, model.createProperty(DCT + "modified"), null).add(r, model.createProperty(DCT + "modified"), Instant.now().toString());
				}
			}
			if (ok) {
				done.append(r.getURI()).append('\n');
			}
		}
		StubServer.send(ex, 200, "text/plain", done.toString());
	}

	private void bulk(HttpExchange ex, Model model, Map<String, String> params) throws IOException {
		String action = params.get("action");
		String object = params.get("object");
		Pattern regex = params.get("regex") == null ? null : Pattern.compile(params.get("regex"));
		boolean caseSensitive = !"false".equals(params.get("caseSensitive"));
		boolean exact = !"false".equals(params.get("exact"));
		Resource subject = params.get("subject") == null ? null : model.createResource(params.get("subject"));
		Property predicate = params.get("predicate") == null ? null : model.createProperty(params.get("predicate"));
		Property newPredicate = params.get("newPredicate") == null ? null : model.createProperty(params.get("newPredicate"));
		String newObject = params.get("newObject");
		List<Statement> matching = new ArrayList<Statement>();
		for (Statement st : model.listStatements(subject, predicate, (RDFNode) null).toList()) {
			RDFNode o = st.getObject();
			String text = o.isURIResource() ? o.asResource().getURI() : o.isLiteral() ? o.asLiteral().getLexicalForm() : null;
			if (text != null && (object == null || (exact ? (caseSensitive ? text.equals(object) : text.equalsIgnoreCase(object))
					: text.toLowerCase().contains(object.toLowerCase()))) && (regex == null || regex.matcher(text).find())
					&& (!action.equals("swap") || o.isURIResource())) {
				matching.add(st);
			}
		}
		if (action.equals("find")) {
			Set<String> subjects = new LinkedHashSet<String>();
			for (Statement st : matching) {
				subjects.add("<" + st.getSubject().getURI() + ">");
			}
			sparql(ex, "SELECT ?s ?t ?l WHERE { VALUES ?s { " + String.join(" ", subjects)
					+ " } ?s a ?t ; <http://www.w3.org/2000/01/rdf-schema#label> ?l }");
			return;
		}
		for (Statement st : matching) {
			model.remove(st);
			if (action.equals("swap")) {
				model.add(st.getObject().asResource(), newPredicate, st.getSubject());
			} else if (action.equals("replace")) {
				RDFNode o = newObject == null ? st.getObject()
						: st.getObject().isURIResource() ? model.createResource(newObject) : model.createLiteral(newObject);
				model.add(st.getSubject(), newPredicate == null ? st.getPredicate() : newPredicate, o);
			}
		}
		StubServer.send(ex, 200, "text/plain", String.valueOf(matching.size()));
	}

	private static Resource object(Model model, Resource r, String property) {
		Statement st = model.getProperty(r, model.createProperty(property));
		return st == null ? null : st.getResource();
	}

	private static boolean managed(Property p) {
		for (String m : MANAGED) {
			if (m.equals(p.getURI())) {
				return true;
			}
		}
		return false;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
