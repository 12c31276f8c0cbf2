/*
 * Builds a read-only form of an instance. Rows for name, type, each literal value, linked
 * resources and read-only values are added to the inherited grid in that order. The Edit and
 * Duplicate buttons hand the same instance to the ViewFormRedisplay, which decides what to draw
 * next.
 */
package org.dorrorix.datatools.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Label;

import java.util.Map;
import java.util.Set;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;

/**
 * Shows an instance: its name, type and property values, with Edit and Duplicate buttons.
 */
public class ViewFormsPanel extends EIFormsPanel {

	public ViewFormsPanel(final EIInstance instance, final ViewFormRedisplay redisplay) {
		super(instance);
		addRow("Name", new Label(instance.getInstanceLabel()));
		addRow("Type", new Label(label(instance.getInstanceType())));
		addLiteralRows(instance.getDatatypeProperties());
		addLiteralRows(instance.getNonOntologyLiteralProperties());
		addResourceRows();
		addReadOnlyRows();

		Button edit = new Button("Edit");
		edit.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				redisplay.drawEdit(instance);
			}
		});
		Button duplicate = new Button("Duplicate");
		duplicate.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				redisplay.drawAfterDuplicate(instance);
			}
		});
		buttons.add(edit);
		buttons.add(duplicate);
	}

	/**
	 * Adds one row per value, so a property with three values gets three rows with the same label,
	 * and a property with an empty set gets none.
	 */
	private void addLiteralRows(Map<EIEntity, Set<String>> properties) {
		for (Map.Entry<EIEntity, Set<String>> e : properties.entrySet()) {
			for (String value : e.getValue()) {
				addRow(label(e.getKey()), new Label(value));
			}
		}
	}
}
