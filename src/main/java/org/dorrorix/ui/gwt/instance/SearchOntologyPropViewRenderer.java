/*
 * Builds the whole view in its constructor by rendering four property maps of the instance into
 * the target panel in turn, each map sorted by label on its own. Literal maps go through
 * renderLiterals and URI maps through renderResources. Both add rows with addRow, which appends
 * each row to the shared target panel as soon as it is made.
 */
package org.dorrorix.ui.gwt.instance;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;
import org.dorrorix.ui.gwt.instance.widgets.InstanceWidgetUtils;

/**
 * Renders the properties of an instance into a panel, one row per property in label order: the
 * property label, then its values. Literal values are shown as text; resource values are links
 * that go to the resource (history token inst/uri=URI) and tell the listener.
 */
public class SearchOntologyPropViewRenderer {

	private final FlowPanel target;
	private final InstanceChangeListener listener;

	/**
	 * Rows are appended as each call runs, so this call order fixes the group order on the page:
	 * datatype, object, non-ontology literal, then non-ontology resource; a property present in
	 * two maps gets two rows.
	 */
	public SearchOntologyPropViewRenderer(EIInstance instance, FlowPanel target, InstanceChangeListener listener) {
		this.target = target;
		this.listener = listener;
		renderLiterals(instance.getDatatypeProperties());
		renderResources(instance.getObjectProperties());
		renderLiterals(instance.getNonOntologyLiteralProperties());
		renderResources(instance.getNonOntologyResourceProperties());
	}

	private void renderLiterals(Map<EIEntity, Set<String>> properties) {
		for (EIEntity property : sortedByLabel(properties.keySet())) {
			FlowPanel row = addRow(property);
			for (String value : properties.get(property)) {
				Label valueLabel = new Label(InstanceWidgetUtils.formatText(value));
				valueLabel.setStyleName("propertyValue");
				row.add(valueLabel);
			}
		}
	}

	private void renderResources(Map<EIEntity, Set<EIURI>> properties) {
		for (EIEntity property : sortedByLabel(properties.keySet())) {
			FlowPanel row = addRow(property);
			// The value is final so the click handler can capture it, giving each anchor its own
			// URI; the anchor text is the raw URI, not a label.
			for (final EIURI value : properties.get(property)) {
				Anchor anchor = new Anchor(value.toString());
				anchor.setStyleName("propertyValue");
				anchor.addClickHandler(new ClickHandler() {
					public void onClick(ClickEvent event) {
						History.newItem("inst/uri=" + value.toString());
						listener.onInstanceChanged(value);
					}
				});
				row.add(anchor);
			}
		}
	}

	private FlowPanel addRow(EIEntity property) {
		FlowPanel row = new FlowPanel();
		row.setStyleName("propertyRow");
		Label propertyLabel = new Label(property.getLabel());
		propertyLabel.setStyleName("propertyLabel");
		row.add(propertyLabel);
		target.add(row);
		return row;
	}

	/**
	 * Sorts a copy of the key set ignoring case, so "comment" comes before "Insert size"; every
	 * property label must be non-null for compareToIgnoreCase.
	 */
	private static List<EIEntity> sortedByLabel(Set<EIEntity> properties) {
		List<EIEntity> sorted = new ArrayList<EIEntity>(properties);
		Collections.sort(sorted, new Comparator<EIEntity>() {
			public int compare(EIEntity a, EIEntity b) {
				return a.getLabel().compareToIgnoreCase(b.getLabel());
			}
		});
		return sorted;
	}
}
