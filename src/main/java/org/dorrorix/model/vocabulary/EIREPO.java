/*
 * Names repository terms as OntEntity constants, each with an EIEntity built once from namespace
 * plus identifier. getEntityFromUri resolves a URI to one of three results: a listed constant's
 * entity, a generated entity inside this namespace, or NULL_ENTITY.
 */
package org.dorrorix.model.vocabulary;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

/**
 * http://eagle-i.org/ont/repo/1.0/
 */
public enum EIREPO implements OntEntity {

    isDeleted("isDeleted"),
    /**
     * Two-argument constants carry a display label; one-argument ones, such as isDeleted or the
     * NG_ identifiers, get an empty label.
     */
    draftState("WFS_Draft", "Draft"),
    curationState("WFS_Curation", "In Curation"),
    publishedState("WFS_Published", "Published"),
    locallyPublishedState("WFS_LocallyPublished", "Locally published"),
    withdrawnState("WFS_Withdrawn", "Withdrawn"),
    hasWorkflowOwner("hasWorkflowOwner", "Workflow Owner"),
    hasWorkflowState("hasWorkflowState", "Workflow State"),
    defaultWorkspaceGraph("NG_DefaultWorkspace", "Default workspace of resource descriptions"),
    publishedGraph("NG_Published"),
    withdrawnGraph("NG_Withdrawn"),
    globalProxyGraph("NG_GlobalProxy"),
    inferredGraph("NG_Inferred"),
    metadataGraph("NG_Metadata"),
    internalGraph("NG_Internal"),
    matchAnything("MatchAnything"),
    hasEditToken("hasEditToken", "Edit token (repository internal)")
    ;

    private final static String namespace = "http://eagle-i.org/ont/repo/1.0/";
    private final String identifier;
    private final EIEntity entity;

    EIREPO(String identifier) {
        this(identifier, "");
    }

    EIREPO(String identifier, String label) {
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
    
    /**
     * Scans all constants first, so a listed URI returns the prebuilt entity with its label. An
     * unlisted URI that begins with the namespace, e.g. namespace + "Foo", yields a fresh entity
     * labelled "Foo". Null never equals a constant's URI and fails the null check, so it gives
     * NULL_ENTITY.
     */
    public static EIEntity getEntityFromUri(String uri) {
        for (EIREPO value : values())
            if (value.getURI().equals(uri))
                return value.getEntity();
        if (uri != null && uri.startsWith(namespace))
            return EIEntity.create(uri, uri.substring(uri.lastIndexOf("/")+1));
        return EIEntity.NULL_ENTITY;
    }

}
