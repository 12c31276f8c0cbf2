/*
 * Checks that vocabulary constants give entities with the expected URI and label. It also checks
 * that a namespace lookup labels unknown terms by their last path segment and refuses URIs outside
 * the namespace. Finally, it checks that EIInstance finds property values by the property's URI,
 * whatever label the key entity carries.
 */
package org.dorrorix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.dorrorix.model.vocabulary.DCTERMS;
import org.dorrorix.model.vocabulary.EIAPP;
import org.dorrorix.model.vocabulary.EIREPO;
import org.junit.Test;

public class ModelVocabularyTest {

    @Test
    public void vocabularyEntitiesCarryNamespaceUriAndLabel() {
        EIEntity description = EIAPP.description.getEntity();
        assertEquals(EIURI.create("http://eagle-i.org/ont/app/1.0/resource_description"), description.getURI());
        assertEquals("Description", description.getLabel());
        assertEquals("http://eagle-i.org/ont/app/1.0/ClassGroup_EmbeddedResourceType",
                EIOntConstants.CG_EMBEDDED_RESOURCE_TYPE);
        // an unknown term of the namespace gets the last path segment as its label
        EIEntity title = DCTERMS.getEntityFromUri("http://purl.org/dc/terms/title");
        assertEquals("title", title.getLabel());
        assertEquals("http://purl.org/dc/terms/title", title.getURI().getId());
        // A URI outside the dcterms namespace gives EIEntity.NULL_ENTITY rather than null.
        assertEquals(EIEntity.NULL_ENTITY, DCTERMS.getEntityFromUri("http://elsewhere/title"));
    }

    @Test
    public void readOnlyValuesAreFoundUnderAnyLabelOfTheProperty() {
        EIInstance instance = EIInstance.create(EIEntity.create("http://purl.obolibrary.org/obo/ERO_0000004", "Instrument"),
                EIEntity.create("http://localhost/i/1", "Scope"));
        // An instance with no workflow-state property answers null.
        assertNull(instance.getWFState());
        // the repository reader keys the value by an entity of the same URI with its own label
        instance.setReadOnlyResourceProperty(EIEntity.create(EIREPO.hasWorkflowState.getURI(), "state"),
                EIREPO.draftState.getEntity().getURI());
        assertEquals(EIURI.create("http://eagle-i.org/ont/repo/1.0/WFS_Draft"), instance.getWFState());
        instance.addNonOntologyLiteralProperty(EIEntity.create("http://x/p", "p"), "a");
        instance.addNonOntologyLiteralProperty(EIEntity.create("http://x/p", "P"), "b");
        // The two values were added under one URI with labels "p" and "P", and they are read back
        // with an empty label. Getting both shows that the map key is equal by URI alone.
        assertEquals(2, instance.getNonOntologyLiteralProperties().get(EIEntity.create("http://x/p", "")).size());
    }
}
