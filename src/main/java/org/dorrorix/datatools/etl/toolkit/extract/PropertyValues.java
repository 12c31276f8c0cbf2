/*
 * Holds the ordered values of one cell after splitting, sanitizing each value on construction.
 */
package org.dorrorix.datatools.etl.toolkit.extract;

import java.util.ArrayList;
import java.util.List;

import org.dorrorix.datatools.etl.utils.ETLUtils;

public class PropertyValues {

	List<String> values = new ArrayList<String>();
	
	public PropertyValues(String firstValue) {
		this(new String[]{ ETLUtils.sanitize(firstValue) });
	}
	
	public PropertyValues(String[] values) {
		// An empty array leaves the list empty, so hasValues is false and getFirstValue returns
		// null.
		if (values.length == 0) {
			return;
		}
		for (String value : values) {
			this.values.add(ETLUtils.sanitize(value));
		}
	}
	
	/**
	 * Values added here are stored as given, without sanitizing.
	 */
	public void addValue(String additionalValue) {
			values.add(additionalValue);
	}
	
	public boolean hasValues() {
		return values.isEmpty() ? false : true;
	}
	
	public String getFirstValue() {
		if (values.isEmpty()) {
			return null;
		}
		return values.get(0);
	}
	
	/**
	 * Returns the backing list itself, so changes made by callers alter this object.
	 */
	public List<String> getValues() {
		return values;
	}
	
}
