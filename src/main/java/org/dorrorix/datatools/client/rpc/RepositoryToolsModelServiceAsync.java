/*
 * Declares the callback form of the repository RPC service for GWT client code. Each call returns
 * at once, and the result or the failure arrives later through the AsyncCallback's onSuccess or
 * onFailure. Calls with no server result take AsyncCallback<Void>. Most calls carry the caller's
 * Session first. login, isOnline, getRootSuperClass, getSuperClass, isModelClassURI,
 * getAllEquivalentClasses and getTopClassesAnotatedByDataModelCreate do not.
 */
package org.dorrorix.datatools.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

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
import org.dorrorix.search.provider.AuthSearchRequest;
import org.dorrorix.security.Session;

/**
 * Asynchronous counterpart of {@link RepositoryToolsModelService}: each method takes the same
 * parameters and the callback last.
 */
public interface RepositoryToolsModelServiceAsync {

    void createInstance(Session session, EIInstance instance, EIEntity workspaceEntity, AsyncCallback<Void> callback);

    void deleteInstance(Session session, EIURI instanceUri, AsyncCallback<Void> callback);

    /**
     * Unlike createInstance, this takes a token besides the instance and answers with a String
     * through the callback.
     */
    void updateInstance(Session session, EIInstance instance, String token, AsyncCallback<String> callback);

    /**
     * Takes plain credentials instead of a Session and answers with the User.
     */
    void login(String user, String password, AsyncCallback<User> callback);

    void logout(Session session, AsyncCallback<Void> callback);

    void whoami(Session session, AsyncCallback<User> callback);

    void isOnline(AsyncCallback<Boolean> callback);

    void EIQuery(Session session, String query, AsyncCallback<List<EIInstanceMinimal>> callback);

    /**
     * This overload of getEmptyEIInstance also takes the instance entity; the next one takes only
     * the class URI.
     */
    void getEmptyEIInstance(Session session, EIURI classUri, EIEntity instanceEntity, AsyncCallback<EIInstance> callback);

    void getEmptyEIInstance(Session session, EIURI classUri, AsyncCallback<EIInstance> callback);

    void deepCopy(Session session, EIURI originalUri, AsyncCallback<EIInstance> callback);

    /**
     * count is passed through to the server, and the answer is a list of URIs.
     */
    void getNewInstanceID(Session session, int count, AsyncCallback<List<EIURI>> callback);

    void query(Session session, String sparql, AsyncCallback<String> callback);

    void getInstance(Session session, EIURI instanceID, AsyncCallback<EIInstance> callback);

    void getFilterQuery(Session session, EIURI classUri, EIURI state, EIURI lab, AsyncCallback<List<EIInstanceMinimal>> callback);

    /**
     * Same as the previous getFilterQuery, with the strictOwnerFilter flag passed explicitly.
     */
    void getFilterQuery(Session session, EIURI classUri, EIURI state, EIURI lab, boolean strictOwnerFilter, AsyncCallback<List<EIInstanceMinimal>> callback);

    void retrieveLabel(Session session, EIURI uri, AsyncCallback<String> callback);

    void getRootSuperclassForInstanceUri(Session session, EIURI instanceUri, AsyncCallback<EIClass> callback);

    void getClassAndSuperclassesForInstanceUri(Session session, EIURI instanceUri, AsyncCallback<List<EIClass>> callback);

    void getRootSuperClass(EIClass eclass, AsyncCallback<EIClass> callback);

    void getSuperClass(EIClass eclass, AsyncCallback<EIClass> callback);

    /**
     * isModelClassURI accepts the URI either as a plain String or as an EIURI.
     */
    void isModelClassURI(String uri, AsyncCallback<Boolean> callback);

    void isModelClassURI(EIURI uri, AsyncCallback<Boolean> callback);

    void getWorkspaces(Session session, AsyncCallback<List<Workspace>> callback);

    void referencedByQuery(Session session, EIURI resourceUri, boolean strictOwnerFilter, AsyncCallback<List<EIInstanceMinimal>> callback);

    void getAllEquivalentClasses(List<EIProperty> propertiesToPopulate, AsyncCallback<List<EIProperty>> callback);

    void getTopClassesAnotatedByDataModelCreate(AsyncCallback<List<EIClass>> callback);

    /**
     * claim, release and transition each take a list of URIs and answer with a list of URIs.
     */
    void claim(Session session, List<EIURI> uris, AsyncCallback<List<EIURI>> callback);

    void getInstanceWithWorkflowState(Session session, EIURI instanceUri, AsyncCallback<EIInstance> callback);

    void listResources(Session session, AuthSearchRequest queryRequest, SortByProperties orderBy, boolean strictOwnerFilter, AsyncCallback<List<EIInstanceMinimal>> callback);

    /**
     * Takes the same request, sort order and owner filter as listResources, plus a resourceUri.
     */
    void listReferencingResources(Session session, EIURI resourceUri, AuthSearchRequest queryRequest, SortByProperties orderBy, boolean strictOwnerFilter, AsyncCallback<List<EIInstanceMinimal>> callback);

    void listWorkFlowTransitions(Session session, EIEntity workspaceEntity, AsyncCallback<List<WorkFlowTransition>> callback);

    void release(Session session, List<EIURI> uris, AsyncCallback<List<EIURI>> callback);

    void transition(Session session, List<EIURI> uris, EIEntity transitionEntity, AsyncCallback<List<EIURI>> callback);

    /**
     * Answers with a map from EIURI to String.
     */
    void getModifiedDates(Session session, List<EIURI> uris, AsyncCallback<Map<EIURI, String>> callback);
}
