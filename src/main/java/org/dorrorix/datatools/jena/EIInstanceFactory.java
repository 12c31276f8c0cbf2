package org.dorrorix.datatools.jena;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.SimpleSelector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.datatools.model.DataToolsEIOntModel;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIDatatypeProperty;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;

public class EIInstanceFactory {
	 // LOGGER
	private static final Log logger = LogFactory.getLog(EIInstanceFactory.class);
	/**
	 * The debug level is read once when the class loads, so turning on debug logging later does
	 * not enable the debug messages here.
	 */
	private static final boolean isDebugEnabled = logger.isDebugEnabled();

	// static member; only one instance
	public static final EIInstanceFactory INSTANCE = new EIInstanceFactory();

	public static EIInstanceFactory getInstance(){
		return INSTANCE;
	}
	private EIInstanceFactory(){}
	
	/**
	 * Serializes an EIInstance and return the serialized output
	 * @param instance EIInstance
	 * @param lang Output format: RDF/XML | RDF/XML-ABBREV | N-TRIPLE | TURTLE | N3 
	 * @return returns serialized output in specified serialization language
	 */
	public String serialize(EIInstance instance, String lang){
		if(instance == null){
			return null;
		}
		Model model = this.convertToJenaModel(instance);
		StringWriter sw = new StringWriter();
		try{
			model.write(sw, lang);
			// The text is taken before the writer is closed; closing a StringWriter does not
			// discard its contents.
			String s = sw.toString();
			sw.flush();
			return s;
		}finally{
			try{
				if(sw != null){
					sw.close();
				}
			}catch(IOException ex){}
		}
	}
	
	/**
	 * Converts an EIInstance to a Jena model
	 * @param instance EIInstance object
	 * @return Jena Model
	 */
	public Model convertToJenaModel(EIInstance instance){
		if(instance == null)
			return null;
		Model model = ModelFactory.createDefaultModel();
		Resource resourceInstance = model.createResource(instance.getInstanceURI().toString());
		
		// create statement for EIType
		Resource eiType = model.createResource(instance.getInstanceType().getURI().toString());
		// The base type is written first, then the label, then any other types.
		model.add(model.createStatement(resourceInstance, RDF.type, eiType));
		
		// create rdfs:label
		model.add(model.createStatement(resourceInstance, RDFS.label, instance.getInstanceLabel()));
		
		// create statements for other eiTypes
		List<EIEntity> otherEITypes = instance.getOtherEITypes();
		if(otherEITypes != null){
			for(EIEntity t : otherEITypes){
				Resource typeResource = model.createResource(t.getURI().toString());
				model.add(model.createStatement(resourceInstance, RDF.type, typeResource));
			}
		}
		// create statements for the different properties
		Map<EIEntity, Set<String>> dataProps = instance.getDatatypeProperties();
		Map<EIEntity, Set<EIURI>> objectProps = instance.getObjectProperties();
		Map<EIEntity, Set<String>> literalProps = instance.getNonOntologyLiteralProperties();
		Map<EIEntity, Set<EIURI>> resourceProps = instance.getNonOntologyResourceProperties();
		Map<EIEntity, EIURI> roResourceProps = instance.getReadOnlyResourceProperties();
		Map<EIEntity, String> roLiteralProps = instance.getReadOnlyLiteralProperties();
		
		// create datatype properties
		for(Map.Entry<EIEntity, Set<String>> entry: dataProps.entrySet()){
			Property p = model.createProperty(entry.getKey().getURI().toString());
			Set<String> values = entry.getValue();
			for(String value : values){
				// Empty and null strings are skipped so the model never gets empty literal values.
				if(value != null && value.length() > 0){
					model.add(model.createStatement(resourceInstance, p, value));
				}
			}
		}
		
		// create object properties
		for(Map.Entry<EIEntity, Set<EIURI>> entry: objectProps.entrySet()){
			Property p = model.createProperty(entry.getKey().getURI().toString());
			Set<EIURI> values = entry.getValue();
			// Null value sets are tolerated here and for non-ontology literals; the other maps are
			// iterated without that check.
			if(values != null){
				for(EIURI value : values){
					if(value != null && value.toString().length() > 0){
						Resource valueResource = model.createResource(value.toString());
						model.add(model.createStatement(resourceInstance, p, valueResource));
					}
				}
			}
		}
		
		// create literal properties
		for(Map.Entry<EIEntity, Set<String>> entry: literalProps.entrySet()){
			Property p = model.createProperty(entry.getKey().getURI().toString());
			Set<String> values = entry.getValue();
			if(values != null){
				for(String value : values){
					if(value != null && value.length() > 0){
						model.add(model.createStatement(resourceInstance, p, value));
					}
				}
			}
		}
		
		// create uri properties
		for(Map.Entry<EIEntity, Set<EIURI>> entry: resourceProps.entrySet()){
			Property p = model.createProperty(entry.getKey().getURI().toString());
			Set<EIURI> values = entry.getValue();
			for(EIURI value : values){
				if(value != null && value.toString().length() > 0){
					Resource valueResource = model.createResource(value.toString());
					model.add(model.createStatement(resourceInstance, p, valueResource));
				}
			}
		}
		
		// create read-only literal properties
		for(Map.Entry<EIEntity, String> entry: roLiteralProps.entrySet()){
			Property p = model.createProperty(entry.getKey().getURI().toString());
			// Read-only maps hold one value per property, so at most one statement is written for
			// each.
			if(entry.getValue() != null && entry.getValue().length() > 0){
				model.add(model.createStatement(resourceInstance, p, entry.getValue()));
			}
		}
		
		// create read-only resource properties
		for(Map.Entry<EIEntity, EIURI> entry: roResourceProps.entrySet()){
			Property p = model.createProperty(entry.getKey().getURI().toString());
			if(entry.getValue() != null && entry.getValue().toString().length() > 0){
				Resource value = model.createResource(entry.getValue().toString());
				model.add(model.createStatement(resourceInstance, p, value));
			}
		}
		return model;
	}
	
