/*
 * Exercises RESTRepositoryProvider against a StubServer loaded from stubs/data/repository.ttl. It
 * covers sign-in and sign-out; creating, reading, updating with edit tokens, claiming,
 * deep-copying and deleting instances; filtered and paged queries; workflow transitions; and bulk
 * triple fixes. setUp starts a new stub for every test, builds the provider from an in-memory
 * configuration and logs alice in, so instances made in one test never show up in another.
 * Instances are made through create, and results are compared as ordered URI lists through uris.
 */
package org.dorrorix.datatools.jena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dorrorix.common.util.exception.ExternalServiceExceptionType;
import org.dorrorix.datatools.User;
import org.dorrorix.datatools.config.DatatoolsConfiguration;
import org.dorrorix.datatools.model.DataToolsEIOntModel;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.jena.JenaEIInstanceFactory;
import org.dorrorix.model.jena.JenaEIModelProvider;
import org.dorrorix.model.vocabulary.EIREPO;
import org.dorrorix.search.provider.AuthSearchRequest;
import org.dorrorix.search.provider.SearchRequest;
import org.dorrorix.security.Session;
import org.dorrorix.services.repository.RepositoryProviderException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StubServer;

public class RESTRepositoryProviderTest {

    private static final String OBO = "http://purl.obolibrary.org/obo/";
    /**
     * Instances created by the tests are of this class; MODEL_NUMBER and LOCATED_IN are the data
     * and object properties set on them.
     */
    private static final EIURI SCOPE_CLASS = EIURI.create(OBO + "ERO_9000002");
    private static final EIURI MODEL_NUMBER = EIURI.create(OBO + "ERO_0000050");
    private static final EIURI LOCATED_IN = EIURI.create("http://www.obofoundry.org/ro/ro.owl#located_in");
    /**
     * Transition entities are made from URIs alone, with empty labels.
     */
    private static final EIEntity SEND_TO_CURATION = EIEntity.create(EIREPO.getNamespace() + "WFT_SendToCuration", "");
    private static final EIEntity PUBLISH = EIEntity.create(EIREPO.getNamespace() + "WFT_Publish", "");

    private StubServer stub;
    private RESTRepositoryProvider provider;
    private Session alice;

