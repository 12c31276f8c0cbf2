package org.dorrorix.datatools.etl.server;

import java.util.ArrayList;
import java.util.List;

import org.dorrorix.datatools.User;
import org.dorrorix.datatools.config.DatatoolsConfiguration;
import org.dorrorix.datatools.provider.RepositoryProvider;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.jena.JenaEIInstanceFactory;
import org.dorrorix.security.Session;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

/**
 * The repository for the annotation-form ETL: a session of the configured user (datatools.repository.user),
 * new resource names, and the creation of the instances an ETL made.
 */
public class RepoService {

	private final DatatoolsConfiguration datatoolsConfiguration;
	private final RepositoryProvider provider;
	private final JenaEIInstanceFactory instanceFactory;
	private final Session session;

	public RepoService(DatatoolsConfiguration datatoolsConfiguration, RepositoryProvider provider,
			JenaEIInstanceFactory instanceFactory) {
		this.datatoolsConfiguration = datatoolsConfiguration;
		this.provider = provider;
		this.instanceFactory = instanceFactory;
		// The session is opened once, here, and reused for every later call.
		User user = provider.login(null, null);
		this.session = new Session(user.getSessionId(), null, user.getUserName(), user.getUserURI().toString());
	}

	public DatatoolsConfiguration getDatatoolsConfiguration() {
		return datatoolsConfiguration;
	}

	public RepositoryProvider getProvider() {
		return provider;
	}

	public Session getSession() {
		return session;
	}

	/**
	 * @return a resource of the given model under a URI newly minted by the repository
	 */
	public Resource getNewResourceFromRepository(Model model) {
		// One new ID is requested and the first one returned is used.
		return model.createResource(provider.getNewInstanceID(session, 1).get(0).toString());
	}

	/**
	 * Creates in the repository (default workspace, draft) each subject of the model that has a label
	 * and a type of the ontology.
	 * @return the instances created
	 */
	public List<EIInstance> createInstances(Model model) {
		List<EIInstance> created = new ArrayList<EIInstance>();
		// The grouped instances are flattened and created one by one. A failure partway through
		// leaves the earlier ones created.
		for (List<EIInstance> instances : instanceFactory.createExtended(model).values()) {
			for (EIInstance instance : instances) {
				provider.createInstance(session, instance, null);
				created.add(instance);
			}
		}
		return created;
	}
}
