package org.dorrorix.model.jena;

import java.util.List;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.EIAPP;
import org.dorrorix.model.vocabulary.ERO;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDFS;

/**
 * Labels and definitions of ontology terms, and the look-up of a class by its label.
 */
public final class DorroRixOntLabelUtils {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private DorroRixOntLabelUtils() {
    }

    /**
     * @return the term's ei-app:preferredLabel, else its rdfs:label, else its local name
     */
    public static String getPreferredLabel(Resource term) {
        String label = getString(term, EIAPP.preferredLabel.getURI());
        if (label == null) {
            label = getString(term, RDFS.label.getURI());
        }
        return label != null ? label : term.getLocalName();
    }

    /**
     * @return the term's ei-app:preferredDefinition, else its definition (IAO), else null
     */
    public static String getDefinition(Resource term) {
        String definition = getString(term, EIAPP.preferredDefinition.getURI());
        return definition != null ? definition : getString(term, ERO.definition.getURI());
    }

    /**
     * Reads one statement for the property; if the term has several values, Jena returns one of
     * them. A resource value counts as no value, so callers move on to their next source.
     */
    private static String getString(Resource term, String propertyUri) {
        Property property = term.getModel().getProperty(propertyUri);
        Statement statement = term.getProperty(property);
        if (statement == null) {
            return null;
        }
        RDFNode value = statement.getObject();
        return value.isLiteral() ? value.asLiteral().getLexicalForm() : null;
    }

    /**
     * Finds, among the root type and all its subclasses, the class whose label equals the given
     * label, ignoring case.
     * @return the URI of that class, or null if none matches
     */
    public static String findSubclassByLabel(EIModelProvider modelProvider, String rootTypeUri, String label) {
        if (label == null || rootTypeUri == null) {
            return null;
        }
        EIClass root = modelProvider.getEIClass(EIURI.create(rootTypeUri));
        if (root == null) {
            return null;
        }
        // Only the search label is trimmed; class labels are compared as stored, and a class
        // without a label never matches.
        return findByLabel(modelProvider, root, label.trim());
    }

    /**
     * Depth-first, the class before its subclasses, and the first match wins. If the first
     * subclass has a matching descendant and the second subclass matches itself, the descendant is
     * returned.
     */
    private static String findByLabel(EIModelProvider modelProvider, EIClass eiClass, String label) {
        if (label.equalsIgnoreCase(eiClass.getEntity().getLabel())) {
            return eiClass.getEntity().getURI().toString();
        }
        // Leaves are not asked for subclasses.
        if (!eiClass.hasSubClass()) {
            return null;
        }
        List<EIClass> subClasses = modelProvider.getSubClasses(eiClass.getEntity().getURI());
        for (EIClass subClass : subClasses) {
            String found = findByLabel(modelProvider, subClass, label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