	/**
	 * Creates an EIInstance using the serialized output and returns it
	 * @param instanceUri URI of the EIInstance
	 * @param rdf String containing RDF/XML, RDF/XML-ABBREV, N-TRIPLE, TURTLE, or N3
	 * @param lang Language of the String that is passed in. Should be one of the following(case-sensitive)
	 * RDF/XML | RDF/XML-ABBREV | N-TRIPLE | TURTLE | N3 
	 * @return returns an EIInstance object
	 */
	public EIInstance create(EIURI instanceUri, String rdf, String lang){
		// Empty URI or empty RDF returns null before any parsing is attempted.
		if(instanceUri == null || instanceUri.toString().length() == 0){
			return null;
		}
		if(rdf == null || rdf.length() == 0){
			return null;
		}
		
		Model model = ModelFactory.createDefaultModel();
		// A null base URI means relative URIs in the input are not resolved against any base.
		model.read(new StringReader(rdf), null, lang);
		return create(instanceUri, model);
	}
	
	/**
	 * Creates an empty EIInstance
	 * @param typeUri URI of EIType for the instance
	 * @param instanceEntity entity (URI and label) of the instance
	 * @return EIInstance object of the given type with the given instance entity, or null if the type is unknown
	 */
	public EIInstance createEmpty(EIURI typeUri, EIEntity instanceEntity){
		// A null typeUri is passed to the ontology lookup; only the returned class decides whether
		// null is returned.
		if(instanceEntity == null){
			return null;
		}
		EIClass instanceClass = DataToolsEIOntModel.INSTANCE.getClass(typeUri);
		if(instanceClass == null){
			return null;
		}
		String label = instanceClass.getEntity().getLabel();
		// The label is capitalized on the entity returned by the ontology model, and that same
		// entity becomes the instance type below.
		instanceClass.getEntity().setLabel(capitalizeFirst(label));
		EIInstance ei = EIInstance.create(instanceClass.getEntity(), instanceEntity);
		ei.setInstanceClass(instanceClass);
		return ei;
	}
	
