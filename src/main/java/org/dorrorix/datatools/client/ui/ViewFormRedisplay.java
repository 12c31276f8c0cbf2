package org.dorrorix.datatools.client.ui;

import org.dorrorix.model.EIInstance;

/**
 * What a view form draws after its actions.
 */
public interface ViewFormRedisplay {

	void drawAfterPromote(EIInstance instance);

	/**
	 * ViewFormsPanel passes these two methods the instance it shows.
	 */
	void drawAfterDuplicate(EIInstance instance);

	void drawEdit(EIInstance instance);
}
