/*
 * Builds a demo page on module load from three parts. A list of minimal instances that point to a
 * reagent is passed to MaterializedPropertyWidget, and a construct insert is passed to
 * EIEmbeddedResourceViewWidgetSearch. Both widgets get the same listener, which writes the last
 * chosen URI into one shared label added at the foot of the page.
 */
package org.dorrorix.ui.gwt.instance.example;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;

import java.util.ArrayList;
import java.util.List;

import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIInstanceMinimal;
import org.dorrorix.model.EIURI;
import org.dorrorix.ui.gwt.instance.EIEmbeddedResourceViewWidgetSearch;
import org.dorrorix.ui.gwt.instance.InstanceChangeListener;
import org.dorrorix.ui.gwt.instance.MaterializedPropertyWidget;

/**
 * Example page of the instance widgets: a reagent with the 25 resources that reference it (22
 * protocols, 3 instruments; one entry is the ontology class Microscope, shown without a link)
 * and its embedded construct insert. Following a link shows the chosen URI.
 */
public class InstanceExample implements EntryPoint {

	private static final String OBO = "http://purl.obolibrary.org/obo/";
	private static final String DATA = "http://example.org/i/";

	public void onModuleLoad() {
		FlowPanel page = new FlowPanel();
		// The label is final so the anonymous listener can update it; its DOM id, selected, lets
		// the host page find it.
		final Label selected = new Label("Selected: none");
		selected.getElement().setId("selected");
		InstanceChangeListener listener = new InstanceChangeListener() {
			public void onInstanceChanged(EIURI instanceUri) {
				selected.setText("Selected: " + instanceUri);
			}
		};

		EIInstance reagent = EIInstance.create(EIEntity.create(OBO + "ERO_9000004", "Antibody"),
				EIEntity.create(DATA + "antibody-1", "Rabbit anti-GFP antibody"));

		EIEntity protocol = EIEntity.create(OBO + "OBI_0000272", "Protocol");
		EIEntity instrument = EIEntity.create(OBO + "ERO_0000004", "Instrument");
		List<EIInstanceMinimal> referencing = new ArrayList<EIInstanceMinimal>();
		// Numbers are zero-padded to two digits, so i = 7 gives protocol-07 and i = 22 gives
		// protocol-22, keeping text order the same as numeric order; each label holds a line break
		// and indent, as in "GFP staining\n  protocol 07".
		for (int i = 1; i <= 22; i++) {
			String n = (i < 10 ? "0" : "") + i;
			referencing.add(minimal(protocol, DATA + "protocol-" + n, "GFP staining\n  protocol " + n));
		}
		referencing.add(minimal(instrument, DATA + "instrument-1", "Confocal microscope LSM 1"));
		referencing.add(minimal(instrument, DATA + "instrument-2", "Flow cytometer FC 2"));
		referencing.add(minimal(instrument, OBO + "ERO_9000001", "Microscope"));

		page.add(new Label("Resources that reference " + reagent.getInstanceLabel() + ":"));
		page.add(new MaterializedPropertyWidget(reagent,
				EIEntity.create(OBO + "ERO_0000232", "used by"), referencing, page, listener));

		EIInstance insert = EIInstance.create(EIEntity.create(OBO + "ERO_0000285", "Construct"),
				EIEntity.create(DATA + "insert-1", "GFP insert"));
		insert.addDatattypeProperty(EIEntity.create(OBO + "ERO_0000421", "Insert size"), "720 bp");
		// The value spans two lines; formatText, which SearchOntologyPropViewRenderer applies to
		// literal values, would show it as "cloned from pEGFP-N1".
		insert.addDatattypeProperty(EIEntity.create(OBO + "ERO_0000422", "Comment"), "cloned from\n   pEGFP-N1");
		insert.addObjectProperty(EIEntity.create(OBO + "ERO_0000423", "Source organism"),
				EIURI.create(OBO + "NCBITaxon_6100"));
		page.add(new EIEmbeddedResourceViewWidgetSearch(insert,
				EIEntity.create(OBO + "ERO_0000424", "Construct insert"), null, listener));

		page.add(selected);
		// RootPanel.get returns null when the host page has no element with id instance, so the
		// page must provide one.
		RootPanel.get("instance").add(page);
	}

	/**
	 * The same class entity serves as both the root and the data model root super class of each
	 * minimal instance.
	 */
	private static EIInstanceMinimal minimal(EIEntity root, String uri, String label) {
		EIInstanceMinimal m = EIInstanceMinimal.create(root, EIEntity.create(uri, label));
		m.setDataModelRootSuperClass(root);
		return m;
	}
}