	/**
	 * Creates an EIInstance from the statements about the given URI in a Jena Model
	 * @param instanceUri URI of the EIInstance
	 * @param model Jena Model used to create an EIInstance
	 * @return EIInstance Object
	 */
	public EIInstance create(EIURI instanceUri, Model model) {
		if(instanceUri == null || model == null){
			if(isDebugEnabled){
				logger.debug("null parameters; no EIInstance was created");
			}
			return null;
		}
		
		// instance resource
		Resource subject = model.getResource(instanceUri.toString());
		
		// Passing null for predicate and object matches any triple, so this only asks whether the
		// subject appears as a subject at all.
		if(!model.contains(subject, null, (RDFNode)null)) {
			if(isDebugEnabled){
				logger.debug("model doesn't contain subject; no EIInstance was created");
			}
			return null;
		}
		
		// check for EIType
		List<EIClass> eiClasses = getEIClasses(model, subject);
		if(eiClasses == null){
			if(isDebugEnabled){
				logger.debug("No eagle-i types found in the model");
			}
			return null;
		}
		
		// the first EIClass becomes the instance type
		EIClass instanceClass = eiClasses.get(0); 
		// Removing the first entry leaves eiClasses holding only the additional types, so the loop
		// below can tell them apart from the base type and the empty check can decide whether
		// other types exist.
		eiClasses.remove(0); // remove the base class from its list in case other types are present
		String instanceClassUri = instanceClass.getEntity().getURI().toString();
		// check for RDFS label
		Statement labelStatement = subject.getProperty(RDFS.label);
	    if(labelStatement == null) {
	    	if(isDebugEnabled){
	    		logger.debug("RDFS Label is not set for instance");
	    	}
	        return null;
	    }
	    // Only one rdfs:label statement is read; if the model holds several, the others are
	    // skipped by the property loop below.
	    String instanceLabel = labelStatement.getString();
	    
	    if(isDebugEnabled){
	    	logger.debug("Creating an instance of class: "+instanceClass.getEntity().toString()
			+" with URI: "+instanceUri+" and label: "+instanceLabel);
    	}
		
	    EIEntity instanceEntity = EIEntity.create(instanceUri, instanceLabel);
		EIInstance ei = EIInstance.create(instanceClass.getEntity(), instanceEntity);
		ei.setInstanceClass(instanceClass);
	
		// set the otherEITypes if there are any
		if(!eiClasses.isEmpty()){
			List<EIEntity> eiTypes = new ArrayList<EIEntity>(eiClasses.size());
			for(EIClass c : eiClasses){
				eiTypes.add(c.getEntity());
			}
			ei.setOtherEITypes(eiTypes);
		}

		// next look through the statements for properties
		StmtIterator iter = model.listStatements(subject, null, (RDFNode) null);
		if(isDebugEnabled){
			logger.debug("Searching for statements with subject: "+instanceUri.toString()
				+" of class: "+instanceClass.getEntity()+" and label: "+instanceLabel);
		}
		while(iter.hasNext()) {
			Statement statement = iter.nextStatement();
			Property predicate = statement.getPredicate();
			// we already looked for rdfs:label
			if(predicate.equals(RDFS.label)){
				continue;
			}
			EIURI propertyUri = EIURI.create(predicate.getURI());
			RDFNode o1 = statement.getObject();
			// if we get rdf:type of the base eagle-i class, skip it
			if(predicate.equals(RDF.type) && o1.isResource() && instanceClassUri.equals(((Resource)o1).getURI())){
				continue;
			}
			// if we get rdf:type of other eagle-i class, skip it since it has already been added
			else if(predicate.equals(RDF.type) && o1.isResource() && containsUri(eiClasses, ((Resource)o1).getURI())){
				continue;
			}
			// Property lookup is scoped to the base class only; a predicate defined just for one
			// of the additional types falls through to addNonEIProperty.
			EIProperty p = this.getEIOntProperty(instanceClass.getEntity().getURI(), propertyUri);
			if(p != null){
				// add to EIInstance based on a property from the ontology
				this.addEIProperty(ei, p, propertyUri, o1);
			}else{
				// add even though it wasn't found in the ontology
				this.addNonEIProperty(ei, predicate, propertyUri, o1);
			}
		} // end iterating on Property statements
		
		return ei;
	}

	/**
	 * Creates a list of EIInstances from a Jena Model
	 * @param model Jena Model used to create a list of EIInstances
	 * @return List of EIInstances
	 */
	public List<EIInstance> create(Model model){
		if(model == null){
			// A null model yields an immutable empty list, so callers must not add to the result
			// in that case.
			return Collections.EMPTY_LIST;
		}
		List<EIInstance> instances = new ArrayList<EIInstance>();
		Set<Resource> subjects = model.listSubjects().toSet();
		for(Resource r : subjects){
			// Each subject gets a model holding only its own triples, so the per-URI create sees
			// only statements about that subject.
			Model results = model.query(new SimpleSelector(r, null, (RDFNode)null));
			// Subjects whose types are not in the ontology or that have no label return null and
			// are left out of the list.
			EIInstance ei = this.create(EIURI.create(r.getURI()), results);
			if(ei != null){
				instances.add(ei);
			}
		}
		
		return instances;
	}
	
