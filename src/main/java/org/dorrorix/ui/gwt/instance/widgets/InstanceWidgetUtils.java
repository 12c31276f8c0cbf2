package org.dorrorix.ui.gwt.instance.widgets;

/**
 * Text helpers of the instance widgets. Kept GWT-translatable.
 */
public class InstanceWidgetUtils {

	private InstanceWidgetUtils() {
	}

	/**
	 * Text of a value or label as one line: runs of white space (line breaks included) become
	 * one space, leading and trailing white space is dropped, null becomes "".
	 */
	public static String formatText(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		boolean space = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only these five characters count as white space; others, such as a non-breaking
			// space, are kept as they are.
			if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
				// A space is flagged only after some text and written only before the next
				// character, so "  a \n b  " becomes "a b".
				space = sb.length() > 0;
			} else {
				if (space) {
					sb.append(' ');
					space = false;
				}
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
