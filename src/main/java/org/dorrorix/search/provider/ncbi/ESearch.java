package org.dorrorix.search.provider.ncbi;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads the answer of NCBI Entrez esearch (eSearchResult XML).
 */
public class ESearch {

	/**
	 * Ids found by a search; details holds the esummary answer for those ids (null when none were
	 * found).
	 */
	public static class ESearchResult {
		public int count;
		public List<String> ids = new ArrayList<String>();
		public String details;
	}

	public static ESearchResult parseESearchResult(String xml) {
		Document doc = EntrezXml.parse(xml);
		ESearchResult result = new ESearchResult();
		NodeList count = doc.getElementsByTagName("Count");
		// Count stays 0 when the answer has no Count element. A non-numeric Count throws
		// NumberFormatException.
		if (count.getLength() > 0) {
			result.count = Integer.parseInt(count.item(0).getTextContent().trim());
		}
		// Id elements are collected at any depth, in document order, with surrounding whitespace
		// trimmed.
		NodeList ids = doc.getElementsByTagName("Id");
		for (int i = 0; i < ids.getLength(); i++) {
			result.ids.add(ids.item(i).getTextContent().trim());
		}
		return result;
	}
}
