/*
 * A command-line example that builds the ETL's Spring context only to take the model provider and
 * the Jena ontology model from it, then closes the context and keeps using both beans. It prints
 * the first argument's class with its subclasses, path and properties, then the second argument's
 * class, subclasses and path. Finally it reads the RDF file named by the third argument, converts
 * it to instances grouped by type, and writes each instance back out as N-Triples.
 */
package org.dorrorix.model.jena;

import java.util.List;
import java.util.Map;

import org.dorrorix.datatools.etl.ETLConfig;
import org.dorrorix.datatools.jena.EIInstanceFactory;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.util.FileManager;

/**
 * Example (README): starts the ETL's Spring context, prints a class's subclasses, path and
 * properties from the local model, a taxonomy class's subclasses and path through the ontology
 * service, and converts an RDF file to EIInstances and back.
 * Arguments: CLASS_URI TAXONOMY_CLASS_URI INSTANCE_RDF_FILE
 */
public class OntologyExample {

    public static void main(String[] args) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ETLConfig.class);
        EIModelProvider provider = context.getBean(EIModelProvider.class);
        JenaEIOntModel ontModel = context.getBean(JenaEIOntModel.class);
        // The context is closed here, but the two beans taken from it are still used below.
        context.close();
        System.out.println("ontology version: " + ontModel.getVersion());

        // Fewer than three arguments ends in ArrayIndexOutOfBoundsException at the first missing
        // one.
        EIURI classUri = EIURI.create(args[0]);
        System.out.println("class: " + provider.getEIClass(classUri).getEntity().getLabel() + " <" + classUri + ">");
        print("  subclasses", provider.getSubClasses(classUri));
        print("  path", provider.getPath(classUri));
        for (EIProperty p : provider.getProperties(classUri)) {
            // Object properties are shown with the labels of their range classes, and any other
            // property as "(literal)". The definition is added only when it is non-null.
            System.out.println("  property " + p.getEntity().getLabel()
                    + (p instanceof EIObjectProperty ? " -> " + labels(((EIObjectProperty) p).getRangeList()) : " (literal)")
                    + (p.getDefinition() != null ? ": " + p.getDefinition() : ""));
        }

        EIURI taxonUri = EIURI.create(args[1]);
        System.out.println("taxonomy class (ontology service): " + provider.getEIClass(taxonUri).getEntity().getLabel());
        print("  subclasses", provider.getSubClasses(taxonUri));
        print("  path", provider.getPath(taxonUri));

        // Jena's FileManager reads from a path or URL, picking the RDF syntax from the file
        // extension.
        Model rdf = FileManager.get().loadModel(args[2]);
        Map<EIURI, List<EIInstance>> byType = new JenaEIInstanceFactory(provider).createExtended(rdf);
        for (Map.Entry<EIURI, List<EIInstance>> entry : byType.entrySet()) {
            for (EIInstance instance : entry.getValue()) {
                System.out.println("instance: " + instance);
                System.out.println("back to RDF:");
                // Each instance is written on its own, so the output shows the triples that one
                // instance turns back into.
                EIInstanceFactory.getInstance().convertToJenaModel(instance).write(System.out, "N-TRIPLE");
            }
        }
    }

    private static void print(String title, List<EIClass> classes) {
        System.out.println(title + ": " + labels(classes));
    }

    /**
     * Produces the labels as a bracketed, comma-separated list, for example "[Microscope,
     * Instrument]". An empty list gives "[]".
     */
    private static String labels(List<EIClass> classes) {
        StringBuilder sb = new StringBuilder();
        for (EIClass c : classes) {
            sb.append(sb.length() > 0 ? ", " : "").append(c.getEntity().getLabel());
        }
        return "[" + sb + "]";
    }
}
