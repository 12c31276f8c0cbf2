/*
 * Speaks to the repository over HTTP. Each public method turns its arguments into form fields,
 * sends them under a session id through the shared ConnectionManager, and parses the reply as
 * SPARQL XML results, RDF/XML, plain lines or a number. The methods that take a Session pass its
 * id to the session-id variants, and all requests go through the private query, select and post
 * helpers. Instance reads fetch an RDF/XML model with a SPARQL query and pick the wanted instance
 * out of what the instance factory builds from it; writes send the instance as N-Triples. A
 * session id comes from login, while isOnline makes and removes its own unauthenticated
 * connection.
 */
package org.dorrorix.datatools.jena;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.datatools.DatatoolsSparqlQueryBuilder;
import org.dorrorix.datatools.SortByProperties;
import org.dorrorix.datatools.User;
import org.dorrorix.datatools.WorkFlowTransition;
import org.dorrorix.datatools.Workspace;
import org.dorrorix.datatools.config.DatatoolsConfiguration;
import org.dorrorix.datatools.model.DataToolsEIOntModel;
import org.dorrorix.datatools.provider.RepositoryProvider;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.jena.JenaEIInstanceFactory;
import org.dorrorix.model.vocabulary.DCTERMS;
import org.dorrorix.model.vocabulary.EIREPO;
import org.dorrorix.search.provider.AuthSearchRequest;
import org.dorrorix.security.Session;
import org.dorrorix.services.authentication.AuthenticationManager;
import org.dorrorix.services.authentication.AuthenticationProvider;
import org.dorrorix.services.authentication.StandardAuthenticationProvider;
import org.dorrorix.services.connection.ConnectionManager;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.sparql.resultset.XMLInput;
import com.hp.hpl.jena.util.ResourceUtils;

/**
 * The repository over HTTP, at the configuration's repository URL (datatools.network.url), through
 * the session's connection in {@link ConnectionManager}; login with {@link StandardAuthenticationProvider}.
 * Paths below the URL: login, whoami (GET), logout (POST), sparql (POST query), newuri (POST count,
 * namespace), update (POST action=create|update|delete|gettoken, uri, rdf as N-TRIPLE, token,
 * workspace), workflow (POST action=claim|release|transition, uris one a line, transition),
 * bulk (POST action=find|replace|delete|swap, subject, predicate, object, regex, caseSensitive,
 * exact, newPredicate, newObject). Instance RDF is read with the JenaEIInstanceFactory.
 */
public class RESTRepositoryProvider implements RepositoryProvider {

    private static final Log log = LogFactory.getLog(RESTRepositoryProvider.class);
    /** idle time-out of a login */
    private static final long SESSION_TIMEOUT = 30 * 60 * 1000L;
    /**
     * Jena's format name for N-Triples, passed to Model.write when an instance is serialised for
     * create and update.
     */
    private static final String NTRIPLE = "N-TRIPLE";

    /**
     * The process-wide connection manager; each request names the connection it uses by session
     * id.
     */
    private final ConnectionManager connMgr = ConnectionManager.getInstance();
    /**
     * Logins made through this provider carry the 30-minute idle time-out given here.
     */
    private final AuthenticationProvider authProvider = new StandardAuthenticationProvider(SESSION_TIMEOUT);
    private final JenaEIInstanceFactory instanceFactory;
    private final String url;
    private final String namespace;
    private final String defaultUser;
    private final String defaultPassword;

    public RESTRepositoryProvider(DatatoolsConfiguration config, JenaEIInstanceFactory instanceFactory) {
        this.instanceFactory = instanceFactory;
        String u = config.getDatatoolsRepositoryURL();
        this.url = u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
        // The namespace is read once here and sent with every /newuri request, so minted URIs fall
        // in it.
        this.namespace = config.getDatatoolsRepositoryNamespace();
        this.defaultUser = config.getDefaultUser();
        this.defaultPassword = config.getDefaultPassword();
    }

    // ---- session

