package org.dorrorix.model.jena;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorrorix.datatools.jena.EIInstanceFactory;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIURI;

import com.hp.hpl.jena.rdf.model.Model;

/**
 * Converts RDF to EIInstances with {@link EIInstanceFactory} and completes them with what the
 * model provider knows of their classes.
 */
public class JenaEIInstanceFactory {

    private final EIModelProvider modelProvider;

    public JenaEIInstanceFactory(EIModelProvider modelProvider) {
        this.modelProvider = modelProvider;
    }

    /**
     * One EIInstance per subject of the model that has a label and a type of the ontology; each
     * instance's class is the model provider's view of its type (with superclasses).
     * @return the instances grouped by instance type, types in order of first appearance
     */
    public Map<EIURI, List<EIInstance>> createExtended(Model model) {
        // Insertion order keeps the types in the order their first instance arrives from the
        // factory.
        Map<EIURI, List<EIInstance>> instancesByType = new LinkedHashMap<EIURI, List<EIInstance>>();
        for (EIInstance instance : EIInstanceFactory.getInstance().create(model)) {
            EIURI type = instance.getInstanceType().getURI();
            EIClass instanceClass = modelProvider.getEIClass(type);
            // A type the provider does not know leaves the instance's class as the factory set it;
            // the instance is still grouped under that type.
            if (instanceClass != null) {
                instance.setInstanceClass(instanceClass);
            }
            List<EIInstance> instances = instancesByType.get(type);
            if (instances == null) {
                instances = new ArrayList<EIInstance>();
                instancesByType.put(type, instances);
            }
            instances.add(instance);
        }
        return instancesByType;
    }

}
