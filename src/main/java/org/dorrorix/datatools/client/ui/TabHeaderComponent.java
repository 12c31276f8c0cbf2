/*
 * Builds the header shown at the top of each tab from a UiBinder template, filling fixed user,
 * role and institution labels and the given tab title. The constructor must bind the template
 * before populateData, since the @UiField labels are only set by createAndBindUi.
 */
package org.dorrorix.datatools.client.ui;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

public class TabHeaderComponent extends Composite {

	interface Binder extends UiBinder<Widget, TabHeaderComponent> {
	}

	private static final Binder binder = GWT.create(Binder.class);

	private static final String user = "sample-user";
	private static final String role = "Resource Navigator";
	private static final String institution = "Example University";
	private String tabSelected;

	@UiField
	Label userName;

	@UiField
	Label tabName;

	@UiField
	Label loginName;

	@UiField
	Label userTitle;

	@UiField
	Label userInstitution;

	@UiField
	Label tabHeader;

	public TabHeaderComponent(String tab) {
		this.tabSelected = tab;
		initWidget(binder.createAndBindUi(this));
		populateData();
	}

	private void populateData() {
		userName.setText(user);
		tabName.setText(tabSelected);
		loginName.setText(user);
		userTitle.setText(role);
		userInstitution.setText(institution);
		tabHeader.setText(tabSelected);
		// The element with id tabName1 lies outside this widget; when present, it shows the title
		// of the most recently built header.
		if (DOM.getElementById("tabName1") != null) {
			DOM.getElementById("tabName1").setInnerText(tabSelected);
		}

	}

}
