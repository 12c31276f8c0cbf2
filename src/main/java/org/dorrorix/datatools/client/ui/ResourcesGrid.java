package org.dorrorix.datatools.client.ui;

import com.google.gwt.user.client.ui.FlexTable;

import java.util.List;

import org.dorrorix.datatools.client.rpc.ClientRepositoryToolsManager;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.VIVO;

/**
 * A grid of the repository's resources, one row each: name, type, "edit", URI (always the last
 * cell). kind "Laboratories" lists the laboratories, any other kind all resources.
 */
public class ResourcesGrid extends FlexTable {

	public ResourcesGrid(String kind) {
		setStyleName("listGrid");
		// Any kind but "Laboratories", including "Resources", passes a null class URI, which asks
		// for all resources.
		EIURI classUri = "Laboratories".equals(kind) ? VIVO.lab.getEntity().getURI() : null;
		ClientRepositoryToolsManager.INSTANCE.listResources(classUri,
				new ClientRepositoryToolsManager.ResourceListCallback() {
					@Override
					public void onSuccess(List<EIInstanceMinimal> resources) {
						// Rows start at 0 and follow the list order, and an empty list leaves the
						// grid without rows. ResourcesPanel reads column 0 and the last cell by
						// position.
						int row = 0;
						for (EIInstanceMinimal resource : resources) {
							setText(row, 0, resource.getInstanceLabel());
							setText(row, 1, resource.getInstanceType().getLabel());
							setText(row, 2, "edit");
							setText(row, 3, resource.getInstanceURI().toString());
							row++;
						}
					}

					@Override
					public void loginRequired() {
						// Both messages are written into cell (0, 0) only.
						setText(0, 0, "Please log in.");
					}

					@Override
					public void onFailure() {
						setText(0, 0, "Repository appears to be unavailable.");
					}
				});
	}
}
