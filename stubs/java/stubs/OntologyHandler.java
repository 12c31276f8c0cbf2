/*
 * Stand-in, not part of the product: replaces the ontology service (<MODEL_URL>api/ontology/{class, subclasses,
 * path, properties, classAnnotations}?uri=...[&deep=true]) that OntologyServiceClient calls. Its JSON is written
 * with GsonUtils.GSON from what JenaEIModelProvider computes over the ontology file. Point the product at it with
 * dorrorix.model.url=http://127.0.0.1:PORT/model/ in the apps properties file.
 *
 * Setting: -Dstub.ontology=FILE (default: the ontology shipped in main resources). "subclasses" of a URI that
 * is not a class answers the classes of that class group (OntologyServiceClient.getClassesInGroup).
 */
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.jena.JenaEIModelProvider;
import org.dorrorix.model.jena.JenaEIOntModel;
import org.dorrorix.services.model.GsonUtils;

import com.hp.hpl.jena.ontology.OntModel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class OntologyHandler implements HttpHandler {

	private final JenaEIOntModel ontModel;
	private final JenaEIModelProvider provider;

	public OntologyHandler(OntModel ontology) {
		ontModel = new JenaEIOntModel(ontology);
		try {
			provider = new JenaEIModelProvider(ontModel);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> params = StubServer.params(ex);
		String path = ex.getRequestURI().getPath();
		String endpoint = path.substring(path.lastIndexOf('/') + 1);
		String uri = params.get("uri");
		if (uri == null) {
			StubServer.send(ex, 400, "text/plain", "missing uri");
			return;
		}
		EIURI eiUri = EIURI.create(uri);
		Object answer;
		switch (endpoint) {
		case "class":
			answer = provider.getEIClass(eiUri);
			break;
		case "subclasses":
			if (!ontModel.isModelClassURI(uri)) {
				answer = provider.getClassesInGroup(uri);
			} else if ("true".equals(params.get("deep"))) {
				List<EIClass> all = new ArrayList<EIClass>();
				addDescendants(eiUri, all);
				answer = all;
			} else {
				answer = provider.getSubClasses(eiUri);
			}
			break;
		case "path":
			answer = provider.getPath(eiUri);
			break;
		case "properties":
			answer = provider.getProperties(eiUri);
			break;
		case "classAnnotations":
			answer = provider.getClassAnnotations(eiUri);
			break;
		default:
			StubServer.send(ex, 404, "text/plain", "unknown endpoint " + endpoint);
			return;
		}
		StubServer.send(ex, 200, "application/json", GsonUtils.GSON.toJson(answer));
	}

	private void addDescendants(EIURI uri, List<EIClass> all) {
		for (EIClass sub : provider.getSubClasses(uri)) {
			all.add(sub);
			addDescendants(sub.getEntity().getURI(), all);
		}
	}
}