    /** A null user logs in with the configured user and password. */
    @Override
    public User login(String user, String password) {
        // A null user replaces both the user and the password with the configured defaults; a
        // password passed alongside a null user is ignored.
        if (user == null) {
            user = defaultUser;
            password = defaultPassword;
        }
        // A random UUID becomes the session id; the returned User carries it, and every later call
        // passes it back.
        String sessionId = UUID.randomUUID().toString();
        try {
            String userUri = AuthenticationManager.getInstance().logIn(authProvider, url + "/login", sessionId, user,
                    password, true);
            log.debug("logged in " + user + " as " + userUri);
            return new User(user, EIURI.create(userUri), sessionId);
        } catch (RuntimeException e) {
            // On a failed login, any connection provider registered under the new id is removed
            // before the exception is rethrown, so the unused id keeps nothing.
            connMgr.removeConnectionProvider(sessionId);
            throw e;
        }
    }

    @Override
    public void logout(Session session) {
        AuthenticationManager.getInstance().logOut(authProvider, url + "/logout", session.getSessionId());
    }

    @Override
    public User whoami(Session session) {
        // The whoami reply is a SPARQL XML result set; only its first solution is read, and it
        // must bind ?username as a literal and ?uri as a resource.
        String body = connMgr.openHttpGetConnection(url + "/whoami", session.getSessionId(), null, null)
                .getResponseBody();
        QuerySolution soln = ResultSetFactory.fromXML(body).nextSolution();
        return new User(soln.getLiteral("username").getString(), EIURI.create(soln.getResource("uri").getURI()),
                session.getSessionId());
    }

    @Override
    public boolean isOnline() {
        // The check uses its own connection under the fixed id "isOnline". "ASK {}" is sent only
        // to get some answer, any RuntimeException counts as offline, and the finally block
        // removes the connection in both cases.
        String sessionId = connMgr.createDefaultConnectionProviderWithoutAuthentication("isOnline");
        try {
            connMgr.openHttpGetConnection(url + "/sparql", sessionId, null, fields("query", "ASK {}"));
            return true;
        } catch (RuntimeException e) {
            log.warn("repository " + url + " is not online: " + e.getMessage());
            return false;
        } finally {
            connMgr.removeConnectionProvider(sessionId);
        }
    }

    // ---- instances

    @Override
    public List<EIURI> getNewInstanceID(Session session, int count) {
        // The reply is a SPARQL result set; each row's ?uri becomes one EIURI, in reply order,
        // whatever count was asked for.
        ResultSet results = ResultSetFactory.fromXML(post(session.getSessionId(), "/newuri", "count",
                String.valueOf(count), "namespace", namespace));
        List<EIURI> uris = new ArrayList<EIURI>();
        while (results.hasNext()) {
            uris.add(EIURI.create(results.next().getResource("uri").getURI()));
        }
        return uris;
    }

    @Override
    public EIInstance getEmptyEIInstance(Session session, EIURI classUri, EIEntity instanceEntity) {
        // The session is not used; the empty instance is built locally by the instance factory.
        return EIInstanceFactory.getInstance().createEmpty(classUri, instanceEntity);
    }

    @Override
    public EIInstance getEmptyEIInstance(Session session, EIURI classUri) {
        // One URI is minted through /newuri and paired with an empty label.
        return getEmptyEIInstance(session, classUri, EIEntity.create(getNewInstanceID(session, 1).get(0), ""));
    }

    @Override
    public EIInstance getInstance(Session session, EIURI instanceUri) {
        // Returns null when the fetched model holds no instance with this URI.
        return toInstance(instanceUri, getInstanceModel(session.getSessionId(), instanceUri));
    }

    @Override
    public EIInstance getInstanceWithWorkflowState(Session session, EIURI instanceUri) {
        // The model is fetched once and used both to build the instance and to read its workflow
        // metadata.
        Model model = getInstanceModel(session.getSessionId(), instanceUri);
        EIInstance instance = toInstance(instanceUri, model);
        if (instance != null) {
            Resource r = model.getResource(instanceUri.toString());
            // Each of state, owner and creation date may be absent, which leaves the instance's
            // field null. The state and owner must be resources and the date a literal, since
            // getResource and getString are called on them.
            Statement state = r.getProperty(model.createProperty(EIREPO.hasWorkflowState.getURI()));
            Statement owner = r.getProperty(model.createProperty(EIREPO.hasWorkflowOwner.getURI()));
            Statement created = r.getProperty(model.createProperty(DCTERMS.created.getURI()));
            instance.setWFState(state == null ? null : EIURI.create(state.getResource().getURI()));
            instance.setWFOwner(owner == null ? null : EIURI.create(owner.getResource().getURI()));
            instance.setCreationDate(created == null ? null : created.getString());
        }
        return instance;
    }

