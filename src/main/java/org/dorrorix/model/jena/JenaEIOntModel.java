package org.dorrorix.model.jena;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIDatatypeProperty;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIEquivalentClass;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.EIAPP;
import org.dorrorix.model.vocabulary.ERO;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.ontology.Ontology;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFList;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.util.FileManager;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

/**
 * The core ontology in a Jena OntModel (asserted statements only, no reasoner). Classes are the
 * named owl:Class resources; a class's superclasses and subclasses are its named rdfs:subClassOf
 * neighbours; its properties are those whose rdfs:domain (or a member of an owl:unionOf domain)
 * is the class or one of its superclasses; class groups are ei-app:inClassGroup annotations.
 */
public class JenaEIOntModel implements EIOntModel {

    /** The ontology shipped in main resources (classpath), also readable as a file path. */
    public static final String ONTOLOGY_RESOURCE = "dorrorix-ontology.ttl";

    private final OntModel ontModel;
    private final Property inClassGroup;

    /** Loads the shipped ontology. */
    public JenaEIOntModel() {
        this(load(ONTOLOGY_RESOURCE));
    }

    public JenaEIOntModel(OntModel ontModel) {
        this.ontModel = ontModel;
        // createProperty only builds the property object; it adds no statement to the model.
        this.inClassGroup = ontModel.createProperty(EIAPP.inClassgroup.getURI());
    }

    /**
     * Reads an ontology file (classpath resource, file path or URL; syntax from its extension).
     * Also the factory of the datatoolsJenaOntModel bean (datatools-model-config.xml).
     */
    public static OntModel load(String location) {
        OntModel model = ModelFactory.createOntologyModel(OntModelSpec.OWL_MEM);
        FileManager.get().readModel(model, location);
        return model;
    }

    public OntModel getOntModel() {
        return ontModel;
    }

    /**
     * @return the owl:versionInfo of the ontology header, or null
     */
    public String getVersion() {
        // Only the first ontology header is read when the file declares several. Closing in
        // finally releases the iterator on every path.
        ExtendedIterator<Ontology> ontologies = ontModel.listOntologies();
        try {
            return ontologies.hasNext() ? ontologies.next().getVersionInfo() : null;
        } finally {
            ontologies.close();
        }
    }

    @Override
    public boolean isModelClassURI(String uri) {
        // Only a direct rdf:type owl:Class statement counts. getResource adds nothing to the
        // model, so probing unknown URIs leaves it unchanged.
        return uri != null && ontModel.contains(ontModel.getResource(uri), RDF.type, OWL.Class);
    }

    @Override
    public EIClass getClass(EIURI classUri) {
        Resource c = getClassResource(classUri);
        if (c == null) {
            return null;
        }
        EIClass eiClass = toShallowEIClass(c);
        // Builds the whole property list just to learn whether it is empty.
        eiClass.setHasProperty(!getProperties(classUri).isEmpty());
        eiClass.setSuperClasses(getSuperClasses(classUri));
        List<String> synonyms = new ArrayList<String>();
        for (RDFNode synonym : ontModel.listObjectsOfProperty(c,
                ontModel.getProperty(ERO.alternateTerm.getURI())).toList()) {
            // Every ERO.alternateTerm value must be a literal; a resource value makes asLiteral
            // throw.
            synonyms.add(synonym.asLiteral().getLexicalForm());
        }
        eiClass.setSynonyms(synonyms);
        return eiClass;
    }

    /**
     * @return the first named direct superclass (by label), or null at a root or for an unknown class
     */
    @Override
    public EIClass getSuperClass(EIClass eclass) {
        Resource c = getClassResource(eclass.getEntity().getURI());
        if (c == null) {
            return null;
        }
        List<Resource> supers = directSuperClasses(c);
        // directSuperClasses is sorted by label, so with several superclasses the one with the
        // lowest label wins.
        return supers.isEmpty() ? null : getClass(EIURI.create(supers.get(0).getURI()));
    }

