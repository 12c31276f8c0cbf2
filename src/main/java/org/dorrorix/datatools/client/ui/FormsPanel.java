package org.dorrorix.datatools.client.ui;

import com.google.gwt.user.client.ui.DecoratedTabPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.List;

import org.dorrorix.datatools.client.Datatools;
import org.dorrorix.datatools.client.rpc.ClientOntologyToolsManager;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.VIVO;

/**
 * The place of a form inside a tab: it takes over the application's data panel and shows in it the
 * form FormsPanelFactory makes. formType "view" and "edit" show the resource at uri; "add" a new
 * resource of the class labelled name (a laboratory, or one of the top-level classes).
 */
public class FormsPanel extends VerticalPanel {

	public FormsPanel(String resourceKind, String formType, final String name, String uri,
			DecoratedTabPanel tabPanel) {
		// The shared data panel moves into this panel, leaving wherever it was shown before.
		add(Datatools.getDataPanel());
		Datatools.clearDataPanel();
		if ("view".equals(formType)) {
			Datatools.showData(FormsPanelFactory.generateViewForm(EIURI.create(uri)));
		} else if ("edit".equals(formType)) {
			Datatools.showData(FormsPanelFactory.generateEditForm(EIURI.create(uri)));
		} else if ("Laboratory".equals(name)) {
			Datatools.showData(FormsPanelFactory.generateNewForm(VIVO.lab.getEntity().getURI()));
		} else {
			ClientOntologyToolsManager.INSTANCE
					.getTopLevelClasses(new ClientOntologyToolsManager.TopLevelClassesCallback() {
						@Override
						public void onSuccess(List<EIClass> classList) {
							for (EIClass eclass : classList) {
								// Every class whose label equals name gets a form. No match shows
								// nothing.
								if (eclass.getEntity().getLabel().equals(name)) {
									Datatools.showData(FormsPanelFactory.generateNewForm(eclass.getEntity().getURI()));
								}
							}
						}
					});
		}
	}
}
