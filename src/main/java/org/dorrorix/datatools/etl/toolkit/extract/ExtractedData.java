/*
 * Keeps extracted rows in order, each a map from header to PropertyValues; extractors fill it
 * through addRow, and callers read it by index or by iteration.
 */
package org.dorrorix.datatools.etl.toolkit.extract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExtractedData implements Iterable<Map<String, PropertyValues>> {
	
	private List<Map<String,PropertyValues>> rows = new ArrayList<Map<String,PropertyValues>>();
	
	public void addRow(Map<String,PropertyValues> row) {
		rows.add(row);
	}
	
	/**
	 * List.indexOf matches by map equality, so rows with equal contents return the first one's
	 * index, and an absent row gives -1.
	 */
	public int indexOf(Map<String, PropertyValues> row) {
		return rows.indexOf(row);
	}
	
	public Map<String,PropertyValues> getRowAt(int i) {
		return rows.get(i);
	}
	
	public int size() {
		return rows.size();
	}
	
	@Override
	public Iterator<Map<String,PropertyValues>> iterator() {
		return rows.iterator();
	}
}
