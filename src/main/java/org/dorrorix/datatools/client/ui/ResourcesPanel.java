/*
 * Builds the resources tab, scoped to a laboratory once one is set through setLabName.
 * createLayout appends a header and two sub-tabs: a category table filled asynchronously from the
 * top-level ontology classes, and a resources grid whose clicks swap it for a view or edit form. A
 * click on a category name or its "Create New" link replaces the whole panel with a header and a
 * form. createLayout only appends, so a rebuild must clear the panel first.
 */
package org.dorrorix.datatools.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.DecoratedTabPanel;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.TabPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.List;

import org.dorrorix.datatools.client.rpc.ClientOntologyToolsManager;
import org.dorrorix.model.EIClass;

public class ResourcesPanel extends VerticalPanel {

	private DecoratedTabPanel tabPanel;
	/**
	 * Empty means no laboratory is chosen; headers and form arguments depend on it.
	 */
	private String labName = "";

	public ResourcesPanel(DecoratedTabPanel tabPanel) {
		this.tabPanel = tabPanel;
		createLayout();
	}

	public ResourcesPanel() {
		createLayout();
	}

	public String getLabName() {
		return labName;
	}

	public void setLabName(String labName) {
		this.labName = labName;
	}

	public void createLayout() {

		final ResourcesGrid rgrid = new ResourcesGrid("Resources");
		String tabHeader = "";
		// With labName "Chem" the header reads "Resources" and then "Lab: Chem" on a second line.
		if ("".equals(labName)) {
			tabHeader = "Resources";
		} else {
			tabHeader = "Resources\nLab: " + labName;
		}

		TabHeaderComponent headerComp = new TabHeaderComponent(tabHeader);
		add(headerComp);
		TabPanel subTabPanel = new TabPanel();
		final VerticalPanel tabListPanel = new VerticalPanel();
		tabListPanel.add(rgrid);
		subTabPanel.add(getCategoryListPanel(labName), "Resource Categories");
		subTabPanel.add(tabListPanel, "All Resources");
		subTabPanel.selectTab(0);
		add(subTabPanel);

		rgrid.addClickHandler(new ClickHandler() {

			public void onClick(ClickEvent event) {
				HTMLTable.Cell cell = rgrid.getCellForEvent(event);
				// Column 0 opens a view, an "edit" cell opens an edit form, and the row's last
				// cell gives the uri.
				if (cell.getCellIndex() == 0) {
					tabListPanel.remove(rgrid);
					tabListPanel.add(getForm("view",
							rgrid.getText(cell.getRowIndex(), 0),
							rgrid.getText(cell.getRowIndex(),
									rgrid.getCellCount(cell.getRowIndex()) - 1)));
				}
				if (rgrid.getText(cell.getRowIndex(), cell.getCellIndex())
						.equals("edit")) {
					tabListPanel.remove(rgrid);
					tabListPanel.add(getForm("edit",
							rgrid.getText(cell.getRowIndex(), 0),
							rgrid.getText(cell.getRowIndex(),
									rgrid.getCellCount(cell.getRowIndex()) - 1)));
				}
			}
		});

	}

	private VerticalPanel getCategoryListPanel(String lab) {
		VerticalPanel vpanel = new VerticalPanel();
		final FlexTable table = new FlexTable();
		table.setStyleName("listGrid");
		vpanel.add(table);
		// The table is returned empty and filled later when the call succeeds; each top-level
		// class gets one row of five cells: its label, three fixed text cells and a "Create New"
		// link.
		ClientOntologyToolsManager.INSTANCE
				.getTopLevelClasses(new ClientOntologyToolsManager.TopLevelClassesCallback() {

					@Override
					public void onSuccess(List<EIClass> classList) {
						int row = 0;
						int column = 0;
						for (EIClass eclass : classList) {
							table.setText(row, column++, eclass.getEntity()
									.getLabel());
							table.setText(row, column++, "(50)");
							table.setText(row, column++, "35 Published");
							table.setText(row, column++, "15 Saved As Draft");
							table.setHTML(row, column++,
									"<a href='#'>Create New</a>");
							row++;
							column = 0;
						}
					}
				});

		table.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				HTMLTable.Cell cell = table.getCellForEvent(event);
				// Only the name (column 0) and the "Create New" link open a form; a click on
				// columns 1 to 3 leaves the list as it is.
				if (cell.getCellIndex() != 0 && !table.getText(cell.getRowIndex(), cell.getCellIndex())
						.equals("Create New")) {
					return;
				}
				// Both sub-tabs are replaced; the category list returns only through another
				// createLayout.
				ResourcesPanel.this.clear();
				String tabHeader = "";
				if (!"".equals(labName)) {
					tabHeader = "for Lab " + labName;
				}
				// For a row labelled "Equipment" with labName "Chem" this gives "Add Resource(
				// Equipment) for Lab Chem"; with no lab the suffix is empty.
				TabHeaderComponent headerComp = new TabHeaderComponent(
						"Add Resource( "
								+ table.getText(cell.getRowIndex(), 0) + ") "
								+ tabHeader);
				ResourcesPanel.this.add(headerComp);
				// getText on the link cell yields its visible text, so "Create New" opens an add
				// form and a name cell opens an edit form, both passing labName as the uri.
				if (table.getText(cell.getRowIndex(), cell.getCellIndex())
						.equals("Create New")) {
					ResourcesPanel.this.add(new FormsPanel(labName, "add",
							table.getText(cell.getRowIndex(), 0), labName,
							tabPanel));
				} else if (cell.getCellIndex() == 0) {
					ResourcesPanel.this.add(new FormsPanel(labName, "edit",
							table.getText(cell.getRowIndex(), 0), labName,
							tabPanel));
				}

			}
		});
		return vpanel;
	}

	private DecoratorPanel getForm(String type, String resourceName, String uri) {
		DecoratorPanel dPanel = new DecoratorPanel();
		dPanel.setWidth("800px");
		dPanel.setStyleName("tabDetailPanel");
		HorizontalPanel hSplit = new HorizontalPanel();
		hSplit.setSize("900px", "650px");
		VerticalPanel vPanel = new VerticalPanel();
		vPanel.add(new FormsPanel(labName, type, resourceName, uri, tabPanel));
		hSplit.add(vPanel);
		dPanel.add(hSplit);
		return dPanel;
	}
}
