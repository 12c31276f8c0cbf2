/*
 * Runs a two-step Entrez lookup against the gene database: esearch returns one page of ids plus
 * the total count, then, only when ids came back, esummary fetches their summaries as raw XML into
 * the result's details field for ESummary to parse later. Both requests go through get, which
 * throws IOException on any status other than 200.
 */
package org.dorrorix.search.provider.ncbi.gene;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.dorrorix.search.provider.ncbi.ESearch;

/**
 * Searches the Entrez "gene" database: esearch for the ids, then esummary for their details.
 * The E-utilities base URL is the system property ncbi.eutils.url (default: NCBI's own).
 */
public class NCBIGeneProvider {

	public static final String BASE_URL_PROPERTY = "ncbi.eutils.url";
	public static final String DEFAULT_BASE_URL = "https://eutils.ncbi.nlm.nih.gov/entrez/eutils/";
	private static final String DB = "gene";
	private static final int TIMEOUT = 30000;

	public ESearch.ESearchResult query(String term, int start, int max) throws IOException {
		// Read on every call, so changing the property affects the next query; a missing trailing
		// slash is added before the endpoint names are appended.
		String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
		if (!base.endsWith("/")) {
			base = base + "/";
		}
		// Only the term is URL-encoded; start and max are appended as plain integers.
		ESearch.ESearchResult result = ESearch.parseESearchResult(get(base + "esearch.fcgi?db=" + DB + "&term="
				+ URLEncoder.encode(term, "UTF-8") + "&retstart=" + start + "&retmax=" + max));
		if (!result.ids.isEmpty()) {
			result.details = get(base + "esummary.fcgi?db=" + DB + "&id=" + String.join(",", result.ids));
		}
		return result;
	}

	private String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Entrez answered " + connection.getResponseCode() + " for " + url);
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}
}
