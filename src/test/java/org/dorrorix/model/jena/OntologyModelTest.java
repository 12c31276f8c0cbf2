/*
 * Builds the ETL's Spring context against a stub ontology service once for all tests, then keeps
 * the model provider and the Jena ontology model from it. The tests compare local answers with
 * service answers for paths, subclasses and properties. They also cover class groups and the
 * subclass test, the case-insensitive label search, and what an unknown class URI gives. One test
 * swaps the taxonomy provider for a client pointed at an address with no service, to show which
 * questions depend on the service.
 */
package org.dorrorix.model.jena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.dorrorix.datatools.etl.ETLConfig;
import org.dorrorix.datatools.model.AnnotationFormModel;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.model.OntologyServiceClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stubs.StubServer;

/**
 * The ETL's Spring context gives the core model and the model provider, whose taxonomy
 * questions go to the ontology service (the stub, computed from the same ontology).
 */
public class OntologyModelTest {

    private static final String OBO = "http://purl.obolibrary.org/obo/";
    private static final EIURI INSTRUMENT = EIURI.create(OBO + "ERO_0000004");
    private static final EIURI MICROSCOPE = EIURI.create(OBO + "ERO_9000001");
    private static final EIURI ORGANISM = EIURI.create(OBO + "ERO_0000985");
    private static final EIURI MUS = EIURI.create(OBO + "NCBITaxon_10088");
    private static final EIURI UNKNOWN = EIURI.create(OBO + "NO_SUCH_CLASS");

    private static StubServer stub;
    private static EIModelProvider provider;
    private static JenaEIOntModel model;

    @BeforeClass
    public static void startContext() throws Exception {
        // The stub is started without a data file; only its model endpoint is used here.
        stub = new StubServer(0, null).start();
        File config = File.createTempFile("ontology-apps", ".properties");
        config.deleteOnExit();
        // The config file holds only the model URL, pointing at the stub's /model/ path.
        try (FileWriter w = new FileWriter(config)) {
            w.write("dorrorix.model.url=" + stub.getBaseUrl() + "/model/\n");
        }
        // The previous value is restored in the finally block, so the property does not leak into
        // other test classes run in the same JVM.
        String previous = System.setProperty("dorrorix.apps.config", config.getPath());
        // The context is closed after the two beans are taken; the tests use the beans afterwards.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ETLConfig.class)) {
            provider = context.getBean(EIModelProvider.class);
            model = context.getBean(JenaEIOntModel.class);
        } finally {
            if (previous == null) {
                System.clearProperty("dorrorix.apps.config");
            } else {
                System.setProperty("dorrorix.apps.config", previous);
            }
        }
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Test
    public void answersClassQuestionsLocallyAndTaxonomyThroughTheService() throws Exception {
        assertEquals("0.1 shipped subset", model.getVersion());
        EIClass microscope = provider.getEIClass(MICROSCOPE);
        assertEquals("Microscope", microscope.getEntity().getLabel());
        assertTrue(microscope.hasSubClass() && microscope.hasProperty() && microscope.hasSuperClass());
        assertEquals("[imaging instrument]", microscope.getSynonyms().toString());
        // The provider's path for a class is expected to list the same URIs as the model's
        // superclasses, here just INSTRUMENT.
        assertEquals(uris(model.getSuperClasses(MICROSCOPE)), uris(provider.getPath(MICROSCOPE)));
        assertEquals("[" + INSTRUMENT + "]", uris(provider.getPath(MICROSCOPE)).toString());

        // taxonomy: answered by the service, the same as the local model
        assertEquals(uris(model.getSubClasses(ORGANISM)), uris(provider.getSubClasses(ORGANISM)));
        assertEquals(4, provider.getSubClasses(ORGANISM).size());
        assertEquals("[" + ORGANISM + "]", uris(provider.getPath(MUS)).toString());
        // Port 1 on localhost is expected to have nothing listening, so any call that needs the
        // service fails.
        JenaEIModelProvider serviceDown = new JenaEIModelProvider(model);
        serviceDown.setTaxonomyModelProvider(new OntologyServiceClient("http://127.0.0.1:1/"));
        // INSTRUMENT's two subclasses still come back because they are answered locally.
        // ORGANISM's taxonomy question needs the service and throws.
        assertEquals(2, serviceDown.getSubClasses(INSTRUMENT).size());
        try {
            serviceDown.getSubClasses(ORGANISM);
            fail("taxonomy question answered without the service");
        } catch (RuntimeException expected) {
        }

        EIObjectProperty usesResource = null;
        // The loop keeps the last property of ERO_0000005 whose URI is ERO_0000029.
        for (EIProperty p : provider.getProperties(EIURI.create(OBO + "ERO_0000005"))) {
            if (p.getEntity().getURI().toString().equals(OBO + "ERO_0000029")) {
                usesResource = (EIObjectProperty) p;
            }
        }
        // The range lists INSTRUMENT first, then ERO_0000071, in that order.
        assertEquals("[" + INSTRUMENT + ", " + OBO + "ERO_0000071]", uris(usesResource.getRangeList()).toString());
        assertEquals("An instrument or software the service uses.", model.getPropertyDefinition(usesResource.getEntity().getURI()));
    }

