/*
 * Checks formatText: whitespace runs, including tabs and line breaks, become single spaces with
 * the ends trimmed, and null or blank input gives an empty string.
 */
package org.dorrorix.ui.gwt.instance.widgets;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The link text MaterializedPropertyWidget makes of a label.
 */
public class InstanceWidgetUtilsTest {

	@Test
	public void labelBecomesOneLine() {
		assertEquals("GFP staining protocol 01", InstanceWidgetUtils.formatText("  GFP staining\n\t protocol 01\r\n"));
		assertEquals("Microscope", InstanceWidgetUtils.formatText("Microscope"));
	}

	@Test
	public void missingOrBlankLabelGivesEmptyText() {
		assertEquals("", InstanceWidgetUtils.formatText(null));
		assertEquals("", InstanceWidgetUtils.formatText(" \n "));
	}
}
