/*
 * Builds two lookup tables of metadata properties, keyed by URI and filled once in the static
 * initializer: readOnlyLiterals holds the created and modified dates, and readOnlyResources holds
 * the creator, contributor, mediator, workflow owner and workflow state.
 */
package org.dorrorix.datatools.jena;

import java.util.HashMap;
import java.util.Map;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.DCTERMS;
import org.dorrorix.model.vocabulary.EIREPO;

/**
 * Metadata properties the repository maintains: an instance shows them but does not edit them.
 */
public final class MetadataConstants {

    private MetadataConstants() {
    }

    public static final Map<EIURI, EIEntity> readOnlyLiterals = new HashMap<EIURI, EIEntity>();
    public static final Map<EIURI, EIEntity> readOnlyResources = new HashMap<EIURI, EIEntity>();

    static {
        // Each entity is keyed by its own URI, so a caller holding a property URI can test it with
        // containsKey and get that property's entity back with get.
        for (EIEntity e : new EIEntity[] { DCTERMS.created.getEntity(), DCTERMS.modified.getEntity() }) {
            readOnlyLiterals.put(e.getURI(), e);
        }
        for (EIEntity e : new EIEntity[] { DCTERMS.creator.getEntity(), DCTERMS.contributor.getEntity(),
                DCTERMS.mediator.getEntity(), EIREPO.hasWorkflowOwner.getEntity(), EIREPO.hasWorkflowState.getEntity() }) {
            readOnlyResources.put(e.getURI(), e);
        }
    }
}
