package org.dorrorix.datatools.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.DecoratedTabPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import org.dorrorix.datatools.client.ui.ApplicationState;
import org.dorrorix.datatools.client.ui.FormsPanelFactory;
import org.dorrorix.datatools.client.ui.LabsPanel;
import org.dorrorix.datatools.client.ui.QueryTokenObject;
import org.dorrorix.datatools.client.ui.ResourcesPanel;
import org.dorrorix.datatools.client.ui.TabHeaderComponent;

/**
 * Entry point of the datatools web app: the outer tab panel (Home, Laboratories at index 1,
 * Resources at index 2 and last) in the host page's element "datatools". Forms are shown in the
 * one data panel, which the tab showing a form takes over (FormsPanel).
 */
public class Datatools implements EntryPoint {

	/**
	 * Static, so any panel can show or clear forms through the static methods. There is one such
	 * panel for the whole page.
	 */
	private static final VerticalPanel dataPanel = new VerticalPanel();

	public void onModuleLoad() {
		DecoratedTabPanel tabPanel = new DecoratedTabPanel();
		tabPanel.setWidth("100%");

		VerticalPanel home = new VerticalPanel();
		home.setStyleName("tabDetailPanel");
		home.add(new TabHeaderComponent("Data Tools"));
		home.add(new HTML("<p>Laboratories: view, edit and create laboratories.</p>"
				+ "<p>Resources: the resource categories of the ontology and all resources.</p>"));
		tabPanel.add(home, "Home");
		// Both panels get the tab panel itself. Adding or reordering tabs here shifts the indices
		// they rely on.
		tabPanel.add(new LabsPanel(tabPanel), "Laboratories");
		tabPanel.add(new ResourcesPanel(tabPanel), "Resources");
		tabPanel.selectTab(0);

		// a state in view mode shows the view form of its instance
		ApplicationState.getInstance().addValueChangeHandler(new ValueChangeHandler<QueryTokenObject>() {
			public void onValueChange(ValueChangeEvent<QueryTokenObject> event) {
				QueryTokenObject token = event.getValue();
				if (token.getMode() == QueryTokenObject.Mode.view && token.getInstanceEntity() != null) {
					// showData only adds, so an earlier form stays unless clearDataPanel runs
					// first.
					showData(FormsPanelFactory.generateViewForm(token.getInstanceEntity().getURI()));
				}
			}
		});

		// The host page needs an element with id "datatools". RootPanel.get returns null without
		// one, and add then fails.
		RootPanel.get("datatools").add(tabPanel);
	}

	/** The panel forms are shown in. */
	public static Widget getDataPanel() {
		return dataPanel;
	}

	public static void clearDataPanel() {
		dataPanel.clear();
	}

	public static void showData(Widget widget) {
		dataPanel.add(widget);
	}
}
