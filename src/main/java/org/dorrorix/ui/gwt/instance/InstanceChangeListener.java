package org.dorrorix.ui.gwt.instance;

import org.dorrorix.model.EIURI;

/**
 * Told by the instance widgets when the user follows a link to another instance, so the page
 * can show that instance.
 */
public interface InstanceChangeListener {

	/**
	 * Both callers set the history token to inst/uri=URI before calling this.
	 */
	void onInstanceChanged(EIURI instanceUri);
}
