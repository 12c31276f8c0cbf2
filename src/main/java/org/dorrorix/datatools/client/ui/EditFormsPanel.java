package org.dorrorix.datatools.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorrorix.datatools.client.rpc.ClientRepositoryToolsManager;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;

/**
 * Edits an instance: its name and the text values of its properties. Save stores it through the
 * repository (a new instance is created, a stored one updated) and hands it to the redisplay.
 * Only the form of a stored instance has Cancel, which hands the unchanged instance to the
 * redisplay; a new instance has nothing to go back to.
 */
public class EditFormsPanel extends EIFormsPanel {

	/**
	 * True for new and duplicated instances: save creates rather than updates, and no Cancel
	 * button is shown.
	 */
	private final boolean isNew;
	private final EditFormRedisplay redisplay;
	private final TextBox name = new TextBox();
	/**
	 * Keeps insertion order. Each property maps to its boxes, one box per value.
	 */
	private final Map<EIEntity, List<TextBox>> literalBoxes = new LinkedHashMap<EIEntity, List<TextBox>>();

	/** A form for an instance not stored yet (new or duplicated). */
	public static EditFormsPanel createNewForm(EIInstance instance, EIURI labUri, EditFormRedisplay redisplay) {
		return new EditFormsPanel(instance, true, redisplay);
	}

	/** A new-instance form for a dialog. */
	public static EditFormsPanel createDialogForm(EIInstance instance, EIURI labUri, EditFormRedisplay redisplay) {
		return new EditFormsPanel(instance, true, redisplay);
	}

	/** A form for a stored instance. */
	public static EditFormsPanel createEditForm(EIInstance instance, EIURI labUri, EditFormRedisplay redisplay) {
		return new EditFormsPanel(instance, false, redisplay);
	}

	private EditFormsPanel(final EIInstance instance, boolean isNew, final EditFormRedisplay redisplay) {
		super(instance);
		this.isNew = isNew;
		this.redisplay = redisplay;
		name.setText(instance.getInstanceLabel());
		name.setVisibleLength(50);
		addRow("Name", name);
		addRow("Type", new Label(label(instance.getInstanceType())));
		addLiteralBoxes(instance.getDatatypeProperties());
		addLiteralBoxes(instance.getNonOntologyLiteralProperties());
		addResourceRows();
		addReadOnlyRows();

		Button save = new Button("Save");
		save.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				save();
			}
		});
		buttons.add(save);
		if (!isNew) {
			Button cancel = new Button("Cancel");
			cancel.addClickHandler(new ClickHandler() {
				public void onClick(ClickEvent event) {
					redisplay.drawAfterCancel(instance);
				}
			});
			buttons.add(cancel);
		}
	}

	private void addLiteralBoxes(Map<EIEntity, Set<String>> properties) {
		for (Map.Entry<EIEntity, Set<String>> e : properties.entrySet()) {
			List<TextBox> boxes = new ArrayList<TextBox>();
			for (String value : e.getValue()) {
				TextBox box = new TextBox();
				box.setText(value);
				box.setVisibleLength(50);
				addRow(label(e.getKey()), box);
				boxes.add(box);
			}
			// A property with an empty value set still gets an entry with no boxes, so save
			// removes it from the instance.
			literalBoxes.put(e.getKey(), boxes);
		}
	}

	private void save() {
		String label = name.getText().trim();
		// A blank name stops the save before anything on the instance changes.
		if (label.length() == 0) {
			message.setText("Please enter a name.");
			return;
		}
		// The label is set on the instance before the call, so it stays changed even if the save
		// fails.
		instance.getEntity().setLabel(label);
		for (Map.Entry<EIEntity, List<TextBox>> e : literalBoxes.entrySet()) {
			Set<String> values = new HashSet<String>();
			for (TextBox box : e.getValue()) {
				// Blank boxes are dropped and values trimmed. Equal values collapse into one in
				// the set.
				if (box.getText().trim().length() > 0) {
					values.add(box.getText().trim());
				}
			}
			// A key found among the datatype properties is written back there. Any other key goes
			// to the non-ontology literals.
			Map<EIEntity, Set<String>> properties = instance.getDatatypeProperties().containsKey(e.getKey())
					? instance.getDatatypeProperties() : instance.getNonOntologyLiteralProperties();
			if (values.isEmpty()) {
				properties.remove(e.getKey());
			} else {
				properties.put(e.getKey(), values);
			}
		}
		message.setText("Saving ...");
		ClientRepositoryToolsManager.SaveCallback callback = new ClientRepositoryToolsManager.SaveCallback() {
			public void onSuccess() {
				// The form is removed before the redisplay draws, so the next view does not sit
				// beside it.
				removeFromParent();
				redisplay.drawAfterSave(instance);
			}

			public void onFailure(String failure) {
				// On failure the form stays with its edited values, so the user can save again.
				message.setText("Not saved: " + failure);
			}
		};
		if (isNew) {
			ClientRepositoryToolsManager.INSTANCE.createInstance(instance, callback);
		} else {
			ClientRepositoryToolsManager.INSTANCE.updateInstance(instance, callback);
		}
	}
}
