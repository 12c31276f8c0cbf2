/*
 * Builds DOM Documents for ESearch and ESummary from answer strings; any setup or parse failure
 * surfaces as IllegalArgumentException carrying the original cause.
 */
package org.dorrorix.search.provider.ncbi;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Parses Entrez XML answers without fetching the DTD they name.
 */
class EntrezXml {

	static Document parse(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Keeps the parser from loading the external DTD named in the DOCTYPE while parsing.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException("Not an Entrez XML answer", e);
		}
	}
}