    @Test
    public void groupMembershipIsTheAnnotatedClassesAndInheritedForFacets() {
        List<EIURI> primary = uris(provider.getClassesInGroup(EIOntConstants.CG_PRIMARY_RESOURCE_TYPE));
        // Only classes that carry the group annotation themselves count, so INSTRUMENT is among
        // the 8 and its subclass MICROSCOPE is not.
        assertEquals(8, primary.size());
        assertTrue(primary.contains(INSTRUMENT));
        assertFalse(primary.contains(MICROSCOPE));
        assertEquals(1, provider.getClassesInGroup(EIOntConstants.CG_RESOURCE_PROVIDER).size());
        assertEquals(8, model.getClassesWithClassGroupAnnotation("http://eagle-i.org/ont/app/1.0/ClassGroup_DataModelCreate").size());
        assertTrue(provider.getClassAnnotations(INSTRUMENT).contains(EIOntConstants.CG_PRIMARY_RESOURCE_TYPE));
        assertTrue(provider.getClassAnnotations(MICROSCOPE).isEmpty());
        // MICROSCOPE is still in the group through its superclass INSTRUMENT, which is the
        // inherited check used for facets.
        assertTrue(model.isClassOrSuperClassInGroup(MICROSCOPE, EIOntConstants.CG_PRIMARY_RESOURCE_TYPE));
        assertTrue(model.isInstanceClass(MICROSCOPE.toString()));
        // The taxonomy class MUS is not an instance class.
        assertFalse(model.isInstanceClass(MUS.toString()));
    }

    @Test
    public void subClassTestIsReflexiveAndTransitive() {
        // The first argument is the ancestor. A class counts as a subclass of itself.
        assertTrue(provider.isSubClass(EIOntConstants.PROTOCOL_URI, EIOntConstants.PROTOCOL_URI));
        EIURI technique = EIURI.create(OBO + "ERO_0000007");
        // DOCUMENT_URI lies two superclass steps above technique, as the climb below shows, so the
        // test also holds across levels.
        assertTrue(provider.isSubClass(EIOntConstants.DOCUMENT_URI, technique));
        assertFalse(provider.isSubClass(technique, EIOntConstants.PROTOCOL_URI));
        assertFalse(provider.isSubClass(INSTRUMENT, EIOntConstants.PROTOCOL_URI));
        // servlet: climbs superclasses to the root
        EIClass root = model.getSuperClass(model.getSuperClass(model.getClass(technique)));
        assertEquals(EIOntConstants.DOCUMENT_URI, root.getEntity().getURI());
        assertFalse(root.hasSuperClass());
        // The root has no superclass, and asking for one gives null.
        assertNull(model.getSuperClass(root));
        // Equivalent classes come back as a list of lists, here one inner list with two URIs.
        assertEquals("[[" + OBO + "OBI_0100026, " + OBO + "NCBITaxon_9606]]",
                model.getEquivalentClasses(EIURI.create(OBO + "ERO_0001964")).toString());
    }

    @Test
    public void findsSubclassByLabelAtAnyDepthIgnoringCase() {
        // The label is matched ignoring case, for a class below the starting class.
        assertEquals(OBO + "ERO_9000002", DorroRixOntLabelUtils.findSubclassByLabel(provider, INSTRUMENT.toString(), "confocal MICROSCOPE"));
        // A starting class whose own label matches is returned itself.
        assertEquals(INSTRUMENT.toString(), DorroRixOntLabelUtils.findSubclassByLabel(provider, INSTRUMENT.toString(), "instrument"));
        assertEquals(MUS.toString(), new AnnotationFormModel(provider).findSubclassByLabel(ORGANISM.toString(), "mus"));
        // When nothing under the starting class has that label, the answer is null.
        assertNull(new AnnotationFormModel(provider).findSubclassByLabel(INSTRUMENT.toString(), "technique"));
    }

    @Test
    public void unknownUriIsNoClass() {
        // An unknown URI gives null or an empty list, never an exception. It is not even a
        // subclass of itself.
        assertNull(provider.getEIClass(UNKNOWN));
        assertFalse(model.isModelClassURI(UNKNOWN.toString()));
        assertTrue(provider.getSubClasses(UNKNOWN).isEmpty());
        assertTrue(provider.getPath(UNKNOWN).isEmpty());
        assertTrue(provider.getProperties(UNKNOWN).isEmpty());
        assertFalse(provider.isSubClass(UNKNOWN, UNKNOWN));
        assertNull(DorroRixOntLabelUtils.findSubclassByLabel(provider, UNKNOWN.toString(), "microscope"));
    }

    @Test
    public void clientGivenTheServiceUrlReadsTheSameProperties() {
        // The client is built directly on the stub's ontology API URL, not from the Spring config,
        // and must find the same number of properties as the provider.
        OntologyServiceClient client = new OntologyServiceClient(stub.getBaseUrl() + "/model/api/ontology/");
        assertEquals(provider.getProperties(INSTRUMENT).size(), client.getProperties(INSTRUMENT).size());
    }

    private static List<EIURI> uris(List<EIClass> classes) {
        List<EIURI> uris = new ArrayList<EIURI>();
        for (EIClass c : classes) {
            uris.add(c.getEntity().getURI());
        }
        return uris;
    }
}
