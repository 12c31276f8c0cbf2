/*
 * Holds one instance's values in separate maps by kind: ontology literal and resource values, the
 * same two kinds for properties outside the ontology, single read-only values, and per-property
 * ranges. Multi-valued maps gain values through addValue, which creates each value set on first
 * use, so the sets never hold duplicates; read-only maps replace on set. Workflow state, workflow
 * owner and creation date are read and written through the read-only maps under fixed vocabulary
 * properties. The getters hand out the live maps, so callers that change them change the instance.
 */
package org.dorrorix.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorrorix.model.vocabulary.DCTERMS;
import org.dorrorix.model.vocabulary.EIREPO;

/**
 * A resource instance: its entity (URI and label), its type and the values of its properties.
 * Values of ontology properties are kept apart from values of properties the ontology does not
 * know, and read-only values (workflow state and owner, creation date, ...) hold one value each.
 * All property maps are keyed by the property entity.
 */
public class EIInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    private EIEntity instanceType;
    private EIEntity entity;
    private EIClass instanceClass;
    private List<EIEntity> otherEITypes;
    /**
     * Keys are EIEntity, which compares by URI only, so adding values under one property URI with
     * two different labels fills one set, and the key keeps the label of the first entity put.
     */
    private Map<EIEntity, Set<String>> datatypeProperties = new HashMap<EIEntity, Set<String>>();
    private Map<EIEntity, Set<EIURI>> objectProperties = new HashMap<EIEntity, Set<EIURI>>();
    private Map<EIEntity, Set<String>> nonOntologyLiteralProperties = new HashMap<EIEntity, Set<String>>();
    private Map<EIEntity, Set<EIURI>> nonOntologyResourceProperties = new HashMap<EIEntity, Set<EIURI>>();
    private Map<EIEntity, String> readOnlyLiteralProperties = new HashMap<EIEntity, String>();
    private Map<EIEntity, EIURI> readOnlyResourceProperties = new HashMap<EIEntity, EIURI>();
    /**
     * Not exposed as a map; read and written one property at a time through getRangeList and
     * setRangeList.
     */
    private Map<EIEntity, List<EIClass>> rangeLists = new HashMap<EIEntity, List<EIClass>>();

    /**
     * For GWT RPC only; use create.
     */
    public EIInstance() {
    }

    private EIInstance(EIEntity instanceType, EIEntity entity) {
        this.instanceType = instanceType;
        this.entity = entity;
    }

    public static EIInstance create(EIEntity instanceType, EIEntity instanceEntity) {
        return new EIInstance(instanceType, instanceEntity);
    }

    public EIEntity getEntity() {
        return entity;
    }

    /**
     * Needs an entity; an instance made by the no-argument constructor has none, and this then
     * throws NullPointerException.
     */
    public EIURI getInstanceURI() {
        return entity.getURI();
    }

    public String getInstanceLabel() {
        return entity.getLabel();
    }

    public EIEntity getInstanceType() {
        return instanceType;
    }

    public EIClass getInstanceClass() {
        return instanceClass;
    }

    public void setInstanceClass(EIClass instanceClass) {
        this.instanceClass = instanceClass;
    }

    /**
     * @return the types besides the instance type, or null if there are none
     */
    public List<EIEntity> getOtherEITypes() {
        // Stays null until the first addEIType or setOtherEITypes.
        return otherEITypes;
    }

    public void setOtherEITypes(List<EIEntity> otherEITypes) {
        this.otherEITypes = otherEITypes;
    }

    public void addEIType(EIEntity type) {
        if (otherEITypes == null) {
            otherEITypes = new ArrayList<EIEntity>();
        }
        otherEITypes.add(type);
    }

    public Map<EIEntity, Set<String>> getDatatypeProperties() {
        return datatypeProperties;
    }

    public Map<EIEntity, Set<EIURI>> getObjectProperties() {
        return objectProperties;
    }

    public Map<EIEntity, Set<String>> getNonOntologyLiteralProperties() {
        return nonOntologyLiteralProperties;
    }

    public Map<EIEntity, Set<EIURI>> getNonOntologyResourceProperties() {
        return nonOntologyResourceProperties;
    }

    public Map<EIEntity, String> getReadOnlyLiteralProperties() {
        return readOnlyLiteralProperties;
    }

    public Map<EIEntity, EIURI> getReadOnlyResourceProperties() {
        return readOnlyResourceProperties;
    }

    public void addDatattypeProperty(EIEntity property, String value) {
        addValue(datatypeProperties, property, value);
    }

    public void addObjectProperty(EIEntity property, EIURI value) {
        addValue(objectProperties, property, value);
    }

    public void addNonOntologyLiteralProperty(EIEntity property, String value) {
        addValue(nonOntologyLiteralProperties, property, value);
    }

    public void addNonOntologyResourceProperty(EIEntity property, EIURI value) {
        addValue(nonOntologyResourceProperties, property, value);
    }

    public void setReadOnlyLiteralProperty(EIEntity property, String value) {
        // Replaces any earlier value for the property, unlike the add methods, which collect
        // values.
        readOnlyLiteralProperties.put(property, value);
    }

    public void setReadOnlyResourceProperty(EIEntity property, EIURI value) {
        readOnlyResourceProperties.put(property, value);
    }

    /**
     * The range of an object property, as the ontology gives it.
     */
    public void setRangeList(EIEntity property, List<EIClass> rangeList) {
        rangeLists.put(property, rangeList);
    }

    public List<EIClass> getRangeList(EIEntity property) {
        // Returns null for a property no range was set for.
        return rangeLists.get(property);
    }

    public EIURI getWFState() {
        // Stored in the read-only resource map, so it also shows up in
        // getReadOnlyResourceProperties, and a setReadOnlyResourceProperty call under the same
        // property overwrites it.
        return readOnlyResourceProperties.get(EIREPO.hasWorkflowState.getEntity());
    }

    public void setWFState(EIURI state) {
        setReadOnlyResourceProperty(EIREPO.hasWorkflowState.getEntity(), state);
    }

    public EIURI getWFOwner() {
        return readOnlyResourceProperties.get(EIREPO.hasWorkflowOwner.getEntity());
    }

    public void setWFOwner(EIURI owner) {
        setReadOnlyResourceProperty(EIREPO.hasWorkflowOwner.getEntity(), owner);
    }

    public String getCreationDate() {
        // Null until a creation date is set; the value is kept as the string given.
        return readOnlyLiteralProperties.get(DCTERMS.created.getEntity());
    }

    public void setCreationDate(String date) {
        setReadOnlyLiteralProperty(DCTERMS.created.getEntity(), date);
    }

    private static <T> void addValue(Map<EIEntity, Set<T>> map, EIEntity property, T value) {
        // Example: adding "a" and then "a" again under property P creates P's set on the first
        // call and leaves it holding one value after the second.
        Set<T> values = map.get(property);
        if (values == null) {
            values = new HashSet<T>();
            map.put(property, values);
        }
        values.add(value);
    }

    @Override
    public String toString() {
        // Needs a non-null entity, because getInstanceLabel reads its label.
        return entity + " (" + getInstanceLabel() + ") of type " + instanceType;
    }
}
