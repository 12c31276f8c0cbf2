/*
 * Declares the callback form of each DataManagmentService call, reached through the proxy that
 * DataManagmentManager holds. Every method takes the matching service method's parameters plus a
 * trailing AsyncCallback typed to that method's return value. Each call returns at once and later
 * hands the server's result or error to the callback.
 */
package org.dorrorix.datatools.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

import org.dorrorix.datatools.client.status.ClientSideRepositoryException;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.security.Session;

/**
 * Asynchronous counterpart of {@link DataManagmentService}.
 */
public interface DataManagmentServiceAsync {

    /**
     * This fourth argument feeds the service's exactMatch parameter, because GWT pairs the two
     * interfaces by method name and parameter types, not parameter names.
     */
    void getResourcesToRepair(EIURI subject, EIURI predicate, String object, Boolean caseSensitive, AsyncCallback<List<EIInstanceMinimal>> async);

    /**
     * A ClientSideRepositoryException raised on the server reaches the callback's onFailure rather
     * than being thrown here.
     */
    void getResourcesToRepairByRegex(EIURI subject, EIURI predicate, String regex, AsyncCallback<List<EIInstanceMinimal>> async) throws ClientSideRepositoryException;

    void replaceObject(EIURI subject, EIURI predicate, String orgObject, String repObject, Boolean caseSensitive, AsyncCallback<Integer> async) throws ClientSideRepositoryException;

    void replacePredicate(EIURI subject, EIURI orgPredicate, EIURI repPredicate, String object, Boolean caseSensitive, AsyncCallback<Integer> async) throws ClientSideRepositoryException;

    void replaceObjectAndPredicate(EIURI subject, EIURI orgPredicate, EIURI repPredicate, String orgObject, String repObject, Boolean caseSensitive, AsyncCallback<Integer> async) throws ClientSideRepositoryException;

    void deleteTriple(EIURI subject, EIURI predicate, String object, Boolean caseSensitive, AsyncCallback<Integer> async) throws ClientSideRepositoryException;

    void replaceObjectByRegex(EIURI subject, EIURI predicate, String regex, String repObject, AsyncCallback<Integer> async) throws ClientSideRepositoryException;

    void switchServer(String server, String username, String password, AsyncCallback<Session> async);

}
