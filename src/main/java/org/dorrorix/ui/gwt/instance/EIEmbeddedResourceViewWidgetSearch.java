package org.dorrorix.ui.gwt.instance;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.FlowPanel;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;

/**
 * This class displays an embedded resource inside a disclosure panel.
 */
public class EIEmbeddedResourceViewWidgetSearch extends Composite {

	/**
	 * Constructor for the embedded resource view widget. It creates a
	 * disclosure panel labelled with the property and renders the properties
	 * of the embedded instance inside it.
	 * 
	 * @param embeddedInstance
	 *            the embedded instance to display.
	 * @param propertyEntity
	 *            the EIEntity that represents the property holding the
	 *            embedded instance.
	 * @param propertyDefinition
	 *            the definition of the property.
	 * @param listener
	 *            For notifying about instance changes.
	 */
	public EIEmbeddedResourceViewWidgetSearch(EIInstance embeddedInstance, EIEntity propertyEntity,
			String propertyDefinition, InstanceChangeListener listener) {
		DisclosurePanel embPanel = new DisclosurePanel(propertyEntity.getLabel());
		embPanel.setStyleName("formPanelInside");
		
		// Composite requires initWidget before the widget is used, so the panel is wrapped first
		// and filled afterwards.
		this.initWidget(embPanel);
		FlowPanel viewPanel = new FlowPanel();
		// The renderer is built only to fill viewPanel with the embedded instance's properties.
		// The object itself is not kept.
		new SearchOntologyPropViewRenderer(embeddedInstance, viewPanel, listener);
		embPanel.setContent(viewPanel);
	}
}
