package org.dorrorix.datatools.etl.toolkit.load;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.dorrorix.datatools.etl.ETLException;
import org.dorrorix.datatools.etl.toolkit.ETLLogger;
import org.dorrorix.datatools.etl.toolkit.ETLOntologyConstants;
import org.dorrorix.datatools.etl.toolkit.ETLSparqlQueryBuilder;
import org.dorrorix.datatools.etl.toolkit.RepoService;
import org.dorrorix.datatools.etl.utils.ETLUtils;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.jena.JenaEIInstanceFactory;

/**
 * 
 * Loader includes generic methods to persist data.
 * 
 * Every instance of the model being persisted gets the given
 * source file added as the source file property.
 * 
 * The transform process is responsible for arriving to a set of resources
 * to be persisted.
 *
 */

public class Loader {
    private RepoService repoService;
    private JenaEIInstanceFactory instanceFactory;

    public static enum Promote {
        DRAFT, CURATION, PUBLISH;

        /**
         * Matching ignores case, and any other value, including "draft" or an unknown word, falls
         * back to DRAFT. A null parameter throws NullPointerException here.
         */
        public static Promote getPromote(String promoteParameter) {
            if (promoteParameter.equalsIgnoreCase(Promote.CURATION.toString())) {
                return CURATION;
            } else if (promoteParameter.equalsIgnoreCase(Promote.PUBLISH.toString())) {
                return PUBLISH;
            } else {
                return DRAFT;
            }
        }
    }

    public Loader(RepoService repoService) {
        this.repoService = repoService;
        // The factory is built once from the repository's model provider and is reused for every
        // load made by this Loader.
        instanceFactory = new JenaEIInstanceFactory(repoService.getModelProvider());
    }

    /**
     * given a model, create a set of resources in the repo
     *
     * @param model
     */
    public void create(Model model, String sourceFile, Promote promoteParameter) {
    	try {
    		//The source file is added to every instance being created in this load
        	Map<EIURI, List<EIInstance>> instancesByType = instanceFactory.createExtended(model);
        	for (Map.Entry<EIURI, List<EIInstance>> entry : instancesByType.entrySet()) {
        		for(EIInstance instance : entry.getValue()) {
        			addSourcefileProperty(instance, sourceFile);
        			repoService.createInstance(instance);
        			// The workflow transition is requested only after createInstance returns, so
        			// each instance exists before it is promoted.
        			ETLUtils.workFlowTansistion(repoService, instance.getInstanceURI(), promoteParameter);
        		}
        	}
    		// The model is logged only after every instance has been persisted. If any step fails,
    		// nothing is logged.
    		log(model);
    	} catch (Exception e) {
    		// Every exception, checked or runtime, is rethrown as ETLException. This method does
    		// not undo instances persisted before the failure.
    		throw new ETLException(e);
    	}
    }
    
    /**
     * Create or replaces a set of resources with the given model in the repo
     *
     * If the resource already exists it is updated
     * If it does not exist a create instance call is performed
     *
     * @param model
     */
    public void replaceOrCreate(Model model, String sourceFile, Promote promoteParameter) {
    	try {
    		//The source file is added to every instance being created in this load
        	Map<EIURI, List<EIInstance>> instancesByType = instanceFactory.createExtended(model);
        	for (Map.Entry<EIURI, List<EIInstance>> entry : instancesByType.entrySet()) {
        		for(EIInstance instance : entry.getValue()) {
        			addSourcefileProperty(instance, sourceFile);
	        		// Existing resources are updated inside a claim/release pair and keep their
	        		// workflow state. Only newly created resources get the promote transition.
	        		if(isResourceInRepo(instance.getInstanceURI())) {
	        			ETLUtils.claimResource(repoService, instance.getInstanceURI());
	        			try {
	        				repoService.updateInstance(instance);
	        			} finally {
	        				ETLUtils.releaseResource(repoService, instance.getInstanceURI());
	        			}
	        		} else {
	        			repoService.createInstance(instance);
	        			ETLUtils.workFlowTansistion(repoService, instance.getInstanceURI(), promoteParameter);
	        		}
        		}
        	}
    		log(model);
    	} catch (Exception e) {
    		throw new ETLException(e);
    	}
    }
    
    
    /**
     * 
     * Method to query repository if resource already exists
     * 
     * @param resourceUri
     */
    private boolean isResourceInRepo(EIURI resourceUri) {
    	String query = ETLSparqlQueryBuilder.getResourceExistsQuery(resourceUri.toString());
        // This is an ASK query, so it only says whether the URI occurs. The stored content is not
        // compared.
        return repoService.getQueryProvider().askQuery(repoService.getSessionId(), query);
    }    

    /**
     * Given a model, for each resource in the model, remove any embedded resources
     * and replace them with newly supplied ones
     *
     * @param model
     */
    public void replaceEmbeddeds(Model model, String sourceFile) {
    	try {
        	Map<EIURI, List<EIInstance>> instancesByType = instanceFactory.createExtended(model);
        	for (Map.Entry<EIURI, List<EIInstance>> entry : instancesByType.entrySet()) {
        		for(EIInstance instance : entry.getValue()) {
        			addSourcefileProperty(instance, sourceFile);
        	        ETLUtils.claimResource(repoService, instance.getInstanceURI());
        	        // This path does no existence check and no workflow transition. Every instance
        	        // in the model is claimed, updated and released in turn.
        	        try {
        	        	repoService.updateEmbeddeds(instance);
        	        } finally {
        	        	ETLUtils.releaseResource(repoService, instance.getInstanceURI());
        	        }
        		}
        	}
    		log(model);
    	} catch (Exception e) {
    		throw new ETLException(e);
    	}
    }
    
    private void addSourcefileProperty(EIInstance instance, String sourceFile) {
    	// The source file string is used both as the property label and as the literal value.
    	EIEntity property = EIEntity.create(EIURI.create(ETLOntologyConstants.SOURCE_FILE_URI), sourceFile);
    	instance.addNonOntologyLiteralProperty(property, sourceFile);
    }
    
    private void log(Model model) {
    	StringWriter swriter = new StringWriter();
    	// The model is written as N-Triples, so the log holds one triple per line.
    	model.write(swriter, "N-TRIPLE");
    	ETLLogger.outputFileLogger.info(swriter
    			.toString());    	

    }
}
