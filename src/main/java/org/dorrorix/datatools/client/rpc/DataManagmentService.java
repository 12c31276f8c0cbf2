package org.dorrorix.datatools.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

import org.dorrorix.datatools.client.status.ClientSideRepositoryException;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.security.Session;

/**
 * Service interface for repository management/data fixing.
 */
@RemoteServiceRelativePath("../datatools/managment")
public interface DataManagmentService extends RemoteService {

    /**
     * Retrieve all resources having triple (subject,predicate,object).
     * @param subject - filter
     * @param predicate  - filter
     * @param object  - filter
     * @param exactMatch - is object matching exact.
     * @throws ClientSideRepositoryException
     */
    List<EIInstanceMinimal> getResourcesToRepair(EIURI subject, EIURI predicate, String object, Boolean exactMatch) throws ClientSideRepositoryException;

    /**
     * Retrieve all subjects/labels where object match regex.
     * @param subject
     * @param predicate
     * @param regex
     * @throws ClientSideRepositoryException
     */
    List<EIInstanceMinimal> getResourcesToRepairByRegex(EIURI subject, EIURI predicate, String regex) throws ClientSideRepositoryException;

    // data update

    /**
     * Replace literal object in triple.
     * @param subject
     * @param predicate
     * @param oldObject
     * @param newObject
     * @param caseSensitive
     * @throws ClientSideRepositoryException
     */
    Integer replaceObject(EIURI subject, EIURI predicate, String oldObject, String newObject, Boolean caseSensitive) throws ClientSideRepositoryException;

    /**
     * Replace literal object in triple by regular expression.
     * @param subject
     * @param predicate
     * @param regex
     * @param newObject
     * @throws ClientSideRepositoryException
     */
    Integer replaceObjectByRegex(EIURI subject, EIURI predicate, String regex, String newObject) throws ClientSideRepositoryException;

    /**
     * Replace predicate in triple.
     * @param subject
     * @param oldPredicate
     * @param newPredicate
     * @param object
     * @param caseSensitive
     * @throws ClientSideRepositoryException
     */
    Integer replacePredicate(EIURI subject, EIURI oldPredicate, EIURI newPredicate, String object, Boolean caseSensitive) throws ClientSideRepositoryException;

    /**
     * Replace both: predicate and literal object in triple.
     * @param subject
     * @param oldPredicate
     * @param newPredicate
     * @param oldObject
     * @param newObject
     * @param caseSensitive
     * @throws ClientSideRepositoryException
     */
    Integer replaceObjectAndPredicate(EIURI subject, EIURI oldPredicate, EIURI newPredicate, String oldObject, String newObject, Boolean caseSensitive) throws ClientSideRepositoryException;

    /**
     * Delete a triple.
     * @param subject
     * @param predicate
     * @param object
     * @param caseSensitive
     * @throws ClientSideRepositoryException
     */
    Integer deleteTriple(EIURI subject, EIURI predicate, String object, Boolean caseSensitive) throws ClientSideRepositoryException;

    // server management

    /**
     * Server switch.
     * @param serverStr
     * @param username
     * @param password
     */
    Session switchServer(String serverStr, String username, String password);

}