    @Before
    public void setUp() throws Exception {
        stub = new StubServer(0, "stubs/data/repository.ttl").start();
        // The provider reaches the stub under its base URL plus /repository/.
        provider = provider(stub.getBaseUrl() + "/repository/");
        alice = session(provider.login("alice", "alice-pw"));
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static RESTRepositoryProvider provider(String url) throws Exception {
        // Configuration comes from a two-line properties text: the stub's URL, and a repository
        // namespace on the loopback host that is the same prefix as the lab URIs below.
        return new RESTRepositoryProvider(new DatatoolsConfiguration(new StringReader("datatools.network.url=" + url
                + "\ndatatools.repository.namespace=http://127.0.0.1/t/\n")),
                new JenaEIInstanceFactory(new JenaEIModelProvider(DataToolsEIOntModel.INSTANCE)));
    }

    private static Session session(User user) {
        // The Session is built from the login's User: session id, a null second argument, user
        // name, and user URI as a string.
        return new Session(user.getSessionId(), null, user.getUserName(), user.getUserURI().toString());
    }

    /** Creates an instrument under a new URI with the given label, model number and lab. */
    private EIURI create(String label, String modelNumber, EIURI lab) {
        EIInstance instance = provider.getEmptyEIInstance(alice, SCOPE_CLASS);
        instance.getEntity().setLabel(label);
        instance.addDatattypeProperty(EIEntity.create(MODEL_NUMBER, ""), modelNumber);
        // Without a lab no located_in is added, so such instances drop out of the lab filters
        // below.
        if (lab != null) {
            instance.addObjectProperty(EIEntity.create(LOCATED_IN, ""), lab);
        }
        // The URI returned is read from the instance after createInstance; the null argument
        // passes no workspace.
        provider.createInstance(alice, instance, null);
        return instance.getInstanceURI();
    }

    /**
     * RepositoryProviderException must be unchecked, since it is caught around Runnable.run, which
     * declares none. Passes only when that exception is thrown and its message contains the given
     * text; any other exception propagates.
     */
    private static void assertRefused(Runnable call, String message) {
        try {
            call.run();
            fail("not refused: " + message);
        } catch (RepositoryProviderException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void sessionLoginWhoamiLogoutAndRefusals() throws Exception {
        assertTrue(provider.isOnline());
        assertEquals("http://127.0.0.1/i/user-alice", provider.whoami(alice).getUserURI().toString());
        try {
            provider.login("alice", "wrong");
            fail("wrong password accepted");
        } catch (RepositoryProviderException e) {
            assertEquals(ExternalServiceExceptionType.UNAUTHORIZED, e.getType());
        }
        // After logout the same session id is refused with UNAUTHORIZED, just as a wrong password
        // is.
        provider.logout(alice);
        try {
            provider.query(alice, "ASK {}");
            fail("logged-out session still served");
        } catch (RepositoryProviderException e) {
            assertEquals(ExternalServiceExceptionType.UNAUTHORIZED, e.getType());
        }
        // Stopping the stub makes isOnline return false rather than throw.
        stub.stop();
        assertFalse(provider.isOnline());
    }

    @Test
    public void instancesWithEditTokenClaimsAndDeepCopy() throws Exception {
        EIURI uri = create("Scope A", "lsm 880", null);
        EIInstance read = provider.getInstanceWithWorkflowState(alice, uri);
        assertEquals("Scope A", read.getInstanceLabel());
        assertEquals(EIREPO.draftState.getEntity().getURI(), read.getWFState());
        // The values of one property print as a list, here holding one value.
        assertEquals("[lsm 880]", read.getDatatypeProperties().get(EIEntity.create(MODEL_NUMBER, "")).toString());

        read.getEntity().setLabel("Scope B");
        // A null token is accepted for the first update, and each update returns a new token.
        // After the second call, token is stale and a third use of it is refused.
        String token = provider.updateInstance(alice, read, null);
        String next = provider.updateInstance(alice, read, token);
        assertEquals("Scope B", provider.retrieveLabel(alice, uri));
        assertRefused(() -> provider.updateInstance(alice, read, token), "stale edit token");
        // createInstance with an existing URI is refused.
        assertRefused(() -> provider.createInstance(alice, read, null), "already exists");

        EIInstance copy = provider.deepCopy(alice, uri);
        assertFalse(uri.equals(copy.getInstanceURI()));
        assertEquals("Scope B", copy.getInstanceLabel());
        // The copy gets a new URI and the label but no read-only resource properties.
        assertTrue(copy.getReadOnlyResourceProperties().isEmpty());

        Session bob = session(provider.login("bob", "bob-pw"));
        List<EIURI> uris = Collections.singletonList(uri);
        // alice's claim returns the claimed URI. bob's claim on the same URI returns an empty
        // list, and his update or delete is refused while alice holds it.
        assertEquals(uris, provider.claim(alice, uris));
        assertEquals(Collections.emptyList(), provider.claim(bob, uris));
        assertRefused(() -> provider.updateInstance(bob, read, next), "claimed by");
        assertRefused(() -> provider.deleteInstance(bob, uri), "claimed by");
        provider.deleteInstance(alice, uri);
        // Deleting as the claimant works, and a later read returns null.
        assertNull(provider.getInstance(alice, uri));
    }

    @Test
    public void queriesAndListsFilterByClassOwnerLabAndPage() {
        EIURI lab = EIURI.create("http://127.0.0.1/t/lab");
        EIURI a = create("A scope", "1", lab);
        EIURI b = create("B scope", "2", null);
        // a and b come back in creation order. Passing the lab as the last argument keeps only a,
        // which has located_in to it, and referencedByQuery finds the same one.
        assertEquals(Arrays.asList(a, b), uris(provider.getFilterQuery(alice, SCOPE_CLASS, null, null)));
        assertEquals(Arrays.asList(a), uris(provider.getFilterQuery(alice, null, null, lab)));
        assertEquals(Arrays.asList(a), uris(provider.referencedByQuery(alice, lab, false)));
        provider.claim(alice, Arrays.asList(b));
        // With the fifth argument true, only b, the instance alice has claimed, is returned.
        assertEquals(Arrays.asList(b), uris(provider.getFilterQuery(alice, null, null, null, true)));

        AuthSearchRequest request = new AuthSearchRequest();
        request.setBinding(new SearchRequest.TypeBinding(SCOPE_CLASS));
        // startIndex counts from zero: with two instrument results, start 1 and at most 1 result
        // returns only the second, b.
        request.setStartIndex(1);
        request.setMaxResults(1);
        assertEquals(Arrays.asList(b), uris(provider.listResources(alice, request, null, false)));
        assertTrue(provider.askQuery(alice.getSessionId(), "ASK { <" + a + "> ?p ?o }"));
        // Three URIs give two dates: only a and b, created here, get one; the lab URI gets none.
        assertEquals(2, provider.getModifiedDates(alice, Arrays.asList(a, b, lab)).size());
        // The SELECT binds subject, type and label; the root superclass label of a's result is
        // Instrument.
        assertEquals("Instrument", provider.EIQuery(alice, "SELECT ?s ?t ?l WHERE { ?s a ?t ; <"
                + "http://www.w3.org/2000/01/rdf-schema#label> ?l FILTER(?s = <" + a + ">) }").get(0)
                .getDataModelRootSuperClass().getLabel());
    }

    @Test
    public void workflowTransitionsMoveOnlyFromTheInitialState() {
        EIURI a = create("A scope", "1", null);
        EIURI b = create("B scope", "2", null);
        // The stub offers one workspace with four transitions.
        assertEquals(1, provider.getWorkspaces(alice).size());
        assertEquals(4, provider.listWorkFlowTransitions(alice, EIREPO.defaultWorkspaceGraph.getEntity()).size());
        List<EIURI> both = Arrays.asList(a, b);
        // Publish is not offered from draft, so nothing moves; sending both to curation moves both
        // and returns them.
        assertEquals(Collections.emptyList(), provider.transition(alice, both, PUBLISH));
        assertEquals(both, provider.transition(alice, both, SEND_TO_CURATION));
        // From curation, only b is published: it is the SCOPE_CLASS instance whose model number is
        // 2.
        assertEquals(Arrays.asList(b), provider.transitionByConditions(alice.getSessionId(), SCOPE_CLASS, MODEL_NUMBER,
                "2", PUBLISH));
        assertEquals(EIREPO.publishedState.getEntity().getURI(), provider.getInstanceWithWorkflowState(alice, b).getWFState());
        // A published instance has no workflow owner, and a stays in curation.
        assertNull(provider.getInstanceWithWorkflowState(alice, b).getWFOwner());
        assertEquals(EIREPO.curationState.getEntity().getURI(), provider.getInstanceWithWorkflowState(alice, a).getWFState());
    }

    @Test
    public void bulkFixesRewriteMatchingTriplesAndCount() {
        String sid = alice.getSessionId();
        EIURI lab = EIURI.create("http://127.0.0.1/t/lab");
        EIURI a = create("A scope", "LSM 880", lab);
        EIURI b = create("B scope", "lsm 880", null);
        // With the last flag true the match keeps case: only a's LSM 880 becomes X, b's lsm 880 is
        // untouched, so the count is 1.
        assertEquals(1, provider.replaceObject(sid, null, MODEL_NUMBER, "LSM 880", "X", true));
        // Now only b's value contains 880, and only b's value starts with ls.
        assertEquals(Arrays.asList(b), uris(provider.getResourcesToRepair(sid, null, MODEL_NUMBER, "880", false)));
        assertEquals(Arrays.asList(b), uris(provider.getResourcesToRepairByRegex(sid, null, MODEL_NUMBER, "^ls")));
        // The regex turns b's lsm 880 into Y 880, one triple.
        assertEquals(1, provider.replaceObjectByRegex(sid, b, null, "^lsm", "Y"));
        // Both model-number triples, X and Y 880, move to ERO_0000072, so the count is 2.
        assertEquals(2, provider.replacePredicate(sid, null, MODEL_NUMBER, EIURI.create(OBO + "ERO_0000072"), null, true));
        // a located_in lab becomes lab ERO_0000029 a; this is the only located_in triple.
        assertEquals(1, provider.swapObjectAndSubject(sid, EIURI.create(OBO + "ERO_0000029"), LOCATED_IN));
        assertTrue(provider.askQuery(sid, "ASK { <" + lab + "> <" + OBO + "ERO_0000029> <" + a + "> }"));
        // With the flag false the match ignores case, so x removes a's X once; the second call
        // finds nothing and returns 0.
        assertEquals(1, provider.deleteTriples(sid, null, null, "x", false));
        assertEquals(0, provider.deleteTriples(sid, null, null, "x", false));
    }

    /**
     * Keeps the result order, so list equality checks the order too.
     */
    private static List<EIURI> uris(List<EIInstanceMinimal> instances) {
        EIURI[] uris = new EIURI[instances.size()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = instances.get(i).getInstanceURI();
        }
        return Arrays.asList(uris);
    }
}