	/**
	 * Creates a list of EIInstances from a query result set with bindings
	 * s (uri), t (type), l (label) and optionally own, state and date
	 * @param resultSet query results
	 * @return List of EIInstances
	 */
	public List<EIInstance> create(ResultSet resultSet){
		if(resultSet == null){
			return Collections.EMPTY_LIST;
		}
		Map<EIURI, EIInstance> instances = new HashMap<EIURI, EIInstance>();
		List<EIInstance> instanceList = new ArrayList<EIInstance>();
		while(resultSet.hasNext()){
			QuerySolution qs = resultSet.next();
			// skip if required fields are not present - uri, label, type
			if(!qs.contains("s") || !qs.contains("t") || !qs.contains("l")){
				continue;
			}
			EIURI instanceUri = EIURI.create(qs.getResource("s").getURI());
			EIURI instanceType = EIURI.create(qs.getResource("t").getURI());
			String label = qs.getLiteral("l").getString();
			
			// need to double-check if the EIType is already in the ontology; only add the EIInstance
			// if its EIType is in the ontology for consistency purposes
			if(DataToolsEIOntModel.INSTANCE.getClass(instanceType) == null){
				continue;
			}
			// if the uri already exists, the new type will be added to it
			EIInstance ei = null;
			// A URI that appears in several result rows yields one instance; the first row's type
			// becomes the base type and later rows only add types.
			if(!instances.containsKey(instanceUri)){
				ei = this.createEmpty(instanceType, EIEntity.create(instanceUri, label));
				instances.put(instanceUri, ei);
				instanceList.add(ei);
				if(isDebugEnabled){
					logger.debug("Creating new EIInstance: "+ei);
				}
			}else{
				ei = instances.get(instanceUri);
				// Extra types get an empty label because the result row carries only the label of
				// the instance, not of the type.
				ei.addEIType(EIEntity.create(instanceType, ""));
				if(isDebugEnabled){
					logger.debug("Adding type: "+instanceType+" to existing EIInstance :"+ei);
				}
			}
			// add read-only properties
			if(qs.contains("own")){
				EIURI owner = EIURI.create(qs.getResource("own").getURI());
				ei.setWFOwner(owner);
			}
			if(qs.contains("state")){
				EIURI state = EIURI.create(qs.getResource("state").getURI());
				ei.setWFState(state);
			}
			if(qs.contains("date")){
				String date = qs.getLiteral("date").getString();
				ei.setCreationDate(date);
			}
		}
		return instanceList;
	}
	
	/**
	 * Searches the EIOntModel for the EIProperty
	 * @param propertyUri URI of the property to look for
	 * @return EIProperty or null if doesn't exist
	 */
	private EIProperty getEIOntProperty(EIURI instanceClassUri, EIURI propertyUri){
		if(instanceClassUri == null || propertyUri == null){
			return null;
		}
		List<EIProperty> properties = DataToolsEIOntModel.INSTANCE.getProperties(instanceClassUri);
		if(properties == null || properties.isEmpty()){
			return null;
		}
		for(EIProperty p : properties){
			EIURI propUri = p.getEntity().getURI();
			// Returns the first property with an equal URI; the list order from the ontology model
			// decides ties.
			if(propUri.equals(propertyUri)){
				return p;
			}
		}
		return null;
	}
	
	/**
	 * Check if subject has any rdf:types 
	 * and verifies that each of them is an EIClass
	 * @param model
	 * @param subject
	 * @return a list of EIClass types, or null
	 */
	private List<EIClass> getEIClasses(Model model, Resource subject){
		List<Statement> typeStatements = model.listStatements(subject, RDF.type, (Resource)null).toList();
		
		if(typeStatements != null && !typeStatements.isEmpty() ) {
			List<EIClass> eiClasses = new ArrayList<EIClass>();
			for(Statement st : typeStatements){
		    	Resource type = (Resource) st.getObject();
		        EIURI typeUri = EIURI.create(type.getURI());
		        // verify typeUri belongs in ontology; if not, continue
		        EIClass eiClass = DataToolsEIOntModel.INSTANCE.getClass(typeUri);
		        if(eiClass != null){
		        	eiClasses.add(eiClass);
		        }
		    }
			// An empty list is turned into null so callers need only one check for "no eagle-i
			// type".
			return eiClasses.isEmpty() ? null : eiClasses;
		}else{
			return null;
		}
	}
	