    @Override
    public void createInstance(Session session, EIInstance instance, EIEntity workspaceEntity) {
        // With a null workspace, the workspace field is left out of the request, because fields
        // drops null values.
        post(session.getSessionId(), "/update", "action", "create", "uri", instance.getInstanceURI().toString(),
                "rdf", toNTriples(instance), "workspace",
                workspaceEntity == null ? null : workspaceEntity.getURI().toString());
    }

    @Override
    public String updateInstance(Session session, EIInstance instance, String token) {
        String uri = instance.getInstanceURI().toString();
        if (token == null) {
            // Without a token, the current one is fetched first with action=gettoken. The update
            // then goes through against whatever state the repository now holds.
            token = post(session.getSessionId(), "/update", "action", "gettoken", "uri", uri).trim();
        }
        // The reply body, trimmed, is the new edit token that the caller passes to the next
        // update.
        return post(session.getSessionId(), "/update", "action", "update", "uri", uri, "rdf", toNTriples(instance),
                "token", token).trim();
    }

    @Override
    public void deleteInstance(Session session, EIURI instanceUri) {
        deleteInstance(session.getSessionId(), instanceUri);
    }

    @Override
    public void deleteInstance(String sessionId, EIURI instanceUri) {
        post(sessionId, "/update", "action", "delete", "uri", instanceUri.toString());
    }

    /** The copy keeps the original's types, label and properties, but none of its workflow metadata. */
    @Override
    public EIInstance deepCopy(Session session, EIURI originalUri) {
        // An empty model, meaning the repository returned nothing for this URI, yields null before
        // any URI is minted.
        Model model = getInstanceModel(session.getSessionId(), originalUri);
        if (model.isEmpty()) {
            return null;
        }
        for (String metadata : new String[] { EIREPO.hasWorkflowState.getURI(), EIREPO.hasWorkflowOwner.getURI(),
                DCTERMS.created.getURI(), DCTERMS.modified.getURI(), DCTERMS.creator.getURI() }) {
            // removeAll with a null subject and object drops these properties from every subject
            // in the model, not only from the original.
            model.removeAll(null, model.createProperty(metadata), null);
        }
        // The copy's URI is minted only after the model is known to be non-empty.
        EIURI copyUri = getNewInstanceID(session, 1).get(0);
        // renameResource rewrites every statement that has the original as subject or object to
        // use the copy's URI. The copy exists only in memory until createInstance is called with
        // it.
        ResourceUtils.renameResource(model.getResource(originalUri.toString()), copyUri.toString());
        return toInstance(copyUri, model);
    }

    // ---- queries

    @Override
    public String query(Session session, String sparql) {
        return query(session.getSessionId(), sparql);
    }

    @Override
    public String query(String sessionId, String sparql) {
        // Every query is posted to /sparql. The reply is returned as the repository sends it and
        // parsed by the caller: XML results for select, askQuery and toMinimal, and RDF/XML for
        // getInstanceModel.
        return post(sessionId, "/sparql", "query", sparql);
    }

    @Override
    public boolean askQuery(String sessionId, String sparqlAsk) {
        // The reply must be a SPARQL XML boolean result, as an ASK query gives.
        return XMLInput.booleanFromXML(query(sessionId, sparqlAsk));
    }

    @Override
    public List<EIInstanceMinimal> EIQuery(Session session, String query) {
        return toMinimal(query(session, query));
    }

    @Override
    public List<EIInstanceMinimal> getFilterQuery(Session session, EIURI classUri, EIURI state, EIURI lab) {
        return getFilterQuery(session, classUri, state, lab, false);
    }

