package org.dorrorix.model;

import java.util.List;
import java.util.Set;

/**
 * Answers questions about the ontology: classes, their place in the taxonomy and their
 * properties.
 */
public interface EIModelProvider {

    /**
     * @return the class, or null if the URI is not a class of the ontology
     */
    EIClass getEIClass(EIURI uri);

    /**
     * Only the subclasses of the given class come back. Whether they are direct only is up to the
     * implementation.
     */
    List<EIClass> getSubClasses(EIURI uri);

    /**
     * @return the superclasses of the class, from the root down
     */
    List<EIClass> getPath(EIURI uri);

    /**
     * Argument order matters: the ancestor comes first and the possible descendant second.
     */
    boolean isSubClass(EIURI ancestorURI, EIURI descendentURI);

    List<EIProperty> getProperties(EIURI uri);

    Set<String> getClassAnnotations(EIURI classURI);

    /**
     * @param groupId URI of a class group (EIOntConstants.CG_*)
     */
    List<EIClass> getClassesInGroup(String groupId);
}
