/*
 * Converts an esummary XML string into a list of per-summary results, each an id plus its values
 * grouped by item name in first-seen order. parseESummaryResult adds one result per DocSum element
 * first, then appends one per DocumentSummary element, parsing through the package's EntrezXml
 * helper.
 */
package org.dorrorix.search.provider.ncbi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the answer of NCBI Entrez esummary: one result per document summary, its items keyed by
 * name. Both the DocSum form (&lt;Item Name="Name"&gt;) and the DocumentSummary form (&lt;Name&gt;) are
 * read.
 */
public class ESummary {

	public static class Item {
		public String name;
		public String value;

		public Item(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	public static class ESummaryResult {
		public String id;
		/**
		 * A list per name because one summary can repeat a name; LinkedHashMap keeps the names in
		 * document order.
		 */
		public Map<String, List<Item>> items = new LinkedHashMap<String, List<Item>>();

		void add(String name, String value) {
			if (!items.containsKey(name)) {
				items.put(name, new ArrayList<Item>());
			}
			items.get(name).add(new Item(name, value));
		}
	}

	public static List<ESummaryResult> parseESummaryResult(String xml) {
		List<ESummaryResult> results = new ArrayList<ESummaryResult>();
		// A null answer, which is what ESearchResult.details holds when no ids were found, yields
		// an empty list without parsing.
		if (xml == null) {
			return results;
		}
		Document doc = EntrezXml.parse(xml);
		NodeList docSums = doc.getElementsByTagName("DocSum");
		for (int i = 0; i < docSums.getLength(); i++) {
			ESummaryResult result = new ESummaryResult();
			for (Node n = docSums.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "Id".equals(n.getNodeName())) {
					result.id = n.getTextContent().trim();
				}
			}
			// getElementsByTagName searches all descendants, so Items nested inside a list-type
			// Item are added as well, and the outer Item's value is the concatenated text of its
			// children.
			NodeList items = ((Element) docSums.item(i)).getElementsByTagName("Item");
			for (int j = 0; j < items.getLength(); j++) {
				Element item = (Element) items.item(j);
				result.add(item.getAttribute("Name"), item.getTextContent().trim());
			}
			results.add(result);
		}
		NodeList summaries = doc.getElementsByTagName("DocumentSummary");
		for (int i = 0; i < summaries.getLength(); i++) {
			ESummaryResult result = new ESummaryResult();
			result.id = ((Element) summaries.item(i)).getAttribute("uid");
			for (Node n = summaries.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					result.add(n.getNodeName(), n.getTextContent().trim());
				}
			}
			results.add(result);
		}
		return results;
	}
}
