/*
 * Builds an RDF mapping template in an in-memory Jena model from the callbacks that
 * EIClassInspector sends. initialize creates the main instance resource and stores the facet, the
 * source text and the creator name; every other callback checks that it ran first. Those callbacks
 * add statements that link the main instance, its related resources, and their labels and types.
 * Resource names are a facet prefix plus the normalized header text, and labels are PREFIX plus
 * the same text, so one header always maps to one resource. serialize writes the accumulated model
 * to a file.
 */
package org.dorrorix.datatools.etl.toolkit.input;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.FileOutputStream;
import java.io.IOException;

import org.dorrorix.datatools.etl.ETLException;
import org.dorrorix.datatools.etl.toolkit.ETLOntologyConstants;
import org.dorrorix.datatools.etl.toolkit.ExpressionToken;
import org.dorrorix.datatools.etl.toolkit.input.EIClassInspector.EIClassFacet;
import org.dorrorix.model.EIDatatypeProperty;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.FOAF;

public class MapGenerator implements InputGenerator
{
    /**
     * Prepended to every label literal.
     */
    private static final String PREFIX = "Ex:$";
    private static final String DC_CREATOR_TYPE = FOAF.person.getURI();
    /**
     * Joined with the type-and-version identifier to form the source literal used in provenance.
     */
    private static final String SOURCE_PREFIX = "etl_template_";

    private Model mapModel;
    private Resource mainInstance;
    private EIClassInspector.EIClassFacet mainFacet;
    private String versionIdentifier;
    private String mainTypeLabel;
    private String sourceInformation;
    private String creatorPropertyLabel;
    private Property creatorProperty;
    private Property sourceProperty;

    /**
     * Set by initialize; ensureInitialized throws until then.
     */
    private boolean initialized = false;


    /**
     * Each generator has its own model. The creator and source properties are created once here
     * and reused by addProvenance.
     */
    public MapGenerator()
    {
        mapModel = ModelFactory.createDefaultModel();
        creatorProperty = mapModel.createProperty(ETLOntologyConstants.DC_CREATOR);
        sourceProperty = mapModel.createProperty(ETLOntologyConstants.EAGLE_I_DT_SRC);
    }

    public Model getModel()
    {
        return mapModel;
    }

    public void initialize(EIClassInspector.EIClassFacet rootClassFacet, String typeAndVersionIdentifier,
                           String creatorPropertyName)
    {
        // The main instance is named by the new-instance expression token rather than by a label.
        mainInstance = mapModel.createResource(ExpressionToken.NEWINSTANCE.getValue());
        mainFacet = rootClassFacet;
        sourceInformation = SOURCE_PREFIX + typeAndVersionIdentifier;
        creatorPropertyLabel = creatorPropertyName;
        initialized = true;
    }

    /**
     * try-with-resources closes the file even if writing fails. The model is written in Jena's
     * default RDF/XML syntax.
     */
    public void serialize(String fileName) throws IOException
    {
        ensureInitialized();
        try (FileOutputStream out = new FileOutputStream(fileName))
        {
            mapModel.write(out);
        }
    }

    public void processPrimaryLabelAndType(String instanceLabel, String typeLabel, EIURI typeUri)
    {
        ensureInitialized();
        addLabelAndType(mainInstance, instanceLabel, typeLabel, typeUri, mainFacet);
        // Embedded main classes get no source or creator statements.
        if(mainFacet != EIClassFacet.EMBEDDED)
        {
            addProvenance(mainInstance);
        }
    }

    public void processPrimaryLabelAndBasicType(String instanceLabel, EIURI typeUri)
    {
        ensureInitialized();
        addLabelAndType(mainInstance, instanceLabel, null, typeUri, mainFacet);
        if(mainFacet != EIClassFacet.EMBEDDED)
        {
            addProvenance(mainInstance);
        }
    }

    public void processPrimaryObjectProperty(EIObjectProperty objectProperty, String objectValue, String typeValue,
                                             EIURI typeUri, EIClassFacet objectClassFacet)
    {
        ensureInitialized();
        Property predicate = mapModel.createProperty(objectProperty.getEntity().getURI().toString());
        // The object's resource name is the facet prefix plus the normalized value, e.g. "LOCATED
        // IN (LAB)" becomes "LOCATED_IN_LAB" after the prefix.
        Resource object = mapModel.createResource(objectClassFacet.getPrefix() + normalize(objectValue));
        mapModel.add(mapModel.createStatement(mainInstance, predicate, object));
        addLabelAndType(object, objectValue, typeValue, typeUri, objectClassFacet);
        // Only linked-resource objects receive provenance.
        if(EIClassFacet.INSTANCE == objectClassFacet)
        {
            addProvenance(object);
        }
    }

