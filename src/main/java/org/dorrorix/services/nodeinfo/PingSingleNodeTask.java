/*
 * Callable that checks one registry node over HTTP through an existing ConnectionManager session
 * and records what it learned in volatile fields for the caller to read once the task has
 * finished. call fetches the version and model about pages first; if either request or the model
 * parsing throws, it returns false without probing further. Otherwise it probes the SPARQL
 * endpoint, whose outcome only sets the availability flag, and returns true.
 */
package org.dorrorix.services.nodeinfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.nodeinfo.NodeInfoConstantsGwt;
import org.dorrorix.services.connection.ConnectionManager;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;

/**
 * Pings one node of the registry through the given (unauthenticated) session:
 * <ul>
 * <li><code>GET &lt;node&gt;about/version</code>: the node's software version, as text;</li>
 * <li><code>GET &lt;node&gt;about/model</code>: SPARQL query results whose <code>loaded</code> binding is the
 * version of the ontology the node has loaded;</li>
 * <li><code>GET &lt;node&gt;repository/sparql?query=ASK {}</code>, without credentials: whether the node's public
 * SPARQL endpoint answers.</li>
 * </ul>
 * The task succeeds when both about pages answered; the SPARQL endpoint only sets
 * {@link #isPublicSparqlEndpointAvailable()}.
 */
public class PingSingleNodeTask implements Callable<Boolean> {

    private static final Log logger = LogFactory.getLog(PingSingleNodeTask.class);
    private static final boolean DEBUG = logger.isDebugEnabled();

    static final String VERSION_PAGE = "version";
    static final String MODEL_PAGE = "model";
    static final String SPARQLER_PATH = "repository/sparql";
    static final String SPARQLER_PROBE = "ASK {}";

    private final ConnectionManager connMgr = ConnectionManager.getInstance();
    private final String nodeUrlString;
    private final String sessionId;

    /**
     * Written by call and read through the getters, possibly from another thread; volatile makes
     * each write visible to later reads.
     */
    private volatile String updatedSoftwareVersion;
    private volatile String updatedOntologyVersion;
    private volatile boolean publicSparqlEndpointAvailable;

    public PingSingleNodeTask(String nodeUrlString, String sessionId) {
        this.nodeUrlString = nodeUrlString;
        this.sessionId = sessionId;
    }

    @Override
    public Boolean call() {
        // Ensures exactly one slash before the about path and the SPARQL path, whether or not the
        // node URL already ends in one.
        String base = nodeUrlString.endsWith("/") ? nodeUrlString : nodeUrlString + "/";
        String aboutUrl = base + NodeInfoConstantsGwt.REPO_ABOUT_PATH;
        try {
            // If this succeeds but the model page fails, the software version stays set even
            // though call returns false.
            updatedSoftwareVersion = get(aboutUrl + VERSION_PAGE, null).trim();
            updatedOntologyVersion = getLoadedModelVersion(get(aboutUrl + MODEL_PAGE, null));
        } catch (RuntimeException e) {
            if (DEBUG) {
                logger.debug("Node [" + nodeUrlString + "] did not answer its about pages: " + e);
            }
            return Boolean.FALSE;
        }

        Map<String, String> probe = new HashMap<String, String>(1);
        probe.put("query", SPARQLER_PROBE);
        try {
            get(base + SPARQLER_PATH, probe);
            // Reached only when the probe request did not throw; its answer body is never
            // inspected.
            publicSparqlEndpointAvailable = true;
        } catch (RuntimeException e) {
            if (DEBUG) {
                logger.debug("The SPARQL endpoint of node [" + nodeUrlString + "] did not answer: " + e);
            }
            publicSparqlEndpointAvailable = false;
        }
        return Boolean.TRUE;
    }

    private String get(String url, Map<String, String> queryParams) {
        String body = connMgr.openHttpGetConnection(url, sessionId, null, queryParams).getResponseBody();
        // A null body becomes an empty string so the trim in call cannot throw
        // NullPointerException.
        return body == null ? "" : body;
    }

    /**
     * @return the text of the first <code>loaded</code> binding, or null when there is none
     */
    private String getLoadedModelVersion(String sparqlResultsXml) {
        ResultSet results = ResultSetFactory.fromXML(sparqlResultsXml);
        while (results.hasNext()) {
            QuerySolution solution = results.next();
            RDFNode loaded = solution.get(NodeInfoConstantsGwt.REPO_MODEL_LITERAL);
            // Bindings that are missing or not literals are skipped and the first literal wins;
            // when none exists the ontology version stays null even though call returns true.
            if (loaded != null && loaded.isLiteral()) {
                return loaded.asLiteral().getLexicalForm();
            }
        }
        return null;
    }

    public String getPingNodeUrlString() {
        return nodeUrlString;
    }

    public String getUpdatedSoftwareVersion() {
        return updatedSoftwareVersion;
    }

    public String getUpdatedOntologyVersion() {
        return updatedOntologyVersion;
    }

    public boolean isPublicSparqlEndpointAvailable() {
        return publicSparqlEndpointAvailable;
    }

    @Override
    public String toString() {
        return "PingSingleNodeTask{nodeUrlString='" + nodeUrlString + "', softwareVersion='" + updatedSoftwareVersion
               + "', ontologyVersion='" + updatedOntologyVersion + "', publicSparqlEndpointAvailable="
               + publicSparqlEndpointAvailable + "}";
    }
}
