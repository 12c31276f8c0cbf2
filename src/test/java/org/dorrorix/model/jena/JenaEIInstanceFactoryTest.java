/*
 * Checks that JenaEIInstanceFactory turns a Jena model into EIInstances grouped by their type URI,
 * placing each triple as a datatype, object, read-only or non-ontology property. It also checks
 * that EIInstanceFactory turns an instance back into the same triples. The second test shows that
 * language tags and datatypes are dropped in favour of the lexical form, and that a literal on an
 * object property is kept as a non-ontology literal.
 */
package org.dorrorix.model.jena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.dorrorix.datatools.jena.EIInstanceFactory;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;
import org.junit.Test;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.SimpleSelector;

/**
 * RDF to EIInstances (grouped by type) and back.
 */
public class JenaEIInstanceFactoryTest {

    private static final String OBO = "http://purl.obolibrary.org/obo/";

    /**
     * Four subjects: scope and lab are labelled and have ontology types, "other" has a type
     * outside the ontology, and "unlabelled" has no label. Scope carries one triple of each
     * property kind.
     */
    private static final String RDF = "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
            + "@prefix obo: <" + OBO + "> .\n"
            + "<urn:x:scope> a obo:ERO_9000002 ; rdfs:label \"Scope\" ; obo:ERO_0000050 \"LSM 880\" ;\n"
            + "  <http://eagle-i.org/ont/app/1.0/synonym> \"confocal 1\" ; <http://www.obofoundry.org/ro/ro.owl#located_in> <urn:x:lab> ;\n"
            + "  <http://purl.org/dc/terms/created> \"2024-05-02\" ; <urn:x:room> \"B12\" .\n"
            + "<urn:x:lab> a <http://vivoweb.org/ontology/core#CoreLaboratory> ; rdfs:label \"Imaging Core\" .\n"
            + "<urn:x:other> a <urn:x:NotInOntology> ; rdfs:label \"Other\" .\n"
            + "<urn:x:unlabelled> a obo:ERO_0000004 .\n";

    @Test
    public void convertsRdfToInstancesByTypeAndBack() throws Exception {
        Model rdf = ModelFactory.createDefaultModel().read(new StringReader(RDF), null, "TTL");
        JenaEIInstanceFactory factory = new JenaEIInstanceFactory(new JenaEIModelProvider(new JenaEIOntModel()));
        // The map is keyed by type URI, with the instances of that type as the value.
        Map<EIURI, List<EIInstance>> byType = factory.createExtended(rdf);

        // only labelled subjects with an ontology type
        assertEquals(2, byType.size());
        EIInstance scope = byType.get(EIURI.create(OBO + "ERO_9000002")).get(0);
        assertEquals("Scope", scope.getInstanceLabel());
        assertEquals(EIURI.create(OBO + "ERO_0000004"), scope.getInstanceClass().getSuperClasses().get(0).getEntity().getURI());
        // ontology properties of the type's ancestors, with their preferred labels
        EIEntity model = EIEntity.create(OBO + "ERO_0000050", "");
        assertEquals("[LSM 880]", scope.getDatatypeProperties().get(model).toString());
        // The synonym property is keyed under its ontology label. labels() joins with a trailing
        // ';', so "Additional Name;" matches that label exactly rather than a longer one.
        assertTrue(labels(scope.getDatatypeProperties().keySet()).contains("Additional Name;"));
        assertEquals("[urn:x:lab]", scope.getObjectProperties().get(EIEntity.create("http://www.obofoundry.org/ro/ro.owl#located_in", "")).toString());
        // dcterms:created is read-only and holds a single string, not a list.
        assertEquals("2024-05-02", scope.getReadOnlyLiteralProperties().get(EIEntity.create("http://purl.org/dc/terms/created", "")));
        // urn:x:room is not an ontology property, so it lands among the non-ontology literals.
        assertEquals("[B12]", scope.getNonOntologyLiteralProperties().get(EIEntity.create("urn:x:room", "")).toString());

        Model back = EIInstanceFactory.getInstance().convertToJenaModel(scope);
        // Selects every triple whose subject is scope. Isomorphism with the converted model means
        // the round trip neither lost nor added a triple.
        Model original = rdf.query(new SimpleSelector(rdf.getResource("urn:x:scope"), null, (RDFNode) null));
        assertTrue(back.isIsomorphicWith(original));
    }

    @Test
    public void typedAndLanguageTaggedLiteralsGiveTheirLexicalForm() throws Exception {
        // The same kinds of value as above, but tagged @en or typed as xsd:date, and located_in
        // given a literal instead of a resource.
        String ttl = "@prefix obo: <" + OBO + "> .\n<urn:x:scope> a obo:ERO_9000002 ; <http://www.w3.org/2000/01/rdf-schema#label> \"Scope\" ;\n"
                + "  obo:ERO_0000050 \"LSM 880\"@en ; <http://www.obofoundry.org/ro/ro.owl#located_in> \"Lab 1\"@en ;\n"
                + "  <http://purl.org/dc/terms/created> \"2024-05-02\"^^<http://www.w3.org/2001/XMLSchema#date> ; <urn:x:room> \"B12\"@en .\n";
        Model rdf = ModelFactory.createDefaultModel().read(new StringReader(ttl), null, "TTL");
        EIInstance scope = new JenaEIInstanceFactory(new JenaEIModelProvider(new JenaEIOntModel())).createExtended(rdf)
                .get(EIURI.create(OBO + "ERO_9000002")).get(0);

        assertEquals("[LSM 880]", scope.getDatatypeProperties().get(EIEntity.create(OBO + "ERO_0000050", "")).toString());
        assertEquals("2024-05-02", scope.getReadOnlyLiteralProperties().get(EIEntity.create("http://purl.org/dc/terms/created", "")));
        assertEquals("[B12]", scope.getNonOntologyLiteralProperties().get(EIEntity.create("urn:x:room", "")).toString());
        // located_in normally takes a resource. Given the literal "Lab 1", it is kept among the
        // non-ontology literal properties.
        assertEquals("[Lab 1]", scope.getNonOntologyLiteralProperties()
                .get(EIEntity.create("http://www.obofoundry.org/ro/ro.owl#located_in", "")).toString());
    }

    private static String labels(Iterable<EIEntity> entities) {
        StringBuilder sb = new StringBuilder();
        for (EIEntity e : entities) {
            sb.append(e.getLabel()).append(';');
        }
        return sb.toString();
    }
}
