/*
 * Stand-in, not part of the product: replaces the central node registry that NewNodeRegistryProvider asks for the
 * network's nodes, and the "about" pages of a node that PingSingleNodeTask reads when NodeRegistryService pings it.
 * (A node's public SPARQL endpoint, which the ping also tries, is RepositoryHandler's /repository/sparql.)
 *
 *   GET /registry?type=nodes   200, <nodeConfigs><nodeList><node .../>...</nodeList></nodeConfigs>: the <node>
 *                              elements of the <nodeList> of the node-registry.xml named by -Dstub.registry.file
 *                              (read on every request); another type: 400; no file: 404
 *   GET /about/version         200, text: -Dstub.node.software.version (default 1.0)
 *   GET /about/model           200, SPARQL-XML results binding "loaded" to -Dstub.node.ontology.version (default 1.0)
 * Any other path: 404.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class NodeRegistryHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/registry")) {
				String type = StubServer.params(ex).get("type");
				if (!"nodes".equals(type)) {
					StubServer.send(ex, 400, "text/plain", "unsupported type: " + type);
					return;
				}
				String file = System.getProperty("stub.registry.file");
				if (file == null || !new File(file).isFile()) {
					StubServer.send(ex, 404, "text/plain", "no registry file: " + file);
					return;
				}
				StubServer.send(ex, 200, "application/xml; charset=UTF-8", nodeConfigs(new File(file)));
			} else if (path.equals("/about/version")) {
				StubServer.send(ex, 200, "text/plain; charset=UTF-8", System.getProperty("stub.node.software.version", "1.0"));
			} else if (path.equals("/about/model")) {
				String version = System.getProperty("stub.node.ontology.version", "1.0");
				StubServer.send(ex, 200, "application/sparql-results+xml",
						"<?xml version=\"1.0\"?>\n<sparql xmlns=\"http://www.w3.org/2005/sparql-results#\">"
								+ "<head><variable name=\"loaded\"/></head><results><result><binding name=\"loaded\"><literal>"
								+ version + "</literal></binding></result></results></sparql>");
			} else {
				StubServer.send(ex, 404, "text/plain", "not found: " + path);
			}
		} catch (Exception e) {
			StubServer.send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	/** The nodeList's node elements of a registry file, under a nodeConfigs root. */
	static String nodeConfigs(File registryFile) throws Exception {
		Document in = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(registryFile);
		Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element list = out.createElement("nodeList");
		out.appendChild(out.createElement("nodeConfigs")).appendChild(list);
		NodeList lists = in.getElementsByTagName("nodeList");
		for (int i = 0; i < lists.getLength(); i++) {
			for (Node n = lists.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "node".equals(n.getNodeName())) {
					list.appendChild(out.importNode(n, true));
				}
			}
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(out), new StreamResult(w));
		return w.toString();
	}
}
