/*
 * Serves the repository-tools GWT RPC calls, forwarding most of them to a RepositoryProvider and
 * answering class-hierarchy questions from an EIOntModel. init first loads a
 * DatatoolsConfiguration from a classpath properties file. It then takes the ontology model and an
 * instance factory from the Spring web application context and builds a REST-backed provider with
 * that configuration. Every other method relies on init having run, since provider and ontModel
 * start unset. Most provider calls first reject a session that is null or has no id, and rethrow
 * failures as a LoggedException that carries only the message; some skip the check or the wrapping
 * and let exceptions pass through unchanged.
 */
package org.dorrorix.datatools.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.datatools.SortByProperties;
import org.dorrorix.datatools.User;
import org.dorrorix.datatools.WorkFlowTransition;
import org.dorrorix.datatools.Workspace;
import org.dorrorix.datatools.client.rpc.RepositoryToolsModelService;
import org.dorrorix.datatools.config.DatatoolsConfiguration;
import org.dorrorix.datatools.jena.RESTRepositoryProvider;
import org.dorrorix.datatools.provider.RepositoryProvider;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIEquivalentClass;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIOntModel;
import org.dorrorix.model.EIProperty;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.gwt.rpc.LoggedException;
import org.dorrorix.model.jena.JenaEIInstanceFactory;
import org.dorrorix.search.provider.AuthSearchRequest;
import org.dorrorix.security.Session;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class RepositoryToolsModelServlet extends RemoteServiceServlet implements
		RepositoryToolsModelService {
	
	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(RepositoryToolsModelServlet.class);
	/**
	 * Stays null until doDependencyInjection runs, so any call that reaches the provider before
	 * init would fail with a NullPointerException.
	 */
	private RepositoryProvider provider = null;
	private EIOntModel ontModel;
	/**
	 * Must be loaded before the provider is built, because doDependencyInjection passes it to the
	 * RESTRepositoryProvider constructor; init keeps that order.
	 */
	private DatatoolsConfiguration config; 
	/**
	 * Class-group annotation that getTopClassesAnotatedByDataModelCreate uses to pick classes from
	 * the ontology model.
	 */
	private static String DATAMODELCREATE_ANNOTATION_URI = "http://eagle-i.org/ont/app/1.0/ClassGroup_DataModelCreate";

	/**
	 * Throwing ServletException from init tells the servlet container not to put this servlet into
	 * service, so a missing configuration or a failed bean lookup stops all RPC calls rather than
	 * leaving them to fail later.
	 */
	public void init() throws ServletException {
		config = getConfiguration();
		try {
			initializeOntology();
		} catch (Exception e) {
			log.error("Error initializing RepositoryToolsModelServlet: "+e);
			throw new ServletException(e);
		}
		log.info("init succesful");
	}

	protected void initializeOntology() throws Exception {
		WebApplicationContext ctx = WebApplicationContextUtils.
		getWebApplicationContext(getServletContext());
		doDependencyInjection(ctx);
	}

	/**
	 * Takes any ApplicationContext rather than reading it from the servlet context, so a subclass
	 * can supply beans some other way. Spring's getBean by type fails unless exactly one matching
	 * bean can be chosen.
	 */
	protected void doDependencyInjection(ApplicationContext springAppContext) throws Exception {		
		ontModel = springAppContext.getBean(EIOntModel.class);
		provider = new RESTRepositoryProvider(config, springAppContext.getBean(JenaEIInstanceFactory.class));
	}
	
	public void createInstance(Session session, EIInstance instance, EIEntity workspaceEntity) throws Exception {
		try {			
			// A null instance is only logged; the call still goes on, and the provider receives
			// null.
			if(instance==null){
				log.error("trying to create a null instance");
			}
			
			handleNullSession(session);
			provider.createInstance(session, instance, workspaceEntity);
			
		} catch (Exception e) {
			// Logs the message and then each stack frame on its own line, because only the message
			// string travels back to the client in the LoggedException.
			log.error(e.getMessage());
			for(StackTraceElement element : e.getStackTrace()){
				log.error(element.toString());
			}
			throw new LoggedException(e.getMessage());
		} 
	}

	public void deleteInstance(Session session, EIURI instanceUri) throws Exception {
		try {
			handleNullSession(session);
			provider.deleteInstance(session, instanceUri);
		} catch (Exception e) {
			throw new LoggedException(e.getMessage());
		}
	}

	public String updateInstance(Session session, EIInstance instance, String token) throws Exception {
		try {
			handleNullSession(session);
			return provider.updateInstance(session, instance, token);
		} catch (Exception e) {
			throw new LoggedException(e.getMessage());
		} 
	}
	
	/**
	 * No session check here, since login is the call that produces a session; the localized
	 * message gets a "Repository error:" prefix.
	 */
	public User login(String user, String password) throws Exception {
		try{
			return provider.login(user, password);
		}catch(Exception e){
			throw new LoggedException("Repository error:"+e.getLocalizedMessage());
		}
		
	}

	public void logout(Session session) throws Exception {
		try {
			handleNullSession(session);
			provider.logout(session);
		} catch (Exception e) {
			throw new LoggedException(e.getMessage());
		} 	
	}
	
	public User whoami(Session session) throws Exception {
		try {
			handleNullSession(session);
			return provider.whoami(session);
		} catch (Exception e) {
			log.error("whoami exception "+e);
			throw new LoggedException(e.getMessage());
		} 
	}
	
	/**
	 * The system property datatools.config.file overrides the default name datatools.prop. The
	 * name is resolved through the class loader, so it is a classpath resource name, not a file
	 * path.
	 */
	private DatatoolsConfiguration getConfiguration() throws ServletException{
		// name of the classpath resource which holds config values.
		String propFile = System.getProperty("datatools.config.file");
		if(propFile==null){
			propFile = "datatools.prop";
		}
		log.debug("Using properties file "+propFile);
		
		URL configURL = this.getClass().getClassLoader().getResource(propFile);
		if(configURL==null){
			log.error("Could not locate "+propFile+" on classpath ");
			throw new ServletException("Could not locate "+propFile+" on classpath ");
		}
		
		try{
			// new File(URI) accepts only file-scheme URIs, so a resource packed inside a jar gives
			// an IllegalArgumentException here. The catch turns that exception into the
			// ServletException below.
			File configFile = new File(configURL.toURI());
			return  new DatatoolsConfiguration(configFile);
		} catch(Exception e){
			log.error("Error loading configuration from "+configURL+" "+e);
			throw new ServletException("Error loading configuration from "+configURL+" "+e);
		}
	}

	/**
	 * Needs no session; it reports only the provider's online state.
	 */
	public boolean isOnline() {
		return(provider.isOnline());
	}

	public List<EIInstanceMinimal> EIQuery(Session session, String query) throws Exception {
		try {		
			handleNullSession(session);
			return provider.EIQuery(session, query);
		} catch (Exception e) {
			throw new LoggedException(e.getMessage());
		} 
	}
	
	public EIInstance getEmptyEIInstance(Session session, EIURI classUri, EIEntity instanceEntity) throws Exception {
		try {
			handleNullSession(session);
			return provider.getEmptyEIInstance(session, classUri, instanceEntity);
		} catch (Exception e) {
			throw new LoggedException(e.getMessage());
		}
	}
	
	public EIInstance getEmptyEIInstance(Session session, EIURI classUri) throws Exception {
		try {
			handleNullSession(session);
			EIInstance instance = provider.getEmptyEIInstance(session, classUri);
			
			// Fills in the instance's class from the ontology when the provider left it unset. A
			// null instance from the provider would throw here and be rethrown as a
			// LoggedException.
			if(instance.getInstanceClass()==null) instance.setInstanceClass(ontModel.getClass(classUri));
			return instance;
		} catch (Exception e) {
			throw new LoggedException(e.getMessage());
		}
	}

	/**
	 * Unlike most calls, provider exceptions are not wrapped here and reach the caller as thrown.
	 */
	public EIInstance deepCopy(Session session, EIURI originalUri) throws Exception {
		handleNullSession(session);
		return provider.deepCopy(session, originalUri);
	}
	
	public List<EIURI> getNewInstanceID(Session session, int count) throws Exception {
		try {
			handleNullSession(session);
			return provider.getNewInstanceID(session, count);
		} catch (Exception e) {
			throw new LoggedException(e.getMessage());
		}
	}

	public String query(Session session, String sparql) throws Exception {
		try {
			handleNullSession(session);
			return provider.query(session, sparql);
		} catch (Exception e) {
			throw new LoggedException(e.getMessage());
		}
	}
	
	public EIInstance getInstance(Session session, EIURI instanceID) throws Exception {
		handleNullSession(session);
		return provider.getInstance(session, instanceID);		
	}
	
	public List<EIInstanceMinimal> getFilterQuery(Session session, EIURI classUri,
			EIURI state, EIURI lab) throws Exception {
		try {
			handleNullSession(session);
			return provider.getFilterQuery(session, classUri,state,lab);
		} catch (Exception e) {
			throw new LoggedException(e.getMessage());
		}
	}
	
	public List<EIInstanceMinimal> getFilterQuery(Session session, EIURI classUri,
			EIURI state, EIURI lab, boolean strictOwnerFilter) throws Exception {
		try {
			handleNullSession(session);
			return provider.getFilterQuery(session, classUri,state,lab,strictOwnerFilter);
		} catch (Exception e) {
			throw new LoggedException(e.getMessage());
		}
	}

	public String retrieveLabel(Session session, EIURI uri) throws Exception {
		try {
			handleNullSession(session);
			return provider.retrieveLabel(session, uri);
		} catch (Exception e) {
			throw new LoggedException(e.getMessage());
		}
	}

	public EIClass getRootSuperclassForInstanceUri(Session session,	EIURI instanceUri) throws Exception {
		handleNullSession(session);
		EIInstance instance = provider.getInstance(session, instanceUri);
		// A missing instance yields null instead of an exception.
		if(instance==null) return null;
		return getRootSuperClass(instance.getInstanceClass());
	}
	
	public List<EIClass> getClassAndSuperclassesForInstanceUri(Session session,	EIURI instanceUri) throws Exception {
		handleNullSession(session);
		EIInstance instance = provider.getInstance(session, instanceUri);
		if(instance==null) return null;
		
		// Looks up superclasses by the instance type's URI. A null or empty answer is replaced by
		// a fresh one-slot list, so the list always ends with the instance's own class after
		// whatever superclasses the model returned.
		List<EIClass> classes = ontModel.getSuperClasses(instance.getInstanceType().getURI());
		if(classes==null || classes.isEmpty()){
			classes = new ArrayList<EIClass>(1);
		}
		
		classes.add(ontModel.getClass(instance.getInstanceType().getURI()));
		return classes;
	}
	
	/**
	 * Follows superclass links until a class reports none. For example, C with parent B, whose
	 * parent A has no superclass, returns A; a class with no superclass returns itself. The loop
	 * assumes getSuperClass returns a non-null class whenever hasSuperClass is true.
	 */
	public EIClass getRootSuperClass(EIClass eclass) throws LoggedException {
		EIClass found = eclass;
		while(found.hasSuperClass()){
			found = ontModel.getSuperClass(found);
		}
		
		return found;
	}
	
	public EIClass getSuperClass(EIClass eclass) throws LoggedException {
		return ontModel.getSuperClass(eclass);
	}
	
	public boolean isModelClassURI(String uri){
		return ontModel.isModelClassURI(uri);
	}

	public List<Workspace> getWorkspaces(Session session) throws Exception {
		handleNullSession(session);
		return provider.getWorkspaces(session);
	}

	public List<EIInstanceMinimal> referencedByQuery(Session session,
			EIURI resourceUri, boolean strictOwnerFilter) throws Exception {
		handleNullSession(session);
		return provider.referencedByQuery(session, resourceUri, strictOwnerFilter);
	}

	/**
	 * Mutates the range classes of the given properties in place and returns the same list.
	 * Non-object properties, null range lists, null or NULL_CLASS ranges, and ranges with null or
	 * NULL_ENTITY entities are skipped. When the model returns no equivalent classes, a range
	 * keeps whatever it already had.
	 */
	public List<EIProperty> getAllEquivalentClasses(List<EIProperty> propertiesToPopulate) {
		EIObjectProperty objectProperty;
		List<EIClass> assertedRanges;
		List<EIEquivalentClass> equivalentClasses;		
		for(EIProperty property : propertiesToPopulate){
			if (property instanceof EIObjectProperty){
				objectProperty = (EIObjectProperty) property;
				log.debug("equivalent classes for object property "+ property);
				assertedRanges = objectProperty.getRangeList();
				log.debug("   had "+(assertedRanges==null?"0":assertedRanges.size())+" asserted ranges");
				if(assertedRanges==null){
					continue;
				}
				for (EIClass range: assertedRanges){
					if(range!=null && !range.equals(EIClass.NULL_CLASS) && range.getEntity()!=null && !range.getEntity().equals(EIEntity.NULL_ENTITY)){
						equivalentClasses = this.ontModel.getEquivalentClasses(range.getEntity().getURI());
						if(equivalentClasses!=null){
							range.setEquivalentClasses(equivalentClasses);
							for (EIEquivalentClass equivalence : equivalentClasses){
								log.debug("    equivalent class "+(equivalence.getEquivalentTo()==null?"empty":equivalence.getEquivalentTo().size()));
							}
						} else {
							log.debug("null classes");
						}
					}
				}
			}
		}		
		return propertiesToPopulate;
	}
	
	public List<EIClass> getTopClassesAnotatedByDataModelCreate(){
		try{
			// If the model returns null, size() throws on the next line; the catch below then
			// prints the error and the method returns null.
			List<EIClass> listOfDataModelCreateAnnotation = ontModel.getClassesWithClassGroupAnnotation(DATAMODELCREATE_ANNOTATION_URI);
			log.info("the size of the eiclasses returned for Data model create sub class is  "+listOfDataModelCreateAnnotation.size());
			return listOfDataModelCreateAnnotation;
		} catch(Exception e) {
			System.out.println(e.toString());
		}
		return null;
	}
	
	// private helper methods.
	private boolean isValid(Session session){
		// Only checks that the session and its id are non-null; the id's value is not examined
		// here.
		return (session != null) && (session.getSessionId()!=null);
	}
	
	/**
	 * Rejects a session that is missing as well as one without an id, turning either case into the
	 * LoggedException the client expects.
	 */
	private void handleNullSession(Session session) throws Exception{
		if(!isValid(session)){
			throw new LoggedException("No session information was found.");
		}

	}

	/**
	 * This call and the ones below pass the session straight to the provider without the check
	 * above, and let provider exceptions through unwrapped.
	 */
	public List<EIURI> claim(Session session, List<EIURI> uris)
			throws Exception {
		return provider.claim(session, uris);
	}

	public EIInstance getInstanceWithWorkflowState(Session session,	EIURI instanceUri) throws Exception {
		return provider.getInstanceWithWorkflowState(session, instanceUri);
	}

	public List<EIInstanceMinimal> listResources(Session session,
			AuthSearchRequest queryRequest, SortByProperties orderBy,
			boolean strictOwnerFilter) throws Exception {
		return provider.listResources(session, queryRequest, orderBy, strictOwnerFilter);
	}

	public List<EIInstanceMinimal> listReferencingResources(Session session,
			EIURI resourceUri, AuthSearchRequest queryRequest,
			SortByProperties orderBy, boolean strictOwnerFilter)
			throws Exception {
		return provider.listReferencingResources(session, resourceUri,  queryRequest,
		 orderBy, strictOwnerFilter);
	}

	public List<WorkFlowTransition> listWorkFlowTransitions(Session session,
			EIEntity workspaceEntity) throws Exception {
		return provider.listWorkFlowTransitions(session, workspaceEntity);
	}

	public List<EIURI> release(Session session, List<EIURI> uris)
			throws Exception {
		return provider.release(session, uris);
	}

	public List<EIURI> transition(Session session, List<EIURI> uris,
			EIEntity transitionEntity) throws Exception {
		return provider.transition(session, uris, transitionEntity);
	}

	public Map<EIURI, String> getModifiedDates(Session session,
			List<EIURI> uris) throws Exception {
		return provider.getModifiedDates(session, uris);
	}

	/**
	 * Overload for EIURI that delegates through the URI's string form; a null uri throws a
	 * NullPointerException on toString().
	 */
	public boolean isModelClassURI(EIURI uri) {
		return ontModel.isModelClassURI(uri.toString());
	}
}
