package org.dorrorix.model;

import java.util.List;

/**
 * The core ontology as the datatools server reads it.
 */
public interface EIOntModel {

    /**
     * @return the class, or null if the URI is not a class of the ontology
     */
    EIClass getClass(EIURI classUri);

    /**
     * Takes the class object, whereas the methods below take the class URI.
     */
    EIClass getSuperClass(EIClass eclass);

    List<EIClass> getSuperClasses(EIURI classUri);

    List<EIEquivalentClass> getEquivalentClasses(EIURI classUri);

    /**
     * @param classGroupUri URI of a class-group annotation value
     */
    List<EIClass> getClassesWithClassGroupAnnotation(String classGroupUri);

    /**
     * Takes the URI as a plain string, as ModelServiceServlet passes it.
     */
    boolean isModelClassURI(String uri);
}
