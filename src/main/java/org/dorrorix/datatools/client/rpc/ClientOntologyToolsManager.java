package org.dorrorix.datatools.client.rpc;

import com.allen_sauer.gwt.log.client.Log;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

import org.dorrorix.model.EIClass;

/**
 * Client side access to the ontology through {@link RepositoryToolsModelService}. The top-level
 * classes (the ontology's classes annotated for data model create) are fetched once and kept.
 */
public class ClientOntologyToolsManager {

	/**
	 * A single instance, so every caller shares one cache of top-level classes.
	 */
	public static final ClientOntologyToolsManager INSTANCE = new ClientOntologyToolsManager();

	private final RepositoryToolsModelServiceAsync repositoryService = GWT.create(RepositoryToolsModelService.class);

	private List<EIClass> topLevelClasses;

	private ClientOntologyToolsManager() {
	}

	public interface TopLevelClassesCallback {
		void onSuccess(List<EIClass> classList);
	}

	public void getTopLevelClasses(final TopLevelClassesCallback callback) {
		// Calls made before the first answer arrives each send their own request.
		if (topLevelClasses != null) {
			callback.onSuccess(topLevelClasses);
			return;
		}
		repositoryService.getTopClassesAnotatedByDataModelCreate(new AsyncCallback<List<EIClass>>() {
			public void onSuccess(List<EIClass> result) {
				// the servlet answers null when the ontology lookup failed: nothing is kept then
				if (result == null) {
					callback.onSuccess(new ArrayList<EIClass>());
					return;
				}
				topLevelClasses = result;
				callback.onSuccess(result);
			}

			// The callback is not called on an RPC failure, so the caller gets no answer at all.
			public void onFailure(Throwable caught) {
				Log.error("could not get the top-level classes", caught);
			}
		});
	}
}