    /**
     * @return the ancestors of the class from the root down (without the class itself); empty
     *         for a root or an unknown class
     */
    @Override
    public List<EIClass> getSuperClasses(EIURI classUri) {
        List<EIClass> path = new ArrayList<EIClass>();
        Resource c = getClassResource(classUri);
        if (c == null) {
            return path;
        }
        for (Resource ancestor : ancestors(c)) {
            // Inserting at the front turns nearest-first into root-first. For C below B below A,
            // ancestors gives [B, A] and the path is [A, B]. With several superclasses every
            // ancestor is listed, so the path is not a single chain.
            path.add(0, toShallowEIClass(ancestor));
        }
        return path;
    }

    /**
     * @return the direct named subclasses, sorted by label; empty for an unknown class
     */
    public List<EIClass> getSubClasses(EIURI classUri) {
        List<EIClass> subClasses = new ArrayList<EIClass>();
        Resource c = getClassResource(classUri);
        if (c != null) {
            // Blank-node subjects such as anonymous class expressions are skipped below.
            for (Resource sub : sortByLabel(ontModel.listSubjectsWithProperty(RDFS.subClassOf, c).toList())) {
                if (sub.isURIResource()) {
                    subClasses.add(toShallowEIClass(sub));
                }
            }
        }
        return subClasses;
    }

    /**
     * A class is a subclass of itself and of each of its ancestors.
     */
    public boolean isSubClass(EIURI ancestorURI, EIURI descendentURI) {
        Resource descendent = getClassResource(descendentURI);
        // Both URIs must be classes of the model; equal URIs count as a subclass only after that
        // check.
        if (descendent == null || !isModelClassURI(ancestorURI.toString())) {
            return false;
        }
        return ancestorURI.equals(descendentURI) || ancestors(descendent).contains(ontModel.getResource(ancestorURI.toString()));
    }

    /**
     * One entry per owl:equivalentClass statement: the named class, or the named members of an
     * owl:intersectionOf / owl:unionOf class expression.
     */
    @Override
    public List<EIEquivalentClass> getEquivalentClasses(EIURI classUri) {
        List<EIEquivalentClass> equivalents = new ArrayList<EIEquivalentClass>();
        Resource c = getClassResource(classUri);
        if (c == null) {
            return equivalents;
        }
        // There is one entry per statement even when namedMembers finds nothing. A restriction,
        // for example, gives an entry with an empty class list.
        for (RDFNode node : ontModel.listObjectsOfProperty(c, OWL.equivalentClass).toList()) {
            List<EIClass> classes = new ArrayList<EIClass>();
            for (Resource member : namedMembers(node.asResource())) {
                classes.add(toShallowEIClass(member));
            }
            equivalents.add(new EIEquivalentClass(classes));
        }
        return equivalents;
    }

    /**
     * @return the classes annotated with the class group, sorted by label (not their subclasses)
     */
    public List<EIClass> getClassesInGroup(String classGroupUri) {
        List<EIClass> classes = new ArrayList<EIClass>();
        // Subjects that are not owl:Class, such as annotated properties, are filtered out below.
        List<Resource> members = ontModel.listSubjectsWithProperty(inClassGroup, ontModel.getResource(classGroupUri)).toList();
        for (Resource member : sortByLabel(members)) {
            if (isModelClassURI(member.getURI())) {
                classes.add(toShallowEIClass(member));
            }
        }
        return classes;
    }

    /**
     * Same result as getClassesInGroup.
     */
    @Override
    public List<EIClass> getClassesWithClassGroupAnnotation(String classGroupUri) {
        return getClassesInGroup(classGroupUri);
    }