    @Override
    public List<EIInstanceMinimal> getFilterQuery(Session session, EIURI classUri, EIURI state, EIURI lab,
            boolean strictOwnerFilter) {
        // No sort order and paging values of 0 and 0 are passed. The owner is null unless
        // strictOwnerFilter is set.
        return toMinimal(query(session, DatatoolsSparqlQueryBuilder.getResourceListQuery(classUri, state, lab,
                owner(session, strictOwnerFilter), null, null, 0, 0)));
    }

    @Override
    public List<EIInstanceMinimal> referencedByQuery(Session session, EIURI resourceUri, boolean strictOwnerFilter) {
        // Only the referenced resource and the owner narrow the list; class, state and lab are
        // null.
        return toMinimal(query(session, DatatoolsSparqlQueryBuilder.getResourceListQuery(null, null, null,
                owner(session, strictOwnerFilter), resourceUri, null, 0, 0)));
    }

    @Override
    public List<EIInstanceMinimal> listResources(Session session, AuthSearchRequest request, SortByProperties orderBy,
            boolean strictOwnerFilter) {
        // Same as listReferencingResources with a null resource, so no reference condition is
        // added.
        return listReferencingResources(session, null, request, orderBy, strictOwnerFilter);
    }

    @Override
    public List<EIInstanceMinimal> listReferencingResources(Session session, EIURI resourceUri,
            AuthSearchRequest request, SortByProperties orderBy, boolean strictOwnerFilter) {
        // Type, state, lab and paging come from the request, the sort from orderBy, and the owner
        // from the strict flag.
        return toMinimal(query(session, DatatoolsSparqlQueryBuilder.getResourceListQuery(request.getBindingType(),
                request.getWorkflowState(), request.getLab(), owner(session, strictOwnerFilter), resourceUri, orderBy,
                request.getStartIndex(), request.getMaxResults())));
    }

    @Override
    public String retrieveLabel(Session session, EIURI uri) {
        ResultSet results = select(session.getSessionId(), DatatoolsSparqlQueryBuilder.getLabelQuery(uri));
        // Only the first row's ?l is used; no rows gives null.
        return results.hasNext() ? results.next().getLiteral("l").getString() : null;
    }

    @Override
    public Map<EIURI, String> getModifiedDates(Session session, List<EIURI> uris) {
        Map<EIURI, String> dates = new LinkedHashMap<EIURI, String>();
        // An empty list returns an empty map without sending a request.
        if (uris.isEmpty()) {
            return dates;
        }
        // The map keeps the order of the reply rows (LinkedHashMap); URIs without a
        // dcterms:modified row are simply absent.
        ResultSet results = select(session.getSessionId(), DatatoolsSparqlQueryBuilder.getModifiedDatesQuery(uris));
        while (results.hasNext()) {
            QuerySolution soln = results.next();
            dates.put(EIURI.create(soln.getResource("s").getURI()), soln.getLiteral("date").getString());
        }
        return dates;
    }

    // ---- workspaces and workflow

    @Override
    public List<Workspace> getWorkspaces(Session session) {
        List<Workspace> workspaces = new ArrayList<Workspace>();
        ResultSet results = select(session.getSessionId(), DatatoolsSparqlQueryBuilder.getWorkspacesQuery());
        while (results.hasNext()) {
            QuerySolution soln = results.next();
            // Each row must bind ?uri as a resource and ?label as a literal.
            workspaces.add(new Workspace(EIEntity.create(soln.getResource("uri").getURI(),
                    soln.getLiteral("label").getString())));
        }
        return workspaces;
    }

    @Override
    public List<WorkFlowTransition> listWorkFlowTransitions(Session session, EIEntity workspaceEntity) {
        // A null workspace entity becomes a null workspace URI, which is handed to the query
        // builder.
        return listWorkFlowTransitions(session.getSessionId(), workspaceEntity == null ? null : workspaceEntity.getURI());
    }

