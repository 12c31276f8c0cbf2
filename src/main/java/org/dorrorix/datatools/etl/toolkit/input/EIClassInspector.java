/*
 * Resolves one ontology class by URI and walks its properties, driving a list of InputGenerator
 * callbacks that build input templates. The constructor loads the model beans, the class and four
 * class groups. generate then initializes every registered generator, sends the main label and
 * type, and hands off to processMainEIClass. That method sends datatype properties first and
 * object properties second, and for each object-property range it calls processSecondaryEIClass,
 * which reaches one level further into embedded or term classes. getFacet classifies each class so
 * that generators know how to name and link its resources.
 */
package org.dorrorix.datatools.etl.toolkit.input;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.datatools.etl.ETLConfig;
import org.dorrorix.datatools.etl.ETLException;
import org.dorrorix.datatools.etl.utils.ETLUtils;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIDatatypeProperty;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.jena.JenaEIOntModel;
import org.dorrorix.model.vocabulary.EIAPP;
import org.dorrorix.model.vocabulary.ERO;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class EIClassInspector
{
    private static final Log logger = LogFactory.getLog(EIClassInspector.class);

    private EIModelProvider eiModelProvider;
    private JenaEIOntModel eiCoreOntModel;

    private EIClass mainEIClass;
    private EIClassFacet mainEIClassfacet;
    private String ontologyVersion;
    private String shortOntologyVersion;

    /**
     * Every traversal callback goes to each generator in the order they were added. Generators
     * must be added before generate is called, because one added later misses the callbacks
     * already sent.
     */
    private List<InputGenerator> generators = new ArrayList<InputGenerator>();
    /**
     * These class groups are read from the core ontology model in the constructor. getFacet tests
     * membership in termClasses and embeddedClasses, and processMainEIClass uses the other two
     * groups to skip ranges.
     */
    private List<EIClass> termClasses;
    private List<EIClass> embeddedClasses;
    private List<EIClass> resourceClasses;
    private List<EIClass> resourceProviderClasses;

    /**
     * Passed to each generator's initialize as the creator name; MapGenerator turns it into a
     * labelled person resource.
     */
    private static final String CREATOR_PROPERTY_LABEL = "TEMPLATE USER";

    /**
     * Classifies how a class's values are represented. Each constant carries a readable label and
     * a resource-name prefix, which MapGenerator puts in front of normalized names.
     */
    public enum EIClassFacet
    {
        EMBEDDED("Embedded resource", "Ex:emb+$"),
        TERM("Linked term", "Ex:ont+$"),
        INSTANCE("Linked resource", "Ex:e+$"),
        NONE("Literal", "");

        private final String prefix;
        private final String label;

        /**
         * The arguments come label first, then prefix, which is the reverse of the field
         * declarations.
         */
        EIClassFacet(String label, String prefix)
        {
            this.label = label;
            this.prefix = prefix;
        }
        
        public String getPrefix() {
            return prefix;
        }
        
        public String getLabel() {
            return label;
        }
        
        /**
         * Lookup by label is exact and case-sensitive. Any label that matches no constant,
         * including null, yields NONE rather than an exception.
         */
        public static EIClassFacet getFacetFromLabel(String label)
        {
            for(EIClassFacet facet:EIClassFacet.values())
            {
                if(facet.getLabel().equals(label))
                {
                    return facet;
                }
            }
            return NONE;
        }
    }

    /**
     * The Spring context is opened only to fetch the model provider and the core ontology model,
     * then closed; both beans are kept and used after it closes. Throws ETLException when the URI
     * names no class.
     */
    public EIClassInspector(EIURI classUri)
    {
        ApplicationContext context = new AnnotationConfigApplicationContext(ETLConfig.class);
        eiModelProvider = context.getBean(EIModelProvider.class);
        eiCoreOntModel = context.getBean(JenaEIOntModel.class);
        ((ConfigurableApplicationContext)context).close();

        mainEIClass = eiModelProvider.getEIClass(classUri);
        if(mainEIClass == null)
        {
            throw new ETLException("The specified type URI was not found in the eagle-i ontology (version " +
                    eiCoreOntModel.getVersion() + ").");
        }

        ontologyVersion = eiCoreOntModel.getVersion();
        // Keeps only the text before the first space, e.g. a version "1.5 build" gives "ont_v1.5".
        // A null version leaves an empty string.
        shortOntologyVersion = ontologyVersion != null ? "ont_v" + ontologyVersion.split(" ")[0] : "";

        // The groups must be loaded before getFacet runs on the last line, since getFacet reads
        // embeddedClasses and termClasses.
        termClasses = eiCoreOntModel.getClassesInGroup(EIOntConstants.CG_REFERENCED_TAXONOMY);
        embeddedClasses = eiCoreOntModel.getClassesInGroup(EIOntConstants.CG_EMBEDDED_RESOURCE_TYPE);
        resourceProviderClasses = eiCoreOntModel.getClassesInGroup(EIOntConstants.CG_RESOURCE_PROVIDER);
        resourceClasses = eiCoreOntModel.getClassesInGroup(EIOntConstants.CG_PRIMARY_RESOURCE_TYPE);
        mainEIClassfacet = getFacet(mainEIClass);
    }

    public void addGenerator(InputGenerator generator)
    {
        generators.add(generator);
    }

    /**
     * Each generator is initialized and given the main label and type before any property
     * callback. MapGenerator needs this order, since its process methods throw until initialize
     * has run. For example, the label "Cell line" yields the header "CELL LINE NAME".
     */
    public void generate()
    {
        String classLabelForHeader = normalizeForHeader(mainEIClass.getEntity().getLabel());
        for (InputGenerator generator:generators)
        {
            generator.initialize(mainEIClassfacet, getIdentifier(), CREATOR_PROPERTY_LABEL);
            if(mainEIClass.hasSubClass())
            {
                // If the main class has a subclass, the instance name refers to the superclass, while the subclass
                // (small-t 'type') slot points to the subclass.
                generator.processPrimaryLabelAndType(classLabelForHeader + " NAME", classLabelForHeader + " TYPE",
                        mainEIClass.getEntity().getURI());
            }
            else
            {
                // If the main class does not have a subclass, the instance type slot points to the superclass.
                generator.processPrimaryLabelAndBasicType(classLabelForHeader + " NAME", mainEIClass.getEntity().getURI());
            }
        }
        processMainEIClass(mainEIClass);
    }

    public String getOntologyVersion()
    {
        return shortOntologyVersion;
    }

    public String getFullOntologyVersion() { return ontologyVersion; }

    public String getIdentifier()
    {
        // E.g. the label "Cell Line (human)" with short version "ont_v1.5" gives
        // "cell_line_human_ont_v1.5".
        return normalizeForIdentifier(mainEIClass.getEntity().getLabel()) + '_' + shortOntologyVersion;
    }

    public String getMainTypeLabel()
    {
        return normalizeForIdentifier(mainEIClass.getEntity().getLabel());
    }

    // Specialized method for this class, because primary has certain important differences.
    private void processMainEIClass(EIClass mainClass)
    {
        EIURI classUri = mainClass.getEntity().getURI();

        // Nothing more to do if no properties.
        if(!mainClass.hasProperty())
        {
            return;
        }

        // The datatype properties go to generators in a first pass, so they all come before any
        // object-property callback for the same class.
        List<EIProperty> properties = eiModelProvider.getProperties(classUri);

        for(EIProperty property:properties)
        {
            // Each property's definition is filled in from the core model before generators see
            // it.
            property.setDefinition(eiCoreOntModel.getPropertyDefinition(property.getEntity().getURI()));

            if(property instanceof EIDatatypeProperty)
            {
                for (InputGenerator generator:generators)
                {
                    generator.processPrimaryDatatypeProperty((EIDatatypeProperty)property,
                            normalizeForHeader(property.getEntity().getLabel()));
                }
            }
        }

        for(EIProperty property:properties)
        {
            // Properties flagged as no-assert inverses in either vocabulary are left out of the
            // object-property pass.
            boolean skipInverseProperty = ERO.isNoAssertInverseProperty(property.getEntity()
                    .getURI().toString()) || EIAPP.isNoAssertInverseProperty(property.getEntity()
                    .getURI().toString());

            // Don't put no-assert inverse properties in map.
            if(property instanceof EIObjectProperty && !skipInverseProperty)
            {
                EIObjectProperty objectProperty = (EIObjectProperty)property;
                List<EIClass> ranges = objectProperty.getRangeList();

                String objectValue = normalizeForHeader(property.getEntity().getLabel());

                for(EIClass range:ranges)
                {
                    // When the main class is a resource provider, ranges that are primary resource
                    // types are skipped entirely: they are neither emitted nor followed into
                    // processSecondaryEIClass.
                    if(resourceProviderClasses.contains(mainEIClass) && resourceClasses.contains(range))
                    {
                        continue;
                    }

                    for (InputGenerator generator:generators)
                    {
                        // The range label is appended only when a property has several ranges,
                        // which keeps headers distinct. E.g. "LOCATED IN" with ranges Lab and Core
                        // gives "LOCATED IN (LAB)" and "LOCATED IN (CORE)".
                        String optionalRangeName = ranges.size() > 1 ? " (" +
                                normalizeForHeader(range.getEntity().getLabel()) + ")" : "";

                        // If the property has no basic range, the instance name refers to the superclass, while the
                        // subclass (small-t 'type') slot points to the subclass.
                        if(!eiCoreOntModel.getSubClasses(range.getEntity().getURI()).isEmpty())
                        {
                            generator.processPrimaryObjectProperty(objectProperty, objectValue + optionalRangeName,
                                    objectValue + optionalRangeName + " TYPE", range.getEntity().getURI(),
                                    getFacet(range));
                        }
                        else
                        {
                            // If the property has a basic range, the instance type slot points to the doman class.
                            generator.processPrimaryObjectPropertyWithBasicRange(objectProperty,
                                    objectValue + optionalRangeName, range.getEntity().getURI(), getFacet(range));
                        }
                    }
                    // Runs once per range, after all generators have received the primary callback
                    // for that range, so generators see the link to the range before its own
                    // properties.
                    processSecondaryEIClass(objectProperty, range);
                }
            }
        }
    }

    /**
     * Emits the properties of a range class reached from the main class. It never calls itself, so
     * the walk stops at this level apart from single term links. Linked-resource (INSTANCE) ranges
     * are not expanded, and classes without properties produce nothing.
     */
    private void processSecondaryEIClass(EIObjectProperty incomingProperty, EIClass secondaryClass)
    {
        EIURI classUri = secondaryClass.getEntity().getURI();
        EIClassFacet facet = getFacet(secondaryClass);

        if(facet == EIClassFacet.INSTANCE)
        {
            return;
        }

        if(!secondaryClass.hasProperty())
        {
            return;
        }

        List<EIProperty> properties = eiModelProvider.getProperties(classUri);

        for(EIProperty property:properties)
        {
            if (property instanceof EIDatatypeProperty)
            {
                // Here the range label is appended after a space, without parentheses, and only
                // when the incoming property has several ranges. The object value then adds the
                // property label, e.g. "LOCATED IN" and "ROOM" give "LOCATED IN ROOM".
                String optionalRangeName = incomingProperty.getRangeList().size() > 1 ? " " +
                        normalizeForHeader(secondaryClass.getEntity().getLabel()) : "";

                String subjectValue = normalizeForHeader(incomingProperty.getEntity().getLabel()) + optionalRangeName;

                String objectValue = normalizeForHeader(incomingProperty.getEntity().getLabel()) + optionalRangeName +
                        " " + normalizeForHeader(property.getEntity().getLabel());

                for(InputGenerator generator:generators)
                {
                    generator.processSecondaryDatatypeProperty(subjectValue, (EIDatatypeProperty)property,
                            objectValue, facet);
                }
            }
        }

        // Second pass: object properties are followed only to term ranges that have subclasses,
        // and each such range yields one term link per generator.
        for(EIProperty property:properties)
        {
            if(property instanceof EIObjectProperty)
            {
                EIObjectProperty objectProperty = (EIObjectProperty)property;
                List<EIClass> ranges = objectProperty.getRangeList();

                for(EIClass range:ranges)
                {
                    EIClassFacet facetOfRange = getFacet(range);

                    // Only term ranges are followed beyond the first level.
                    if(facetOfRange != EIClassFacet.TERM)
                    {
                        continue;
                    }

                    // In this pass the range count and label come from this property's own ranges,
                    // not from the incoming property's ranges.
                    String optionalRangeName = ranges.size() > 1 ? " (" + normalizeForHeader(range.getEntity().getLabel()) + ")" : "";
                    String subjectValue = normalizeForHeader(incomingProperty.getEntity().getLabel()) + optionalRangeName ;
                    String objectValue = normalizeForHeader(incomingProperty.getEntity().getLabel()) + optionalRangeName + " " +
                                    normalizeForHeader(property.getEntity().getLabel());
                    
					for (InputGenerator generator : generators) {
						// Only ranges that have subclasses get a term property.
						if (range.hasSubClass()) {
							generator.processSecondaryTermProperty(
									subjectValue, objectProperty, objectValue,
									range.getEntity().getURI());
						}
					}
                }
            }
        }
    }

    /**
     * The checks run in a fixed order, so a class that matches several groups takes the first:
     * embedded (class or any superclass), then instance class, then term group (class or
     * superclass), else NONE.
     */
    private EIClassFacet getFacet(EIClass eiClass)
    {
        if(ETLUtils.isClassOrSuperClassInGroup(eiModelProvider, eiClass, embeddedClasses))
        {
            return EIClassFacet.EMBEDDED;
        }

        if(eiCoreOntModel.isInstanceClass(eiClass.getEntity().getURI().toString()))
        {
            return EIClassFacet.INSTANCE;
        }

        if(ETLUtils.isClassOrSuperClassInGroup(eiModelProvider, eiClass, termClasses))
        {
            return EIClassFacet.TERM;
        }

        return EIClassFacet.NONE;
    }

    /**
     * E.g. "  cell   line " gives "CELL LINE".
     */
    private String normalizeForHeader(String label)
    {
        return label.trim().toUpperCase().replaceAll("\\s+", " ");
    }

    /**
     * Trims, lowercases, drops parentheses and turns whitespace runs into underscores, e.g. "Cell
     * Line (human)" gives "cell_line_human".
     */
    private String normalizeForIdentifier(String label)
    {
        return label.trim().toLowerCase().replaceAll("\\(|\\)", "").replaceAll("\\s+", "_");
    }
}
