/*
 * Walks a repository through RESTRepositoryProvider from the command line, printing each result.
 * The properties file configures the provider, and the RDF file's subjects are renamed to fresh
 * IDs and created as instances. The second of these is read, updated with edit tokens, moved out
 * of draft, bulk-fixed and deleted. The session from login is used throughout, and the edit token
 * of one update feeds the next.
 */
package org.dorrorix.datatools.jena;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.dorrorix.datatools.User;
import org.dorrorix.datatools.WorkFlowTransition;
import org.dorrorix.datatools.Workspace;
import org.dorrorix.datatools.config.DatatoolsConfiguration;
import org.dorrorix.datatools.model.DataToolsEIOntModel;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.jena.JenaEIInstanceFactory;
import org.dorrorix.model.jena.JenaEIModelProvider;
import org.dorrorix.model.vocabulary.EIREPO;
import org.dorrorix.security.Session;
import org.dorrorix.services.repository.RepositoryProviderException;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.util.FileManager;
import com.hp.hpl.jena.util.ResourceUtils;

/**
 * Example (README): through RESTRepositoryProvider, logs in, creates the instances of an RDF file
 * under new URIs, reads one back, updates it (then once more with a stale edit token, which is
 * refused), sends it through the workflow, runs a bulk fix, deletes it and logs out.
 * Arguments: DATATOOLS_PROP_FILE INSTANCES_RDF_FILE
 */
public class RepositoryExample {

    public static void main(String[] args) throws Exception {
        RESTRepositoryProvider provider = new RESTRepositoryProvider(new DatatoolsConfiguration(new File(args[0])),
                new JenaEIInstanceFactory(new JenaEIModelProvider(DataToolsEIOntModel.INSTANCE)));
        System.out.println("online: " + provider.isOnline());
        // No user name or password is passed; the returned User supplies the session id, name and
        // URI for the Session.
        User user = provider.login(null, null);
        Session session = new Session(user.getSessionId(), null, user.getUserName(), user.getUserURI().toString());
        System.out.println("logged in: " + user + ", whoami: " + provider.whoami(session));

        Model rdf = FileManager.get().loadModel(args[1]);
        // The set is sorted and has no duplicates, so each run maps the same subject to the same
        // position. Every subject must have a URI, since TreeSet rejects a blank node's null URI.
        TreeSet<String> subjects = new TreeSet<String>();
        rdf.listSubjects().forEachRemaining(s -> subjects.add(s.getURI()));
        // One new ID is fetched per subject: with subjects x and y sorted, x is renamed to ids[0]
        // and y to ids[1].
        List<EIURI> ids = provider.getNewInstanceID(session, subjects.size());
        int i = 0;
        for (String subject : subjects) {
            // renameResource rewrites the subject everywhere in the model, also where it is an
            // object, so links between the instances follow the new IDs.
            ResourceUtils.renameResource(rdf.getResource(subject), ids.get(i++).toString());
        }
        // The first workspace receives every instance; with no workspace at all, the run ends
        // here.
        Workspace workspace = provider.getWorkspaces(session).get(0);
        // The renamed model is turned into instances grouped in lists, and each instance is
        // created in order.
        for (List<EIInstance> instances : new JenaEIInstanceFactory(new JenaEIModelProvider(DataToolsEIOntModel.INSTANCE))
                .createExtended(rdf).values()) {
            for (EIInstance instance : instances) {
                provider.createInstance(session, instance, workspace.getEntity());
                System.out.println("created in " + workspace + ": " + instance.getInstanceURI() + " "
                        + instance.getInstanceLabel());
            }
        }
        // This is the second sorted subject, so the file needs at least two subjects.
        EIURI scope = ids.get(1);

        EIInstance instance = provider.getInstanceWithWorkflowState(session, scope);
        System.out.println("read back: " + instance.getInstanceLabel() + ", state " + instance.getWFState()
                + ", created " + instance.getCreationDate());
        instance.getEntity().setLabel("Zeiss LSM 880 confocal");
        // The first update sends no token. Its returned token lets the second update through,
        // after which that token is stale and the third call is expected to fail.
        String token = provider.updateInstance(session, instance, null);
        System.out.println("updated, label now: " + provider.retrieveLabel(session, scope) + "; edit token " + token);
        String next = provider.updateInstance(session, instance, token);
        System.out.println("updated again with that token; new token " + next);
        try {
            provider.updateInstance(session, instance, token);
            System.out.println("stale token accepted (wrong)");
        } catch (RepositoryProviderException e) {
            System.out.println("update with the stale token refused: " + e.getMessage());
        }

        List<EIURI> uris = Arrays.asList(scope);
        for (WorkFlowTransition t : provider.listWorkFlowTransitions(session, workspace.getEntity())) {
            System.out.println("transition " + t);
            // For each transition out of draft, the instance is claimed, moved and released,
            // printing the URIs each step returns.
            if (t.getFromState().equals(EIREPO.draftState.getEntity())) {
                System.out.println("claimed " + provider.claim(session, uris) + ", moved "
                        + provider.transition(session, uris, t.getEntity()) + ", released " + provider.release(session, uris));
            }
        }
        System.out.println("state now: " + provider.getInstanceWithWorkflowState(session, scope).getWFState());

        EIURI modelNumber = EIURI.create("http://purl.obolibrary.org/obo/ERO_0000050");
        // The false flag ignores case, so a model number such as lsm 880 is rewritten to exactly
        // LSM 880; the count is of changed triples.
        System.out.println("bulk fix, model number 'lsm 880' -> 'LSM 880' (ignoring case): "
                + provider.replaceObject(user.getSessionId(), null, modelNumber, "LSM 880", "LSM 880", false)
                + " triple(s) changed");
        System.out.println("model number now: " + provider.getInstance(session, scope).getDatatypeProperties());

        // The release above dropped the claim, so it is taken again before the delete.
        provider.claim(session, uris);
        provider.deleteInstance(session, scope);
        // A deleted instance reads back as null.
        System.out.println("deleted; read back: " + provider.getInstance(session, scope));
        provider.logout(session);
        System.out.println("logged out");
    }
}
