package org.dorrorix.model.jena;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Set;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;

/**
 * Model provider over the core ontology model. Taxonomy questions (subclasses and path) about
 * classes of a referenced taxonomy (in, or below a class in, the referenced-taxonomy class group)
 * go to the taxonomy model provider when one is set (the ontology service); all other questions
 * are answered from the core model.
 */
public class JenaEIModelProvider implements EIModelProvider {

    private final JenaEIOntModel coreModel;
    private EIModelProvider taxonomyModelProvider;

    /**
     * @throws FileNotFoundException reserved for an institution-specific ontology file; the
     *         core model is already loaded, so it is not thrown here
     */
    public JenaEIModelProvider(JenaEIOntModel coreModel) throws FileNotFoundException {
        this.coreModel = coreModel;
    }

    public void setTaxonomyModelProvider(EIModelProvider taxonomyModelProvider) {
        this.taxonomyModelProvider = taxonomyModelProvider;
    }

    /**
     * False without a taxonomy provider, and false for a URI that is not a class of the core
     * model. A taxonomy class must also be declared in the core model for its questions to be
     * routed.
     */
    private boolean isTaxonomyQuestion(EIURI uri) {
        return taxonomyModelProvider != null
                && coreModel.isClassOrSuperClassInGroup(uri, EIOntConstants.CG_REFERENCED_TAXONOMY);
    }

    @Override
    public EIClass getEIClass(EIURI uri) {
        // Class details always come from the core model, also for taxonomy classes.
        return coreModel.getClass(uri);
    }

    @Override
    public List<EIClass> getSubClasses(EIURI uri) {
        return isTaxonomyQuestion(uri) ? taxonomyModelProvider.getSubClasses(uri) : coreModel.getSubClasses(uri);
    }

    @Override
    public List<EIClass> getPath(EIURI uri) {
        // The core path is root first and leaves out the class itself.
        return isTaxonomyQuestion(uri) ? taxonomyModelProvider.getPath(uri) : coreModel.getSuperClasses(uri);
    }

    @Override
    public boolean isSubClass(EIURI ancestorURI, EIURI descendentURI) {
        // Always answered by the core model, so a class known only to the taxonomy provider is
        // never a subclass here.
        return coreModel.isSubClass(ancestorURI, descendentURI);
    }

    @Override
    public List<EIProperty> getProperties(EIURI uri) {
        return coreModel.getProperties(uri);
    }

    @Override
    public Set<String> getClassAnnotations(EIURI classURI) {
        return coreModel.getClassAnnotations(classURI);
    }

    @Override
    public List<EIClass> getClassesInGroup(String groupId) {
        return coreModel.getClassesInGroup(groupId);
    }
}
