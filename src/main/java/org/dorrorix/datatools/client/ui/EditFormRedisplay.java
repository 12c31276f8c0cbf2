package org.dorrorix.datatools.client.ui;

import org.dorrorix.model.EIInstance;

/**
 * What an edit form draws after its actions.
 */
public interface EditFormRedisplay {

	/**
	 * Each method receives the instance the form was built for.
	 */
	void drawAfterSave(EIInstance instance);

	void drawAfterPromote(EIInstance instance);

	void drawAfterCancel(EIInstance instance);

	void drawAfterDuplicate(EIInstance instance);
}
