/*
 * Gathers application-level annotation and property terms as OntEntity constants. Each constant's
 * URI is the namespace plus its identifier, and its EIEntity is created once at class
 * initialization, with a label only where a second argument is given. isNoAssertInverseProperty
 * checks a property URI against a single constant.
 */
package org.dorrorix.model.vocabulary;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * http://eagle-i.org/ont/app/1.0/
 */
public enum EIAPP implements OntEntity {

    synonym("synonym", "Additional Name"),
    /**
     * Only the identifier enters the URI, so the constant name may differ from it, as here and for
     * inClassgroup, whose identifier is capitalized differently.
     */
    description("resource_description", "Description"),
    exchangeFacilitator("has_exchange_facilitator", "Exchange Facilitator"),
    referencedTaxonomyIRI("referencedTaxonomyIRI"),
    preferredDefinition("preferredDefinition"),
    preferredLabel("preferredLabel"),
    domainConstraint("domainConstraint"),
    rangeConstraint("rangeConstraint"),
    inClassgroup("inClassGroup"),
    inPropertyGroup("inPropertyGroup"),
    cgInstanceCreate("ClassGroup_InstanceCreate"),
    cgReferencedTaxonomy("ClassGroup_ReferencedTaxonomy"),
    cgEmbeddedResourceType("ClassGroup_EmbeddedResourceType"),
    cgPrimaryResourceType("ClassGroup_PrimaryResourceType"),
    cgTransferableResourceType("ClassGroup_TransferableResourceType"),
    derivesFromHumanSubject("derives_from_human_subject"),
    derivedIntoBiologicalMaterial("derived_into_biological_material")
    ;

    private final static String namespace = "http://eagle-i.org/ont/app/1.0/";
    private final String identifier;
    private final EIEntity entity;

    EIAPP(String identifier) {
        this(identifier, "");
    }

    EIAPP(String identifier, String label) {
        this.identifier = identifier;
        this.entity = EIEntity.create(EIURI.create(namespace + identifier), label);
    }

    public static String getNamespace() {
        return namespace;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getURI() {
        return namespace + identifier;
    }

    @Override
    public EIEntity getEntity() {
        return entity; 
    }

    @Override
    public String toString() {
        return namespace + identifier;
    }
    
    // Tells whether the inverse of the given property is not to be asserted

    public static final boolean isNoAssertInverseProperty(String property) {
    	// Null or any other string gives false, because equals is called on the constant's URI,
    	// not on the argument.
    	return derivedIntoBiologicalMaterial.getURI().equals(property);
    }

}
