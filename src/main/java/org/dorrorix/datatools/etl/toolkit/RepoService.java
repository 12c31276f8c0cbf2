package org.dorrorix.datatools.etl.toolkit;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.StringReader;
import java.util.List;

import org.dorrorix.datatools.DatatoolsSparqlQueryBuilder;
import org.dorrorix.datatools.User;
import org.dorrorix.datatools.etl.utils.ETLUtils;
import org.dorrorix.datatools.jena.EIInstanceFactory;
import org.dorrorix.datatools.provider.RepositoryProvider;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIURI;
import org.dorrorix.security.Session;

/**
 * The ETL's logged-in session on the repository: a {@link RepositoryProvider} (which answers the queries,
 * workflow and deletes itself) and the ontology's model provider.
 */
public class RepoService {

	private final RepositoryProvider provider;
	private final EIModelProvider modelProvider;
	/**
	 * Null before login and after logout. Every provider call below passes it as it stands.
	 */
	private Session session;

	public RepoService(RepositoryProvider provider, EIModelProvider modelProvider) {
		this.provider = provider;
		this.modelProvider = modelProvider;
	}

	public void login(String user, String password) {
		User u = provider.login(user, password);
		// The session is built from the provider's user, with null as its second argument.
		session = new Session(u.getSessionId(), null, u.getUserName(), u.getUserURI().toString());
	}

	public void logout() {
		if (session != null) {
			provider.logout(session);
			session = null;
		}
	}

	/** @return the session id, null before login */
	public String getSessionId() {
		return session == null ? null : session.getSessionId();
	}

	public EIModelProvider getModelProvider() {
		return modelProvider;
	}

	public List<EIURI> getNewInstanceIDs(int count) {
		return provider.getNewInstanceID(session, count);
	}

	public void createInstance(EIInstance instance) {
		provider.createInstance(session, instance, null);
	}

	public void updateInstance(EIInstance instance) {
		provider.updateInstance(session, instance, null);
	}

	/**
	 * Updates a stored resource with an embedded resource's row: its types and literal values are replaced by
	 * the instance's, its links to other resources (e.g. to its other embedded resources) are kept and the
	 * instance's links added.
	 */
	public void updateEmbeddeds(EIInstance instance) {
		String uri = instance.getInstanceURI().toString();
		Model stored = ModelFactory.createDefaultModel();
		// The stored instance arrives as RDF/XML and is parsed into a fresh model, so changes
		// below touch only this copy until the update call.
		stored.read(new StringReader(provider.query(getSessionId(),
				DatatoolsSparqlQueryBuilder.getInstanceQuery(instance.getInstanceURI()))), null, "RDF/XML");
		Model sent = EIInstanceFactory.getInstance().convertToJenaModel(instance);
		Resource subject = stored.getResource(uri);
		// Only predicates the instance carries are touched. Stored values of any other predicate,
		// literals included, are kept as they are.
		for (Statement st : sent.listStatements(sent.getResource(uri), null, (RDFNode) null).toList()) {
			for (Statement old : stored.listStatements(subject, st.getPredicate(), (RDFNode) null).toList()) {
				// For a shared predicate, literal values and rdf:type values are dropped, while
				// links to other resources stay.
				if (old.getObject().isLiteral() || st.getPredicate().equals(RDF.type)) {
					stored.remove(old);
				}
			}
		}
		// The additions come after the removals so they are not themselves removed. A Jena model
		// holds each statement once, so a link that is sent again is not duplicated.
		stored.add(sent.listStatements(sent.getResource(uri), null, (RDFNode) null));
		provider.updateInstance(session, EIInstanceFactory.getInstance().create(instance.getInstanceURI(), stored), null);
	}

	/** @return the resources an ETL loaded from the file (their source file property is the file's name) */
	public String[] getResourcesOfFile(String fileName) {
		// str() lets a typed or plain file-name literal match. Only backslashes and double quotes
		// in the name are escaped.
		String query = "SELECT DISTINCT ?resource WHERE { ?resource <" + ETLOntologyConstants.SOURCE_FILE_URI
				+ "> ?f . FILTER(str(?f) = \"" + fileName.replace("\\", "\\\\").replace("\"", "\\\"") + "\") }";
		return ETLUtils.getInstanceURIFromXMLString(provider.query(getSessionId(), query));
	}

	/**
	 * The query, workflow and CRUD accessors all return the same provider.
	 */
	public RepositoryProvider getQueryProvider() {
		return provider;
	}

	public RepositoryProvider getWorkflowProvider() {
		return provider;
	}

	public RepositoryProvider getCrudProvider() {
		return provider;
	}
}
