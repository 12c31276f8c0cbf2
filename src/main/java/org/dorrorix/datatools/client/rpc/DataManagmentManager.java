/*
 * Lazily creates one shared instance that holds a GWT-generated asynchronous proxy for
 * DataManagmentService; client code calls getInstance, then sends requests through
 * getDataManagmentService.
 */
package org.dorrorix.datatools.client.rpc;

import com.google.gwt.core.client.GWT;

/**
 * Holds the single client-side proxy of {@link DataManagmentService}.
 */
public class DataManagmentManager {
    // fields

    private static DataManagmentManager dataManagmentManager;
    private DataManagmentServiceAsync dataManagmentService;

    // constructor

    private DataManagmentManager() {

        // GWT.create on the synchronous service interface yields the generated proxy, which
        // implements the Async interface, hence the cast.
        this.dataManagmentService = (DataManagmentServiceAsync) GWT.create(DataManagmentService.class);

    }

    public static DataManagmentManager getInstance() {
        // The first call builds the instance, and later calls return that same one.
        if (dataManagmentManager == null) {
            dataManagmentManager = new DataManagmentManager();
            return dataManagmentManager;
        } else {
            return dataManagmentManager;
        }
    }

    // getters
    public DataManagmentServiceAsync getDataManagmentService() {
        return dataManagmentService;
    }

    
}
