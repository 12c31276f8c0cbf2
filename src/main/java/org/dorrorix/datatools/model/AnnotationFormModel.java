package org.dorrorix.datatools.model;

import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.jena.DorroRixOntLabelUtils;

/**
 * The ontology as the annotation-form ETL reads it: terms are found by label under a root class.
 */
public class AnnotationFormModel {

    private final EIModelProvider modelProvider;

    /**
     * The provider is kept as given and consulted on each lookup; nothing is cached here.
     */
    public AnnotationFormModel(EIModelProvider modelProvider) {
        this.modelProvider = modelProvider;
    }

    /**
     * @param label compared with the class labels ignoring case
     * @return the URI of the root class or of the subclass with that label, or null
     */
    public String findSubclassByLabel(String rootUri, String label) {
        // Matching is done entirely by the label utilities over the provider's model.
        return DorroRixOntLabelUtils.findSubclassByLabel(modelProvider, rootUri, label);
    }
}
