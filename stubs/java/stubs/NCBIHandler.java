/*
 * Stand-in, not part of the product: replaces NCBI Entrez E-utilities esearch.fcgi and esummary.fcgi for the
 * "gene" database (https://eutils.ncbi.nlm.nih.gov/entrez/eutils/), answering in NCBI's XML from a small gene
 * table. Point the product at it with -Dncbi.eutils.url=http://127.0.0.1:PORT/entrez/eutils/
 *
 * Setting: -Dstub.genes=FILE, lines "id|symbol|description|organism" (lines starting with # are skipped).
 * A term "words[title] organism" matches a gene whose symbol or description contains the words and whose
 * organism equals the rest of the term (ignoring case).
 */
package stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class NCBIHandler implements HttpHandler {

	private final List<String[]> genes = new ArrayList<String[]>();

	public NCBIHandler() {
		String file = System.getProperty("stub.genes");
		try {
			for (String line : file == null ? new ArrayList<String>() : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
				String[] gene = line.split("\\|");
				if (!line.startsWith("#") && gene.length == 4) {
					genes.add(gene);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> params = StubServer.params(ex);
		String path = ex.getRequestURI().getPath();
		// Any database other than gene gets 400 in this stub, while E-utilities serve many Entrez
		// databases.
		if (!"gene".equals(params.get("db"))) {
			StubServer.send(ex, 400, "text/plain", "only db=gene");
		} else if (path.endsWith("/esearch.fcgi")) {
			StubServer.send(ex, 200, "text/xml", esearch(params));
		} else if (path.endsWith("/esummary.fcgi")) {
			StubServer.send(ex, 200, "text/xml", esummary(params.get("id")));
		} else {
			StubServer.send(ex, 404, "text/plain", "not found");
		}
	}

	private String esearch(Map<String, String> params) {
		String term = params.getOrDefault("term", "");
		int cut = term.toLowerCase().indexOf("[title]");
		// Everything after [title] is taken as an exact organism name, and without [title] the
		// whole term is a substring; real Entrez parses the term as its query syntax with fields
		// and boolean operators.
		String title = (cut < 0 ? term : term.substring(0, cut)).trim().toLowerCase();
		String organism = cut < 0 ? "" : term.substring(cut + 7).trim();
		List<String> ids = new ArrayList<String>();
		for (String[] g : genes) {
			if (!title.isEmpty() && (g[1].toLowerCase().contains(title) || g[2].toLowerCase().contains(title))
					&& (organism.isEmpty() || organism.equalsIgnoreCase(g[3]))) {
				ids.add(g[0]);
			}
		}
		int start = Integer.parseInt(params.getOrDefault("retstart", "0"));
		int max = Integer.parseInt(params.getOrDefault("retmax", "20"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
				+ "<!DOCTYPE eSearchResult PUBLIC \"-//NLM//DTD esearch 20060628//EN\" \"https://eutils.ncbi.nlm.nih.gov/eutils/dtd/20060628/esearch.dtd\">\n"
				+ "<eSearchResult><Count>" + ids.size() + "</Count><RetMax>");
		List<String> page = ids.subList(Math.min(start, ids.size()), Math.min(start + max, ids.size()));
		xml.append(page.size()).append("</RetMax><RetStart>").append(start).append("</RetStart><IdList>\n");
		for (String id : page) {
			xml.append("<Id>").append(id).append("</Id>\n");
		}
		return xml.append("</IdList><TranslationSet/><QueryTranslation>").append(esc(term))
				.append("</QueryTranslation></eSearchResult>\n").toString();
	}

	private String esummary(String idList) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
				+ "<!DOCTYPE eSummaryResult PUBLIC \"-//NLM//DTD esummary v1 20041029//EN\" \"https://eutils.ncbi.nlm.nih.gov/eutils/dtd/20041029/esummary-v1.dtd\">\n"
				+ "<eSummaryResult>\n");
		List<String> ids = Arrays.asList(idList == null ? new String[0] : idList.split(","));
		for (String[] g : genes) {
			if (ids.contains(g[0])) {
				xml.append("<DocSum>\n<Id>").append(g[0]).append("</Id>\n")
						.append("<Item Name=\"Name\" Type=\"String\">").append(esc(g[1])).append("</Item>\n")
						.append("<Item Name=\"Description\" Type=\"String\">").append(esc(g[2])).append("</Item>\n")
						.append("<Item Name=\"Orgname\" Type=\"String\">").append(esc(g[3])).append("</Item>\n")
						.append("</DocSum>\n");
			}
		}
		return xml.append("</eSummaryResult>\n").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
