/*
 * Callbacks through which EIClassInspector reports a class's structure to an output builder. The
 * order is initialize, then the primary label and type, then primary datatype and object
 * properties, then secondary properties of linked classes, and finally serialize to write the
 * result.
 */
package org.dorrorix.datatools.etl.toolkit.input;

import java.io.IOException;

import org.dorrorix.model.EIDatatypeProperty;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIURI;

public interface InputGenerator
{
    public void initialize(EIClassInspector.EIClassFacet rootClassFacet, String typeAndVersionIdentifier,
                           String creatorPropertyName);
    public void processPrimaryLabelAndType(String instanceLabel, String typeLabel, EIURI typeUri);
    /**
     * Called instead of processPrimaryLabelAndType when the main class has no subclasses, so no
     * separate type label is given.
     */
    public void processPrimaryLabelAndBasicType(String instanceLabel, EIURI typeUri);
    public void processPrimaryObjectProperty(EIObjectProperty objectProperty, String objectValue, String typeValue,
                                             EIURI typeUri, EIClassInspector.EIClassFacet objectClassFacet);
    /**
     * Variant for ranges without subclasses, so no type label is passed.
     */
    public void processPrimaryObjectPropertyWithBasicRange(EIObjectProperty objectProperty, String objectValue,
                                             EIURI typeUri, EIClassInspector.EIClassFacet objectClassFacet);
    public void processPrimaryDatatypeProperty(EIDatatypeProperty property, String objectValue);
    public void processSecondaryDatatypeProperty(String subjectValue, EIDatatypeProperty property, String objectValue,
                                                 EIClassInspector.EIClassFacet objectClassFacet);
    public void processSecondaryTermProperty(String subjectValue, EIObjectProperty property,
                                                 String objectValue, EIURI rangeUri);
    public void serialize(String fileName) throws IOException;
}