	/**
	 * Helper method that adds a new EIProperty to a new EIInstance
	 * @param ei EIInstance being created
	 * @param p EIProperty to add
	 * @param propertyUri URI of the EIProperty
	 * @param o object of the RDF triple
	 */
	private void addEIProperty(EIInstance ei, EIProperty p, EIURI propertyUri, RDFNode o){
		String preferredLabel = DataToolsEIOntModel.INSTANCE.getPreferredLabel(propertyUri);
		EIEntity propEntity = EIEntity.create(propertyUri, capitalizeFirst(preferredLabel));
		
		if(p instanceof EIDatatypeProperty){
			// A datatype property whose object is a resource is kept as a non-ontology resource
			// property rather than dropped.
			if(o.isLiteral()){
				String value = o.asLiteral().getLexicalForm();
				if(isDebugEnabled){
					logger.debug("adding property: ["+propertyUri+"] with literal value : ["+value+"] ");
				}
				ei.addDatattypeProperty(propEntity, value);
			}else{
				// found in ontology but not a literal value; add as non-ontology property
				if(isDebugEnabled){
					logger.debug("property: ["+propertyUri+"] found in ontology but value is not literal; adding as non-ontology property ");
				}
				ei.addNonOntologyResourceProperty(propEntity, EIURI.create(((Resource)o).getURI()));
			}
		}else if(p instanceof EIObjectProperty){
			if(o.isResource()){
				// value is a URI
				EIURI objectUri = EIURI.create(((Resource)o).getURI());
				if(isDebugEnabled){
					logger.debug("adding property: ["+propertyUri+"] with object value : ["+objectUri+"] ");
				}
				ei.addObjectProperty(propEntity, objectUri);
				// The range list is stored per property entity, so each added value for the same
				// property sets it again with the same list.
				ei.setRangeList(propEntity, ((EIObjectProperty)p).getRangeList());
			}else{
				// found in ontology but not an EIURI value; add as non-ontology property
				if(isDebugEnabled){
					logger.debug("property: ["+propertyUri+"] found in ontology but value is not resource; adding as non-ontology property ");
				}
				// An object property whose value is a literal is kept as a non-ontology literal,
				// using the literal's lexical form.
				ei.addNonOntologyLiteralProperty(propEntity, o.asLiteral().getLexicalForm());
			}
		}
	}
	
	/**
	 * Helper method to add a non-EIProperty. If the property is part of the predefined/read-only 
	 * resources/literals, it is added accordingly. Otherwise, it is added
	 * to non-ontology resources/literals.
	 * @param ei EIInstance being created
	 * @param predicate the RDF Property
	 * @param propertyUri URI of the non-EIProperty
	 * @param o object of the RDF triplet
	 */
	private void addNonEIProperty(EIInstance ei, Property predicate, EIURI propertyUri, RDFNode o){
		if(isDebugEnabled){
			logger.debug("Property not found in ontology; we'll still add it: "+propertyUri);
		}
		EIEntity propEntity;
		// first check if it's part of the readOnlyResources or readOnlyLiterals map
		if(MetadataConstants.readOnlyResources.containsKey(propertyUri)){
			propEntity = MetadataConstants.readOnlyResources.get(propertyUri);
		}else if(MetadataConstants.readOnlyLiterals.containsKey(propertyUri)){
			propEntity = MetadataConstants.readOnlyLiterals.get(propertyUri);
		}else{
			// create an entity to wrap it
			String predicateLabel = predicate.getLocalName();
			propEntity = EIEntity.create(propertyUri, predicateLabel);
		}
		if(o.isLiteral()){
			// A literal goes to the read-only slot only if the property is in the read-only
			// literal map; a read-only resource property with a literal value becomes a
			// non-ontology literal.
			if(MetadataConstants.readOnlyLiterals.containsKey(propertyUri)){
				ei.setReadOnlyLiteralProperty(propEntity, o.asLiteral().getLexicalForm());
			}else{
				ei.addNonOntologyLiteralProperty(propEntity, o.asLiteral().getLexicalForm());
			}
		}else if(o.isResource()){
			if(MetadataConstants.readOnlyResources.containsKey(propertyUri)){
				ei.setReadOnlyResourceProperty(propEntity, EIURI.create(((Resource)o).getURI()));
			}else{
				ei.addNonOntologyResourceProperty(propEntity, EIURI.create(((Resource)o).getURI()));
			}
		}else{
			if(isDebugEnabled){
				logger.debug("Could not add property "+propertyUri);
			}
		}
	}
	
	private boolean containsUri(List<EIClass> eiClasses, String uri){
		if(eiClasses == null || uri == null)
			return false;
		for(EIClass eiClass : eiClasses){
			// Match is case-insensitive, unlike the exact match used for the base type.
			if(uri.equalsIgnoreCase(eiClass.getEntity().getURI().toString()))
				return true;
		}
		return false;
	}
	
	private String capitalizeFirst(String s){
		char first = s.charAt(0);
		// Only the first character changes; for example, "tissue sample" becomes "Tissue sample".
		String capitalized = Character.toUpperCase(first) + s.substring(1);
		return capitalized;
	}
}
