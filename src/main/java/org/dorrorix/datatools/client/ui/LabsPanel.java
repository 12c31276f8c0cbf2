/*
 * Builds the laboratories tab: a header, a hidden save notice, a grid of laboratories and a button
 * to create one. The create button, a name in grid column 0, or an "edit" cell swaps the grid for
 * a form in add, view or edit mode. The list comes back only when selecting outer tab 1 runs
 * createLayout again. The view form can open the resources tab for the chosen laboratory.
 */
package org.dorrorix.datatools.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DecoratedTabPanel;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TabPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

public class LabsPanel extends VerticalPanel {

	private DecoratedTabPanel tabPanel;
	/**
	 * Holds the selection handler added by the latest createLayout call, so a rebuild can remove
	 * it before adding a new one.
	 */
	private HandlerRegistration selectionRegistration;
	/**
	 * One label is shared by every instance, and a widget has one parent, so each createLayout
	 * moves it into this panel and hides it.
	 */
	public static Label formSaved = new Label("Form saved successfully");

	public LabsPanel(DecoratedTabPanel tabPanel) {
		this.tabPanel = tabPanel;
		createLayout();
	}

	private void createLayout() {

		final ResourcesGrid rgrid = new ResourcesGrid("Laboratories");
		TabHeaderComponent headerComp = new TabHeaderComponent("Laboratories");
		add(headerComp);
		add(formSaved);
		formSaved.setVisible(false);
		final VerticalPanel tabListPanel = new VerticalPanel();
		tabListPanel.add(rgrid);
		TabPanel subTabPanel = new TabPanel();
		subTabPanel.add(tabListPanel, "Laboratories");

		subTabPanel.selectTab(0);

		final HorizontalPanel hPanel = new HorizontalPanel();

		Button addButton = new Button("Create New laboratory");
		hPanel.add(addButton);

		add(subTabPanel);
		add(hPanel);

		addButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent arg0) {
				// The grid and the create button leave the panel and a blank add form takes their
				// place; they return only through a rebuild.
				tabListPanel.remove(rgrid);
				remove(hPanel);
				tabListPanel.add(getForm("add", "Laboratory", ""));

			}

		});

		rgrid.addClickHandler(new ClickHandler() {

			public void onClick(ClickEvent event) {
				HTMLTable.Cell cell = rgrid.getCellForEvent(event);
				// Column 0 holds the name and opens a view form; the row's last cell supplies the
				// uri, so a 4-cell row reads column 3.
				if (cell.getCellIndex() == 0) {
					tabListPanel.remove(rgrid);
					remove(hPanel);
					tabListPanel.add(getForm("view", rgrid.getText(
							cell.getRowIndex(), 0), rgrid.getText(
							cell.getRowIndex(),
							rgrid.getCellCount(cell.getRowIndex()) - 1)));
				}
				if (rgrid.getText(cell.getRowIndex(), cell.getCellIndex())
						.equals("edit")) {
					tabListPanel.remove(rgrid);
					remove(hPanel);
					tabListPanel.add(getForm("edit", rgrid.getText(
							cell.getRowIndex(), 0), rgrid.getText(
							cell.getRowIndex(),
							rgrid.getCellCount(cell.getRowIndex()) - 1)));
				}
			}
		});

		// Rebuild the panel whenever the laboratories tab is selected
		selectionRegistration = this.tabPanel.addSelectionHandler(new SelectionHandler<Integer>() {
			@Override
			public void onSelection(SelectionEvent<Integer> arg0) {
				// Only selecting outer tab index 1 rebuilds this panel, in place; the rebuilt layout
				// registers its own handler in place of this one. The widget count check skips the
				// rebuild when the panel is already empty.
				if (arg0.getSelectedItem().intValue() == 1) {
					if (LabsPanel.this.getWidgetCount() > 0) {
						// Without removing it first, each rebuild would leave an extra handler
						// behind, and one tab selection would rebuild the panel several times.
						selectionRegistration.removeHandler();
						LabsPanel.this.clear();
						createLayout();
					}
				}

			}
		});
	}

	private DecoratorPanel getForm(String type, final String labName, String uri) {
		DecoratorPanel dPanel = new DecoratorPanel();
		dPanel.setWidth("800px");
		dPanel.setStyleName("tabDetailPanel");
		HorizontalPanel hPanel = new HorizontalPanel();
		VerticalPanel vPanel = new VerticalPanel();
		vPanel.add(new FormsPanel("Laboratory", type, labName, uri,
				LabsPanel.this.tabPanel));
		if ("view".equals(type)) {
			Button resourcesButton = new Button("Lab Resources");
			resourcesButton.addClickHandler(new ClickHandler() {

				@Override
				public void onClick(ClickEvent arg0) {
					// Selects the last outer tab, then expects the widget at index 2 to be a
					// ResourcesPanel or the cast fails; it is cleared first because createLayout
					// only appends.
					LabsPanel.this.tabPanel.selectTab(LabsPanel.this.tabPanel
							.getTabBar().getTabCount() - 1);
					ResourcesPanel rPanel = ((ResourcesPanel) tabPanel
							.getWidget(2));
					rPanel.setLabName(labName);
					rPanel.clear();
					rPanel.createLayout();
				}
			});
			vPanel.add(resourcesButton);
		}
		hPanel.add(vPanel);
		dPanel.add(hPanel);
		return dPanel;
	}
}
