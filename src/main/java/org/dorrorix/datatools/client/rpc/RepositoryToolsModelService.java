/*
 * Declares the GWT RPC calls the datatools client makes to the repository and ontology. GWT.create
 * on this interface yields the asynchronous proxy that ClientRepositoryToolsManager and
 * ClientOntologyToolsManager call, and the relative path is resolved against the module base URL.
 * Calls that take a Session act for the user behind it: login returns a User whose session id the
 * client wraps into a Session before any other such call. Exceptions thrown on the server arrive
 * in the callback's onFailure.
 */
package org.dorrorix.datatools.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;
import java.util.Map;

import org.dorrorix.datatools.SortByProperties;
import org.dorrorix.datatools.User;
import org.dorrorix.datatools.WorkFlowTransition;
import org.dorrorix.datatools.Workspace;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.gwt.rpc.LoggedException;
import org.dorrorix.search.provider.AuthSearchRequest;
import org.dorrorix.security.Session;

/**
 * The repository and ontology service of the datatools client, served by
 * RepositoryToolsModelServlet at /datatools/repository (beside DataManagmentService's
 * /datatools/managment).
 */
@RemoteServiceRelativePath("../datatools/repository")
public interface RepositoryToolsModelService extends RemoteService {

    /**
     * ClientRepositoryToolsManager passes a null workspace entity, which its comment describes as
     * storing in the default workspace.
     */
    void createInstance(Session session, EIInstance instance, EIEntity workspaceEntity) throws Exception;

    void deleteInstance(Session session, EIURI instanceUri) throws Exception;

    /**
     * The client passes a null token and ignores the returned string.
     */
    String updateInstance(Session session, EIInstance instance, String token) throws Exception;

    /**
     * The client calls this with a null name and password to log in with the server's configured
     * account; a thrown exception makes it report loginRequired.
     */
    User login(String user, String password) throws Exception;

    void logout(Session session) throws Exception;

    User whoami(Session session) throws Exception;

    boolean isOnline();

    List<EIInstanceMinimal> EIQuery(Session session, String query) throws Exception;

    EIInstance getEmptyEIInstance(Session session, EIURI classUri, EIEntity instanceEntity) throws Exception;

    /**
     * Used by the client for new forms; a null answer is treated there as a failure.
     */
    EIInstance getEmptyEIInstance(Session session, EIURI classUri) throws Exception;

    EIInstance deepCopy(Session session, EIURI originalUri) throws Exception;

    List<EIURI> getNewInstanceID(Session session, int count) throws Exception;

    String query(Session session, String sparql) throws Exception;

    EIInstance getInstance(Session session, EIURI instanceID) throws Exception;

    /**
     * The client's resource list calls this with state and lab left null.
     */
    List<EIInstanceMinimal> getFilterQuery(Session session, EIURI classUri, EIURI state, EIURI lab) throws Exception;

    List<EIInstanceMinimal> getFilterQuery(Session session, EIURI classUri, EIURI state, EIURI lab,
            boolean strictOwnerFilter) throws Exception;

    String retrieveLabel(Session session, EIURI uri) throws Exception;

    EIClass getRootSuperclassForInstanceUri(Session session, EIURI instanceUri) throws Exception;

    List<EIClass> getClassAndSuperclassesForInstanceUri(Session session, EIURI instanceUri) throws Exception;

    EIClass getRootSuperClass(EIClass eclass) throws LoggedException;

    EIClass getSuperClass(EIClass eclass) throws LoggedException;

    boolean isModelClassURI(String uri);

    boolean isModelClassURI(EIURI uri);

    List<Workspace> getWorkspaces(Session session) throws Exception;

    List<EIInstanceMinimal> referencedByQuery(Session session, EIURI resourceUri, boolean strictOwnerFilter)
            throws Exception;

    List<EIProperty> getAllEquivalentClasses(List<EIProperty> propertiesToPopulate);

    /**
     * Takes no Session; the client treats a null answer as an empty list and caches only non-null
     * answers.
     */
    List<EIClass> getTopClassesAnotatedByDataModelCreate();

    List<EIURI> claim(Session session, List<EIURI> uris) throws Exception;

    EIInstance getInstanceWithWorkflowState(Session session, EIURI instanceUri) throws Exception;

    /**
     * orderBy values map to the list query variables: label to l, type to t, status to state,
     * owner to own, date to date.
     */
    List<EIInstanceMinimal> listResources(Session session, AuthSearchRequest queryRequest, SortByProperties orderBy,
            boolean strictOwnerFilter) throws Exception;

    List<EIInstanceMinimal> listReferencingResources(Session session, EIURI resourceUri,
            AuthSearchRequest queryRequest, SortByProperties orderBy, boolean strictOwnerFilter) throws Exception;

    List<WorkFlowTransition> listWorkFlowTransitions(Session session, EIEntity workspaceEntity) throws Exception;

    List<EIURI> release(Session session, List<EIURI> uris) throws Exception;

    List<EIURI> transition(Session session, List<EIURI> uris, EIEntity transitionEntity) throws Exception;

    Map<EIURI, String> getModifiedDates(Session session, List<EIURI> uris) throws Exception;
}