    private List<WorkFlowTransition> listWorkFlowTransitions(String sessionId, EIURI workspace) {
        List<WorkFlowTransition> transitions = new ArrayList<WorkFlowTransition>();
        ResultSet results = select(sessionId, DatatoolsSparqlQueryBuilder.getWorkflowTransitionsQuery(workspace));
        while (results.hasNext()) {
            QuerySolution soln = results.next();
            // Each row binds ?uri and ?label for the transition itself, and ?from, ?to and ?ws,
            // which are turned into entities through EIREPO.
            transitions.add(new WorkFlowTransition(EIEntity.create(soln.getResource("uri").getURI(),
                    soln.getLiteral("label").getString()), EIREPO.getEntityFromUri(soln.getResource("from").getURI()),
                    EIREPO.getEntityFromUri(soln.getResource("to").getURI()),
                    EIREPO.getEntityFromUri(soln.getResource("ws").getURI())));
        }
        return transitions;
    }

    @Override
    public List<EIURI> claim(Session session, List<EIURI> uris) {
        return claim(session.getSessionId(), uris);
    }

    @Override
    public List<EIURI> claim(String sessionId, List<EIURI> uris) {
        // claim and release pass a null transition, which fields drops from the request.
        return workflow(sessionId, "claim", uris, null);
    }

    @Override
    public List<EIURI> release(Session session, List<EIURI> uris) {
        return release(session.getSessionId(), uris);
    }

    @Override
    public List<EIURI> release(String sessionId, List<EIURI> uris) {
        return workflow(sessionId, "release", uris, null);
    }

    @Override
    public List<EIURI> transition(Session session, List<EIURI> uris, EIEntity transitionEntity) {
        return transition(session.getSessionId(), uris, transitionEntity);
    }

    @Override
    public List<EIURI> transition(String sessionId, List<EIURI> uris, EIEntity transitionEntity) {
        // transitionEntity must be non-null, as its URI is read here.
        return workflow(sessionId, "transition", uris, transitionEntity.getURI().toString());
    }

    private List<EIURI> workflow(String sessionId, String action, List<EIURI> uris, String transition) {
        StringBuilder lines = new StringBuilder();
        // The URIs are sent as one field, one per line with a trailing newline; e.g. [a, b]
        // becomes "a\nb\n".
        for (EIURI uri : uris) {
            lines.append(uri).append('\n');
        }
        List<EIURI> done = new ArrayList<EIURI>();
        // The reply lists the URIs the repository acted on, one per line. Lines are trimmed and
        // blank ones skipped, so trailing newlines and carriage returns leave no empty entries.
        for (String line : post(sessionId, "/workflow", "action", action, "uris", lines.toString(), "transition",
                transition).split("\n")) {
            if (line.trim().length() > 0) {
                done.add(EIURI.create(line.trim()));
            }
        }
        return done;
    }

    // ---- bulk data fixes

    @Override
    public int swapObjectAndSubject(String sessionId, EIURI targetPredicate, EIURI originalPredicate) {
        // Swap sends originalPredicate as predicate and targetPredicate as newPredicate, with no
        // subject or object and caseSensitive true.
        return bulk(sessionId, "swap", null, originalPredicate, null, null, true, null, targetPredicate, null);
    }

    @Override
    public int replaceObject(String sessionId, EIURI subject, EIURI predicate, String oldObject, String newObject,
            boolean caseSensitive) {
        // Plain replace: oldObject is the match value and newObject the replacement. The exact and
        // regex fields are null, so they are not sent.
        return bulk(sessionId, "replace", subject, predicate, oldObject, null, caseSensitive, null, null, newObject);
    }

    @Override
    public int replaceObjectByRegex(String sessionId, EIURI subject, EIURI predicate, String regex, String newObject) {
        // Regex replace sends the pattern as regex with no object field, and always caseSensitive
        // true.
        return bulk(sessionId, "replace", subject, predicate, null, regex, true, null, null, newObject);
    }

    @Override
    public int replacePredicate(String sessionId, EIURI subject, EIURI oldPredicate, EIURI newPredicate,
            String object, boolean caseSensitive) {
        // Only the predicate changes here: object narrows the match, and newObject is null, so it
        // is not sent.
        return bulk(sessionId, "replace", subject, oldPredicate, object, null, caseSensitive, null, newPredicate, null);
    }

    @Override
    public int replaceObjectAndPredicate(String sessionId, EIURI subject, EIURI oldPredicate, EIURI newPredicate,
            String oldObject, String newObject, boolean caseSensitive) {
        // Both predicate and object are changed in one request.
        return bulk(sessionId, "replace", subject, oldPredicate, oldObject, null, caseSensitive, null, newPredicate,
                newObject);
    }

