package org.dorrorix.datatools.client.ui;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.Map;
import java.util.Set;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.vocabulary.EIREPO;

/**
 * A form of one instance: a grid of rows (property label, value) above a row of buttons. The
 * labels of the instance's type and properties are those of the ontology.
 */
public abstract class EIFormsPanel extends Composite {

	protected final EIInstance instance;
	protected final FlexTable grid = new FlexTable();
	protected final HorizontalPanel buttons = new HorizontalPanel();
	protected final Label message = new Label();

	protected EIFormsPanel(EIInstance instance) {
		this.instance = instance;
		VerticalPanel panel = new VerticalPanel();
		panel.setStyleName("formPanelInside");
		grid.setStyleName("formGrid");
		message.setStyleName("formMessage");
		buttons.setSpacing(4);
		panel.add(grid);
		panel.add(message);
		panel.add(buttons);
		initWidget(panel);
	}

	protected void addRow(String label, Widget value) {
		// Each call appends a row at the end, so rows appear in call order.
		int row = grid.getRowCount();
		grid.setText(row, 0, label);
		grid.getCellFormatter().setStyleName(row, 0, "formLabel");
		grid.setWidget(row, 1, value);
	}

	/** Rows of the read-only values: workflow state (by its label) and owner, creation date, ... */
	protected void addReadOnlyRows() {
		for (Map.Entry<EIEntity, EIURI> e : instance.getReadOnlyResourceProperties().entrySet()) {
			// A null value gets no row.
			if (e.getValue() != null) {
				String value = e.getValue().toString();
				// A value matching a workflow state's URI is shown by that state's label. A state
				// with an empty label leaves the URI, and if several match, the last one wins.
				for (EIREPO state : EIREPO.values()) {
					if (state.getURI().equals(value) && state.getEntity().getLabel().length() > 0) {
						value = state.getEntity().getLabel();
					}
				}
				addRow(label(e.getKey()), new Label(value));
			}
		}
		for (Map.Entry<EIEntity, String> e : instance.getReadOnlyLiteralProperties().entrySet()) {
			if (e.getValue() != null) {
				addRow(label(e.getKey()), new Label(e.getValue()));
			}
		}
	}

	/** Rows of the values that are links to other resources. */
	protected void addResourceRows() {
		addUriRows(instance.getObjectProperties());
		addUriRows(instance.getNonOntologyResourceProperties());
	}

	private void addUriRows(Map<EIEntity, Set<EIURI>> properties) {
		for (Map.Entry<EIEntity, Set<EIURI>> e : properties.entrySet()) {
			// One row per URI, all under the same property label. An empty set gives no row.
			for (EIURI value : e.getValue()) {
				addRow(label(e.getKey()), new Label(value.toString()));
			}
		}
	}

	/** The entity's label, or its URI when it has none. */
	protected static String label(EIEntity entity) {
		// A null entity gives an empty label rather than failing.
		if (entity == null) {
			return "";
		}
		String label = entity.getLabel();
		// A null label and an empty one both fall back to the URI. A null URI gives the text
		// "null".
		return label == null || label.length() == 0 ? String.valueOf(entity.getURI()) : label;
	}
}
