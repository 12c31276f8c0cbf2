package org.dorrorix.datatools.etl.toolkit.load;

import java.util.List;

import org.apache.log4j.Logger;
import org.dorrorix.datatools.DatatoolsSparqlQueryBuilder;
import org.dorrorix.datatools.etl.ETLException;
import org.dorrorix.datatools.etl.toolkit.RepoService;
import org.dorrorix.datatools.etl.utils.ETLUtils;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.VIVO;
import org.dorrorix.services.repository.RepositoryProviderException;

//TODO review if this class is necessary
public class Validation {

    private static Logger logger = Logger.getLogger(Validation.class);
    private RepoService repoService;
    public static final EIURI EI_LAB = VIVO.lab.getEntity().getURI();

    public Validation(RepoService repoService) {
        this.repoService = repoService;
    }

    /**
     * Queries the repository to check if a resource with the same label and type
     * exists.
     *
     * @param instance
     * @throws Exception
     */
    public boolean labelAndTypeInRepo(EIInstance instance) throws Exception {
    	try {
    		// The lookup is by the instance's type URI and its exact label.
    		String query = DatatoolsSparqlQueryBuilder.getEIResourcesByLabelQuery(instance.getInstanceType().getURI(), instance.getInstanceLabel());
    		//line breaks are replaced with spaces before querying
    		String results = repoService.getQueryProvider().query(repoService.getSessionId(), query.replace("\n", " ").replace("\r", " "));
    		//Check for instances satisfying the query
    		String[] instanceURI = ETLUtils.getInstanceURIFromXMLString(results);
    		// A single matching URI is enough to report a duplicate.
    		return instanceURI.length > 0;
    	} catch (RepositoryProviderException ex) {
    		logger.error(ex.getMessage());
    		logger.error("the offending instance is " + instance.getInstanceLabel());
    		logger.info("skipping...");
            throw new ETLException("Exception while querying: " + ex.getMessage()+
            		" Offending instance is: " + instance.getInstanceLabel());
    	}
    }

    /**
     * Check if an instance is of type Lab or of subType Lab
     *
     * @param instance
     */
    public boolean isLab(EIInstance instance) {
        EIClass instanceClass = instance.getInstanceClass();
        // Only the class itself and its listed superclasses are checked. A null superclass list
        // means the instance is not a lab.
        if (instanceClass.getEntity().getURI().equals(EI_LAB)) {
            return true;
        } else {
            List<EIClass> superEIClassList = instanceClass.getSuperClasses();
            if (superEIClassList == null) {
            	return false;
            }
	        for (EIClass superClass : superEIClassList) {
	            if (superClass.getEntity().getURI().equals(EI_LAB)) {
	                return true;
	            }
	        }
        }
        return false;
    }
    
}
