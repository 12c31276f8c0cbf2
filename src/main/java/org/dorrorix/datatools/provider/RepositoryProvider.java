package org.dorrorix.datatools.provider;

import java.util.List;
import java.util.Map;

import org.dorrorix.datatools.SortByProperties;
import org.dorrorix.datatools.User;
import org.dorrorix.datatools.WorkFlowTransition;
import org.dorrorix.datatools.Workspace;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.search.provider.AuthSearchRequest;
import org.dorrorix.security.Session;

/**
 * The repository as the datatools see it: login, instances, queries, workspaces and workflow, and
 * the bulk data fixes. A session is the one {@link #login} returned (its session id and user); the
 * methods that take a session id string work the same for command-line callers that keep only the
 * id. Every failure is an unchecked
 * {@link org.dorrorix.services.repository.RepositoryProviderException}: UNAUTHORIZED for a refused
 * login or unknown session, UNEXPECTED_HTTP_STATUS with the repository's message for a refused
 * request (a stale edit token, a resource claimed by someone else, an existing URI).
 */
public interface RepositoryProvider {

    // ---- session

    /** Logs in to the repository; the returned user carries the new session id. */
    User login(String user, String password);

    /**
     * Ends the session's login on the repository.
     */
    void logout(Session session);

    User whoami(Session session);

    /** @return whether the repository answers at all (no login needed) */
    boolean isOnline();

    // ---- instances

    /** @return count new instance URIs minted by the repository in the configured namespace */
    List<EIURI> getNewInstanceID(Session session, int count);

    /** @return an empty instance of the class, with the given entity; null if the class is unknown */
    EIInstance getEmptyEIInstance(Session session, EIURI classUri, EIEntity instanceEntity);

    /** @return an empty instance of the class under a newly minted URI, with an empty label */
    EIInstance getEmptyEIInstance(Session session, EIURI classUri);

    /** @return the instance, or null if the repository holds no (typed, labelled) resource by that URI */
    EIInstance getInstance(Session session, EIURI instanceUri);

    /** getInstance with its workflow state, owner and creation date filled in */
    EIInstance getInstanceWithWorkflowState(Session session, EIURI instanceUri);

    /** Creates the instance in the workspace (null: the default workspace), in the draft state. */
    void createInstance(Session session, EIInstance instance, EIEntity workspaceEntity);

    /**
     * Replaces the instance's statements.
     * @param token the edit token the last update returned; null takes the repository's current one
     * @return the new edit token; a token that is not the current one is refused
     */
    String updateInstance(Session session, EIInstance instance, String token);

    /**
     * Deletes the instance from the repository.
     */
    void deleteInstance(Session session, EIURI instanceUri);

    /**
     * Same as the Session form, for callers that keep only the session id.
     */
    void deleteInstance(String sessionId, EIURI instanceUri);

    /** @return a new, not yet created instance under a new URI with the original's properties */
    EIInstance deepCopy(Session session, EIURI originalUri);

    // ---- queries

    /** @return the SPARQL results (XML) of a SELECT or ASK, or RDF/XML of a CONSTRUCT or DESCRIBE */
    String query(Session session, String sparql);

    /**
     * Same as the Session form, for callers that keep only the session id.
     */
    String query(String sessionId, String sparql);

    boolean askQuery(String sessionId, String sparqlAsk);

    /** @return the instances a SELECT binding ?s (resource), ?t (type), ?l (label) finds */
    List<EIInstanceMinimal> EIQuery(Session session, String query);

    /** getFilterQuery with strictOwnerFilter false */
    List<EIInstanceMinimal> getFilterQuery(Session session, EIURI classUri, EIURI state, EIURI lab);

    /**
     * @param classUri, state, lab each null or EIURI.NULL_EIURI for any; lab: resources referring to it
     * @param strictOwnerFilter only resources the session's user has claimed
     */
    List<EIInstanceMinimal> getFilterQuery(Session session, EIURI classUri, EIURI state, EIURI lab,
            boolean strictOwnerFilter);