    /**
     * @return the class groups the class itself is annotated with; empty for an unknown class
     */
    public Set<String> getClassAnnotations(EIURI classUri) {
        Set<String> groups = new HashSet<String>();
        Resource c = getClassResource(classUri);
        if (c != null) {
            for (RDFNode group : ontModel.listObjectsOfProperty(c, inClassGroup).toList()) {
                groups.add(group.asResource().getURI());
            }
        }
        return groups;
    }

    /**
     * @return true if the class or one of its ancestors is in the class group
     */
    public boolean isClassOrSuperClassInGroup(EIURI classUri, String classGroupUri) {
        Resource c = getClassResource(classUri);
        if (c == null) {
            return false;
        }
        Resource group = ontModel.getResource(classGroupUri);
        // Only the class and its rdfs:subClassOf ancestors are checked; group membership is not
        // inherited any other way.
        if (ontModel.contains(c, inClassGroup, group)) {
            return true;
        }
        for (Resource ancestor : ancestors(c)) {
            if (ontModel.contains(ancestor, inClassGroup, group)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Instances of such a class are resources of their own (linked, not terms): the class or an
     * ancestor is in the instance-create class group.
     */
    public boolean isInstanceClass(String uri) {
        return uri != null && isClassOrSuperClassInGroup(EIURI.create(uri), EIAPP.cgInstanceCreate.getURI());
    }

    /**
     * @return the properties of the class and its ancestors, sorted by label, each with its
     *         definition; object properties carry their range classes. Empty for an unknown class.
     */
    public List<EIProperty> getProperties(EIURI classUri) {
        List<EIProperty> properties = new ArrayList<EIProperty>();
        Resource c = getClassResource(classUri);
        if (c == null) {
            return properties;
        }
        // ancestors returns a new set on each call, so adding the class here affects no other
        // caller.
        Set<Resource> classAndAncestors = ancestors(c);
        classAndAncestors.add(c);
        List<Resource> candidates = ontModel.listSubjectsWithProperty(RDF.type, OWL.ObjectProperty).toList();
        // A property typed both ways is a candidate twice. It then appears twice, as an object
        // property each time.
        candidates.addAll(ontModel.listSubjectsWithProperty(RDF.type, OWL.DatatypeProperty).toList());
        for (Resource p : sortByLabel(candidates)) {
            // A property with no rdfs:domain gives an empty set, which is disjoint from every
            // class, so it is never listed.
            if (Collections.disjoint(namedValues(p, RDFS.domain), classAndAncestors)) {
                continue;
            }
            EIEntity entity = EIEntity.create(p.getURI(), DorroRixOntLabelUtils.getPreferredLabel(p));
            EIProperty property;
            if (ontModel.contains(p, RDF.type, OWL.ObjectProperty)) {
                List<EIClass> ranges = new ArrayList<EIClass>();
                // Anonymous ranges other than unions and intersections are left out, so the range
                // list can be empty.
                for (Resource range : namedValues(p, RDFS.range)) {
                    ranges.add(toShallowEIClass(range));
                }
                property = new EIObjectProperty(entity, ranges);
            } else {
                property = new EIDatatypeProperty(entity);
            }
            property.setDefinition(DorroRixOntLabelUtils.getDefinition(p));
            properties.add(property);
        }
        return properties;
    }

    /**
     * @return the definition of a property (or any term), or null if it has none
     */
    public String getPropertyDefinition(EIURI propertyUri) {
        // The term need not be a class; getResource adds nothing to the model.
        return DorroRixOntLabelUtils.getDefinition(ontModel.getResource(propertyUri.toString()));
    }

    /**
     * @return the preferred label of a term (see DorroRixOntLabelUtils)
     */
    public String getPreferredLabel(EIURI termUri) {
        return DorroRixOntLabelUtils.getPreferredLabel(ontModel.getResource(termUri.toString()));
    }

    // ---- helpers

    private Resource getClassResource(EIURI classUri) {
        // Null for a null URI or one that is not an owl:Class here. Every public lookup relies on
        // this to handle unknown classes.
        return classUri != null && isModelClassURI(classUri.toString()) ? ontModel.getResource(classUri.toString()) : null;
    }

    /** The class with its label and whether it has named subclasses / superclasses. */
    private EIClass toShallowEIClass(Resource c) {
        EIClass eiClass = new EIClass(EIEntity.create(c.getURI(), DorroRixOntLabelUtils.getPreferredLabel(c)));
        boolean hasSubClass = false;
        for (Resource sub : ontModel.listSubjectsWithProperty(RDFS.subClassOf, c).toList()) {
            // Scans every subject rather than stopping at the first named one; blank-node
            // subclasses do not count.
            hasSubClass |= sub.isURIResource();
        }
        eiClass.setHasSubClass(hasSubClass);
        eiClass.setHasSuperClass(!directSuperClasses(c).isEmpty());
        return eiClass;
    }

    private List<Resource> directSuperClasses(Resource c) {
        List<Resource> supers = new ArrayList<Resource>();
        for (RDFNode node : ontModel.listObjectsOfProperty(c, RDFS.subClassOf).toList()) {
            // owl:Thing and the class itself are not superclasses, so a class declared under
            // owl:Thing is still a root and a self-loop adds nothing. Anonymous superclasses such
            // as restrictions are ignored.
            if (node.isURIResource() && !node.equals(OWL.Thing) && !node.equals(c)) {
                supers.add(node.asResource());
            }
        }
        return sortByLabel(supers);
    }

    /** All named ancestors, nearest first. */
    private Set<Resource> ancestors(Resource c) {
        Set<Resource> ancestors = new LinkedHashSet<Resource>();
        List<Resource> toVisit = new ArrayList<Resource>(directSuperClasses(c));
        while (!toVisit.isEmpty()) {
            Resource next = toVisit.remove(0);
            // add returns false for a class already seen, which ends the walk on cycles. In a
            // cycle the class can be its own ancestor: with A below B and B below A, the ancestors
            // of A are {B, A}.
            if (ancestors.add(next)) {
                toVisit.addAll(directSuperClasses(next));
            }
        }
        return ancestors;
    }

    /** Named values of a property (domain, range); an owl:unionOf value gives its named members. */
    private Set<Resource> namedValues(Resource subject, Property property) {
        Set<Resource> values = new LinkedHashSet<Resource>();
        for (RDFNode node : ontModel.listObjectsOfProperty(subject, property).toList()) {
            // Every value must be a resource; a literal makes asResource throw.
            values.addAll(namedMembers(node.asResource()));
        }
        return values;
    }

    private List<Resource> namedMembers(Resource classExpression) {
        List<Resource> members = new ArrayList<Resource>();
        if (classExpression.isURIResource()) {
            members.add(classExpression);
            return members;
        }
        // Members of both unionOf and intersectionOf are collected in list order. Nested anonymous
        // members are skipped, not expanded.
        for (Property operator : new Property[] { OWL.unionOf, OWL.intersectionOf }) {
            for (RDFNode list : ontModel.listObjectsOfProperty(classExpression, operator).toList()) {
                for (RDFNode member : list.as(RDFList.class).asJavaList()) {
                    if (member.isURIResource()) {
                        members.add(member.asResource());
                    }
                }
            }
        }
        return members;
    }

    private static List<Resource> sortByLabel(List<Resource> resources) {
        // Sorts the given list in place and returns it; callers pass fresh lists from toList.
        // Collections.sort is stable, so equal labels keep their input order.
        Collections.sort(resources, new Comparator<Resource>() {
            @Override
            public int compare(Resource a, Resource b) {
                // String.valueOf turns a null label into "null" instead of throwing.
                return String.valueOf(DorroRixOntLabelUtils.getPreferredLabel(a))
                        .compareToIgnoreCase(String.valueOf(DorroRixOntLabelUtils.getPreferredLabel(b)));
            }
        });
        return resources;
    }
}