    public void processPrimaryObjectPropertyWithBasicRange(EIObjectProperty objectProperty, String objectValue,
                                             EIURI typeUri, EIClassInspector.EIClassFacet objectClassFacet)
    {
        // A null type label makes addLabelAndType type the object directly with typeUri.
        processPrimaryObjectProperty(objectProperty, objectValue, null, typeUri, objectClassFacet);
    }

    public void processPrimaryDatatypeProperty(EIDatatypeProperty property, String objectValue)
    {
        ensureInitialized();
        Property predicate = mapModel.createProperty(property.getEntity().getURI().toString());
        mapModel.add(mapModel.createStatement(mainInstance, predicate, PREFIX + normalize(objectValue)));
    }

    public void processSecondaryDatatypeProperty(String subjectValue, EIDatatypeProperty property, String objectValue,
                                                 EIClassInspector.EIClassFacet objectClassFacet)
    {
        ensureInitialized();
        Property predicate = mapModel.createProperty(property.getEntity().getURI().toString());
        // getResource with the same prefix and normalized text reuses a resource added earlier
        // when the strings match.
        Resource subject = mapModel.getResource(objectClassFacet.getPrefix() + normalize(subjectValue));
        mapModel.add(mapModel.createStatement(subject, predicate, PREFIX + normalize(objectValue)));
    }

    public void processSecondaryTermProperty(String subjectValue, EIObjectProperty property,
                                                 String objectValue, EIURI rangeUri)
    {
        ensureInitialized();
        Property predicate = mapModel.createProperty(property.getEntity().getURI().toString());
        Resource subject = mapModel.getResource(EIClassFacet.TERM.getPrefix() +
                normalize(subjectValue));
        Resource object = mapModel.createResource(EIClassFacet.TERM.getPrefix() +
                normalize(objectValue));
        mapModel.add(mapModel.createStatement(subject, predicate, object));
        // The empty type label has no effect, because the TERM branch of addLabelAndType never
        // reads it.
        addLabelAndType(object,objectValue, "", rangeUri, EIClassFacet.TERM);
    }

    // The labels and type are used slightly differently depending on the facet.
    private void addLabelAndType(Resource subject, String instanceLabel, String typeLabel, EIURI typeUri,
                                 EIClassInspector.EIClassFacet facet)
    {
        // TERM subjects are typed directly and labelled. Other facets get a label and then either
        // a direct type (when the type label is null) or an intermediary term resource named from
        // the type label, which is itself typed with typeUri and labelled.
        Resource type = mapModel.createResource(typeUri.toString());
        if(EIClassFacet.TERM == facet)
        {
            mapModel.add(mapModel.createStatement(subject, RDF.type, type));
            mapModel.add(mapModel.createStatement(subject, RDFS.label, PREFIX + normalize(instanceLabel)));
        }
        else
        {
            mapModel.add(mapModel.createStatement(subject, RDFS.label, PREFIX + normalize(instanceLabel)));
            if(typeLabel == null)
            {
                mapModel.add(mapModel.createStatement(subject, RDF.type, type));
            }
            else
            {
                Resource intermediary = mapModel.createResource(EIClassFacet.TERM.getPrefix() + normalize(typeLabel));
                mapModel.add(mapModel.createStatement(subject, RDF.type, intermediary));
                mapModel.add(mapModel.createStatement(intermediary, RDF.type, type));
                mapModel.add(mapModel.createStatement(intermediary, RDFS.label, PREFIX + normalize(typeLabel)));
            }
        }
    }

    /**
     * The creator resource is built from the same name on every call. A Jena model holds each
     * statement only once, so repeated calls add just the new subject's source and creator links.
     */
    private void addProvenance(Resource subject)
    {
        mapModel.add(mapModel.createStatement(subject, sourceProperty, sourceInformation));
        Resource creatorResource = mapModel.createResource(EIClassFacet.INSTANCE.getPrefix() + normalize(creatorPropertyLabel));
        mapModel.add(mapModel.createStatement(creatorResource, RDF.type, mapModel.createResource(DC_CREATOR_TYPE)));
        mapModel.add(mapModel.createStatement(creatorResource, RDFS.label, PREFIX + normalize(creatorPropertyLabel)));
        mapModel.add(mapModel.createStatement(subject, creatorProperty, creatorResource));
    }

    private String normalize(String label)
    {
        // Parentheses are removed and whitespace runs become underscores, while case is kept, e.g.
        // "CELL LINE (A)" gives "CELL_LINE_A".
        return label.replaceAll("\\(|\\)","").replaceAll("\\s+", "_");
    }

    private void ensureInitialized()
    {
        if(!initialized)
        {
            throw new ETLException("Map generator needs to be initialized.");
        }
    }
}