    @Override
    public int deleteTriples(String sessionId, EIURI subject, EIURI predicate, String object, boolean caseSensitive) {
        // Delete sends just the match fields and caseSensitive.
        return bulk(sessionId, "delete", subject, predicate, object, null, caseSensitive, null, null, null);
    }

    @Override
    public List<EIInstanceMinimal> getResourcesToRepair(String sessionId, EIURI subject, EIURI predicate,
            String object, boolean exactMatch) {
        // exactMatch is sent twice: as caseSensitive and as exact ("true" or "false"). So
        // exactMatch false also asks for a case-insensitive match. The reply is parsed like a
        // SELECT binding ?s, ?t and ?l.
        return toMinimal(post(sessionId, "/bulk", bulkFields("find", subject, predicate, object, null, exactMatch,
                String.valueOf(exactMatch), null, null)));
    }

    @Override
    public List<EIInstanceMinimal> getResourcesToRepairByRegex(String sessionId, EIURI subject, EIURI predicate,
            String regex) {
        // Regex find sends caseSensitive true and no exact field.
        return toMinimal(post(sessionId, "/bulk", bulkFields("find", subject, predicate, null, regex, true, null, null,
                null)));
    }

    @Override
    public List<EIURI> transitionByConditions(String sessionId, EIURI type, EIURI predicate, String object,
            EIEntity transitionEntity) {
        EIURI from = null;
        // Transitions of every workspace are scanned for one with this URI; if several match, the
        // last one's from state is kept.
        for (WorkFlowTransition t : listWorkFlowTransitions(sessionId, null)) {
            if (t.getEntity().getURI().equals(transitionEntity.getURI())) {
                from = t.getFromState().getURI();
            }
        }
        if (from == null) {
            // An unknown transition fails here, before any request that changes data.
            throw new IllegalArgumentException("No such workflow transition: " + transitionEntity.getURI());
        }
        List<EIURI> uris = new ArrayList<EIURI>();
        ResultSet results = select(sessionId,
                DatatoolsSparqlQueryBuilder.getResourcesByConditionsQuery(from, type, predicate, object));
        while (results.hasNext()) {
            uris.add(EIURI.create(results.next().getResource("s").getURI()));
        }
        if (uris.isEmpty()) {
            // With no matching resources, nothing is claimed or moved.
            return uris;
        }
        // Only the resources the claim succeeded for are moved, and only the moved ones are
        // released afterwards.
        List<EIURI> moved = transition(sessionId, claim(sessionId, uris), transitionEntity);
        release(sessionId, moved);
        return moved;
    }

    private int bulk(String sessionId, String action, EIURI subject, EIURI predicate, String object, String regex,
            boolean caseSensitive, String exact, EIURI newPredicate, String newObject) {
        // The /bulk reply of a changing action is a count; it is trimmed before parsing, and a
        // reply that is not an integer throws NumberFormatException.
        return Integer.parseInt(post(sessionId, "/bulk", bulkFields(action, subject, predicate, object, regex,
                caseSensitive, exact, newPredicate, newObject)).trim());
    }

    private static Map<String, String> bulkFields(String action, EIURI subject, EIURI predicate, String object,
            String regex, boolean caseSensitive, String exact, EIURI newPredicate, String newObject) {
        // caseSensitive is always sent as "true" or "false"; the other fields are sent only when
        // non-null, since fields drops null values.
        return fields("action", action, "subject", str(subject), "predicate", str(predicate), "object", object, "regex",
                regex, "caseSensitive", String.valueOf(caseSensitive), "exact", exact, "newPredicate",
                str(newPredicate), "newObject", newObject);
    }

    // ---- helpers

    private Model getInstanceModel(String sessionId, EIURI instanceUri) {
        // The instance query's reply is read as RDF/XML with no base URI, so that query must
        // produce a graph. A reply with no triples leaves the model empty.
        Model model = ModelFactory.createDefaultModel();
        model.read(new StringReader(query(sessionId, DatatoolsSparqlQueryBuilder.getInstanceQuery(instanceUri))),
                null, "RDF/XML");
        return model;
    }

