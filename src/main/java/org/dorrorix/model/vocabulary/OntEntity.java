/*
 * Contract every vocabulary enum implements: identifier, full URI and entity.
 */
package org.dorrorix.model.vocabulary;

import org.dorrorix.model.EIEntity;

public interface OntEntity
{
    String getIdentifier();

    String getURI();
    
    EIEntity getEntity();

    @Override
    String toString();

}
