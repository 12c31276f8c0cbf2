package org.dorrorix.datatools.interim.cores;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.dorrorix.datatools.etl.utils.ExcelUtils;
import org.dorrorix.datatools.model.DataToolsOntConstants;

/**
 * Converts one Cores3 workbook to RDF with the mappings of {@link Cores3Mappings}.
 * <p>
 * Each tab whose name (upper-cased, spaces as "_") is a tab source ID is read with
 * ExcelUtils.processTab from its first row; each row becomes one resource typed with the tab's
 * class. A column mapped to rdf:type holds the label of a subclass of that class in the ontology.
 * A column with a range names a resource: a term of the ontology under the range when a class
 * below it has that label, otherwise an instance of the range with that rdfs:label (one per class
 * and label in a workbook, so a lab named in the instrument tab is the lab of the lab tab). Other
 * columns become literals. Resources are blank nodes.
 */
public class Cores3RDFGenerator {

	private static final Log logger = LogFactory.getLog(Cores3RDFGenerator.class);

	private final OntModel ontModel;
	private final Model model = ModelFactory.createDefaultModel();
	/**
	 * Keys are "<class URI> <lower-cased label>". The map belongs to one generator, so resources
	 * are shared within one workbook only.
	 */
	private final Map<String, Resource> named = new HashMap<String, Resource>();

	private Cores3RDFGenerator(OntModel ontModel) {
		this.ontModel = ontModel;
		model.setNsPrefixes(DataToolsOntConstants.nameSpaceMap);
	}

	/**
	 * Writes &lt;outputPath&gt;/&lt;file name without extension&gt;.rdf (RDF/XML) or .nt (N-TRIPLE).
	 * 
	 * @return the file written
	 */
	public static File generateToFile(String excelFile, String outputPath, String format, OntModel ontModel) throws IOException {
		logger.info("Processing file: " + excelFile);
		Model model = generateToModel(new File(excelFile), ontModel);
		File outputDir = new File(outputPath);
		OldFileUtils.validateDirectory(outputDir, true);
		String name = new File(excelFile).getName();
		int index = name.lastIndexOf(".");
		// index > 0 keeps a name whole when its only dot is the first character. For example,
		// "cores.v2.xlsx" gives "cores.v2", and ".xlsx" stays ".xlsx".
		if (index > 0) {
			name = name.substring(0, index);
		}
		// Any format other than "N-TRIPLE" gets the .rdf extension.
		File out = new File(outputDir, name + ("N-TRIPLE".equals(format) ? ".nt" : ".rdf"));
		OutputStream os = new FileOutputStream(out);
		try {
			model.write(os, format);
		} finally {
			os.close();
		}
		logger.info("Wrote " + model.size() + " statements to " + out.getAbsolutePath());
		return out;
	}

	public static Model generateToModel(File excelFile, OntModel ontModel) {
		Workbook wb = ExcelUtils.openWorkBook(excelFile);
		Cores3RDFGenerator generator = new Cores3RDFGenerator(ontModel);
		for (int i = 0; i < wb.getNumberOfSheets(); i++) {
			Sheet sheet = wb.getSheetAt(i);
			// For example, " Additional  Resources " gives "ADDITIONAL_RESOURCES".
			String tabID = sheet.getSheetName().trim().toUpperCase().replaceAll("\\s+", "_");
			Mapping tab = Cores3Mappings.MAPPINGS.get(tabID);
			if (tab == null) {
				logger.info("No mapping for tab " + sheet.getSheetName() + "; skipped");
				continue;
			}
			List<Map<String, String>> rows = ExcelUtils.processTab(sheet, Cores3Mappings.FIRST_ROWS.get(tabID));
			for (Map<String, String> row : rows) {
				generator.addRow(tab, row);
			}
			logger.info("Tab " + sheet.getSheetName() + ": " + rows.size() + " rows");
		}
		return generator.model;
	}

	private void addRow(Mapping tab, Map<String, String> row) {
		Map<String, String> cells = new HashMap<String, String>();
		for (Map.Entry<String, String> e : row.entrySet()) {
			// Headers are upper-cased to match the source IDs. Two headers that differ only in
			// case end up as one key, and which value is kept is not defined.
			cells.put(e.getKey().toUpperCase(), e.getValue());
		}
		String label = null;
		// If several columns map to rdfs:label, the last one present in mapping order gives the
		// label.
		for (Mapping column : tab.getMappings()) {
			if (RDFS.label.getURI().equals(column.getURI()) && cells.containsKey(column.getSourceID())) {
				label = cells.get(column.getSourceID());
			}
		}
		// A row without a label gets a fresh blank node. Rows with equal labels (ignoring case)
		// share one resource and all of its properties.
		Resource subject = label == null ? model.createResource() : named(tab.getURI(), label);
		subject.addProperty(RDF.type, model.createResource(tab.getURI()));
		for (Mapping column : tab.getMappings()) {
			String value = cells.get(column.getSourceID());
			if (value == null) {
				continue;
			}
			Property property = model.createProperty(column.getURI());
			// Type columns are looked up under the tab's class, not under a range.
			if (RDF.type.equals(property)) {
				String type = findTerm(tab.getURI(), value);
				if (type != null) {
					subject.addProperty(RDF.type, model.createResource(type));
				} else {
					logger.warn("No class labelled \"" + value + "\" under " + tab.getURI() + "; type not added");
				}
			} else if (column.getRangeURI() != null) {
				String term = findTerm(column.getRangeURI(), value);
				subject.addProperty(property, term != null ? model.createResource(term) : named(column.getRangeURI(), value));
			} else {
				subject.addProperty(property, value);
			}
		}
	}

	/**
	 * The resource of the given class with the given label, made on first use.
	 */
	private Resource named(String classURI, String label) {
		// Only the key is lower-cased, and the stored label keeps the casing seen first. "Lab A"
		// and "LAB A" give one resource labelled "Lab A".
		String key = classURI + " " + label.toLowerCase();
		Resource r = named.get(key);
		if (r == null) {
			r = model.createResource();
			r.addProperty(RDF.type, model.createResource(classURI));
			r.addProperty(RDFS.label, label);
			named.put(key, r);
		}
		return r;
	}

	/**
	 * @return the URI of a class strictly below rootURI in the ontology whose rdfs:label equals
	 *         label (ignoring case), or null
	 */
	private String findTerm(String rootURI, String label) {
		List<Resource> below = new ArrayList<Resource>();
		below.add(ontModel.getResource(rootURI));
		// This is a breadth-first walk over rdfs:subClassOf. The list grows while it is being
		// walked, and the contains check stops cycles and repeat visits. The root itself is never
		// matched, and blank-node subclasses are neither matched nor descended into.
		for (int i = 0; i < below.size(); i++) {
			for (Statement s : ontModel.listStatements(null, RDFS.subClassOf, below.get(i)).toList()) {
				Resource sub = s.getSubject();
				if (sub.isURIResource() && !below.contains(sub)) {
					below.add(sub);
					for (RDFNode l : ontModel.listObjectsOfProperty(sub, RDFS.label).toList()) {
						if (l.isLiteral() && l.asLiteral().getLexicalForm().equalsIgnoreCase(label)) {
							return sub.getURI();
						}
					}
				}
			}
		}
		return null;
	}
}