    private EIInstance toInstance(EIURI instanceUri, Model model) {
        // createExtended returns lists of instances grouped in a map. All of them are scanned, and
        // the first with the wanted URI is returned, or null if none has it.
        for (List<EIInstance> instances : instanceFactory.createExtended(model).values()) {
            for (EIInstance instance : instances) {
                if (instance.getInstanceURI().equals(instanceUri)) {
                    return instance;
                }
            }
        }
        return null;
    }

    private static String toNTriples(EIInstance instance) {
        StringWriter out = new StringWriter();
        // The instance is converted to a Jena model and written out as N-Triples text for the rdf
        // field.
        EIInstanceFactory.getInstance().convertToJenaModel(instance).write(out, NTRIPLE);
        return out.toString();
    }

    /** Rows binding ?s, ?t, ?l; one per resource (its first type of the ontology), others skipped. */
    private static List<EIInstanceMinimal> toMinimal(String sparqlXml) {
        // LinkedHashMap keeps resources in the order of their first usable row.
        Map<EIURI, EIInstanceMinimal> instances = new LinkedHashMap<EIURI, EIInstanceMinimal>();
        ResultSet results = ResultSetFactory.fromXML(sparqlXml);
        while (results.hasNext()) {
            QuerySolution soln = results.next();
            // Rows lacking any of ?s, ?t or ?l are dropped.
            if (!soln.contains("s") || !soln.contains("t") || !soln.contains("l")) {
                continue;
            }
            EIURI uri = EIURI.create(soln.getResource("s").getURI());
            // A resource already added is skipped. A type unknown to the ontology model also skips
            // the row, so a later row can still add that resource: rows (s1, unknown type) then
            // (s1, tA) give s1 with type tA.
            EIClass type = instances.containsKey(uri) ? null
                    : DataToolsEIOntModel.INSTANCE.getClass(EIURI.create(soln.getResource("t").getURI()));
            if (type != null) {
                EIInstanceMinimal instance = EIInstanceMinimal.create(type.getEntity(),
                        EIEntity.create(uri, soln.getLiteral("l").getString()));
                List<EIClass> supers = type.getSuperClasses();
                // The root superclass is the type's first superclass, or the type itself when it
                // has none.
                instance.setDataModelRootSuperClass(supers == null || supers.isEmpty() ? type.getEntity()
                        : supers.get(0).getEntity());
                instances.put(uri, instance);
            }
        }
        return new ArrayList<EIInstanceMinimal>(instances.values());
    }

    private EIURI owner(Session session, boolean strictOwnerFilter) {
        // Without the strict filter, no owner is passed, so resources of every owner are listed.
        if (!strictOwnerFilter) {
            return null;
        }
        String userId = AuthenticationManager.getInstance().getUserId(session.getSessionId());
        // The authentication manager's user id for the session is preferred; the session's user
        // URI is the fallback.
        return EIURI.create(userId != null ? userId : session.getUserURI());
    }

    private ResultSet select(String sessionId, String sparql) {
        // The query reply is parsed as SPARQL XML results, so only SELECT queries fit here.
        return ResultSetFactory.fromXML(query(sessionId, sparql));
    }

    private String post(String sessionId, String path, String... nameValues) {
        return post(sessionId, path, fields(nameValues));
    }

    private String post(String sessionId, String path, Map<String, String> fields) {
        // The response body is returned as text; the path is appended to the trimmed repository
        // URL.
        return connMgr.openHttpPostConnection(url + path, sessionId, null, fields).getResponseBody();
    }

    /** @return the name/value pairs that have a value */
    private static Map<String, String> fields(String... nameValues) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        // Arguments are read as name/value pairs, so their count must be even; an odd count reads
        // past the end and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2) {
            // A pair with a null value is dropped, e.g. fields("a", "1", "b", null) gives {a=1};
            // insertion order is kept.
            if (nameValues[i + 1] != null) {
                fields.put(nameValues[i], nameValues[i + 1]);
            }
        }
        return fields;
    }

    private static String str(EIURI uri) {
        // Maps a null URI to null so that fields drops the field.
        return uri == null ? null : uri.toString();
    }
}
