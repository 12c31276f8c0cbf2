/*
 * Gathers ontology URIs, mostly taken from vocabulary classes, that the code passes when asking
 * the ontology about class groups and specific classes.
 */
package org.dorrorix.model;

import org.dorrorix.model.vocabulary.EIAPP;
import org.dorrorix.model.vocabulary.ERO;
import org.dorrorix.model.vocabulary.VIVO;

/**
 * Class groups (annotation values of EIAPP.inClassgroup) and classes the code asks the ontology
 * about.
 */
public final class EIOntConstants {

    private EIOntConstants() {
    }

    public static final String CG_EMBEDDED_RESOURCE_TYPE = EIAPP.cgEmbeddedResourceType.getURI();
    public static final String CG_PRIMARY_RESOURCE_TYPE = EIAPP.cgPrimaryResourceType.getURI();
    public static final String CG_REFERENCED_TAXONOMY = EIAPP.cgReferencedTaxonomy.getURI();
    /**
     * The only group built by concatenation, the namespace followed by
     * ClassGroup_ResourceProviderType, rather than read from a vocabulary term.
     */
    public static final String CG_RESOURCE_PROVIDER = EIAPP.getNamespace() + "ClassGroup_ResourceProviderType";

    public static final EIURI CORE_LABORATORY_URI = VIVO.coreLab.getEntity().getURI();
    public static final EIURI DOCUMENT_URI = ERO.document.getEntity().getURI();
    public static final EIURI PROTOCOL_URI = ERO.protocol.getEntity().getURI();
}