    /** @return the resources having the given resource as an object */
    List<EIInstanceMinimal> referencedByQuery(Session session, EIURI resourceUri, boolean strictOwnerFilter);

    /** @return one page (request's start index and max results) of the resources of the request's type, state and lab */
    List<EIInstanceMinimal> listResources(Session session, AuthSearchRequest request, SortByProperties orderBy,
            boolean strictOwnerFilter);

    /**
     * listResources narrowed to the resources having resourceUri as an object; null: no narrowing.
     */
    List<EIInstanceMinimal> listReferencingResources(Session session, EIURI resourceUri, AuthSearchRequest request,
            SortByProperties orderBy, boolean strictOwnerFilter);

    /** @return the rdfs:label, or null */
    String retrieveLabel(Session session, EIURI uri);

    /** @return the dcterms:modified value of each resource that has one */
    Map<EIURI, String> getModifiedDates(Session session, List<EIURI> uris);

    // ---- workspaces and workflow

    List<Workspace> getWorkspaces(Session session);

    /** @param workspaceEntity null for every workspace */
    List<WorkFlowTransition> listWorkFlowTransitions(Session session, EIEntity workspaceEntity);

    /** Claims the resources for the session's user; @return those claimed */
    List<EIURI> claim(Session session, List<EIURI> uris);

    /**
     * Same as the Session form, for callers that keep only the session id.
     */
    List<EIURI> claim(String sessionId, List<EIURI> uris);

    /** Releases the session user's claims; @return those released */
    List<EIURI> release(Session session, List<EIURI> uris);

    /**
     * Same as the Session form, for callers that keep only the session id.
     */
    List<EIURI> release(String sessionId, List<EIURI> uris);

    /** Moves the resources along the transition (from its initial to its final state); @return those moved */
    List<EIURI> transition(Session session, List<EIURI> uris, EIEntity transitionEntity);

    /**
     * Same as the Session form; transitionEntity must not be null.
     */
    List<EIURI> transition(String sessionId, List<EIURI> uris, EIEntity transitionEntity);

    // ---- bulk data fixes (subject/predicate/object null: any). Object values match a resource's
    // URI or a literal's text; caseSensitive false compares literals ignoring case.

    /** For every ?s originalPredicate ?o with a resource ?o, writes ?o targetPredicate ?s instead; @return triples changed */
    int swapObjectAndSubject(String sessionId, EIURI targetPredicate, EIURI originalPredicate);

    /** @return how many triples got newObject in place of oldObject */
    int replaceObject(String sessionId, EIURI subject, EIURI predicate, String oldObject, String newObject,
            boolean caseSensitive);

    int replaceObjectByRegex(String sessionId, EIURI subject, EIURI predicate, String regex, String newObject);

    int replacePredicate(String sessionId, EIURI subject, EIURI oldPredicate, EIURI newPredicate, String object,
            boolean caseSensitive);

    int replaceObjectAndPredicate(String sessionId, EIURI subject, EIURI oldPredicate, EIURI newPredicate,
            String oldObject, String newObject, boolean caseSensitive);

    /** @return how many triples were deleted */
    int deleteTriples(String sessionId, EIURI subject, EIURI predicate, String object, boolean caseSensitive);

    /**
     * @param exactMatch false: the object only has to contain the value (ignoring case)
     * @return the resources that have a matching triple
     */
    List<EIInstanceMinimal> getResourcesToRepair(String sessionId, EIURI subject, EIURI predicate, String object,
            boolean exactMatch);

    /**
     * getResourcesToRepair matching the object by a regular expression instead of a value.
     */
    List<EIInstanceMinimal> getResourcesToRepairByRegex(String sessionId, EIURI subject, EIURI predicate,
            String regex);

    /**
     * Claims, moves along the transition and releases every resource of the type (null: any) in the
     * transition's initial state that has predicate with object (each null: any).
     * @return the resources moved
     */
    List<EIURI> transitionByConditions(String sessionId, EIURI type, EIURI predicate, String object,
            EIEntity transitionEntity);
}
