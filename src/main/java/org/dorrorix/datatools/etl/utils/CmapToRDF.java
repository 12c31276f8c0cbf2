/*
 * A command-line converter that turns each text file in an input directory into an RDF/XML file in
 * an output directory. Each non-empty line that does not start with "Template" must hold three
 * whitespace-separated tokens: subject, property and object. Bracketed notes are removed from a
 * line before it is split. Namespace prefixes are expanded from DataToolsOntConstants.nameSpaceMap
 * before each token becomes a Jena resource, property or literal. A failure in one file is logged,
 * and processing moves on to the next file.
 */
package org.dorrorix.datatools.etl.utils;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.datatools.interim.cores.OldFileUtils;
import org.dorrorix.datatools.model.DataToolsOntConstants;

/**
 * Converts cmap text files of triples into RDF/XML files.
 * 
 */
public class CmapToRDF {
	private final static Log logger = LogFactory.getLog(CmapToRDF.class);

	/**
	 * Read once at class load, so a log level changed later is not seen by the guards below.
	 */
	private static boolean isDebugEnabled = logger.isDebugEnabled();

	/**
	 * @param args
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public static void main(String[] args) throws IOException, URISyntaxException {
		// Both the input and output directory arguments must be present and non-empty; otherwise
		// only a usage line is logged.
		if (args.length <= 1 || args[0].length() == 0 || args[1].length() == 0) {
			logger.error("CmapToRDF <input dir> <output dir>");
			return;
		}
		
		processAll(args[0], args[1]);
	}


	/**
	 * @param inputPath
	 * @param outputPath
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	private static void processAll(String inputPath, String outputPath) throws IOException, URISyntaxException {
		File inputDir = new File(inputPath);
		logger.info("Reading cmap text files from directory: " + inputDir.getAbsolutePath());
		// validate directory exists, and has read perms
		OldFileUtils.validateDirectory(inputDir, false); 
		List<File> files = OldFileUtils.getAllFiles(inputDir);
		
		for (File file : files) {
			String absoluteFile = file.getAbsolutePath();
			try	{
				// Catching each file's failure here lets one malformed file stop only its own
				// output, not the rest of the batch.
				generateToFile(absoluteFile, outputPath);
			} catch (Exception e) {
				logger.error("Unable to process file: " + absoluteFile);
				e.printStackTrace();
			}
		}
	}

	private static void generateToFile(String absoluteFile, String outputPath) throws IOException, URISyntaxException {
		Model model = generateToModel(absoluteFile);
		
		File outputDir = new File(outputPath);
		
		// Validate directory exists, and has write perms
		OldFileUtils.validateDirectory(outputDir, true);
		
		logger.info("Writing RDF/XML file to directory: " + outputDir.getAbsolutePath());
		String rdf = ".rdf";
		File inputFile = new File(absoluteFile);
		int index = inputFile.getName().lastIndexOf(".");
		String rdfFileName;
		// Only the last extension is swapped: "map.v2.txt" becomes "map.v2.rdf". A name whose only
		// dot is at position 0, like ".x", keeps its whole name and gets ".rdf" appended.
		if (index > 0) {
			rdfFileName = inputFile.getName().substring(0, index) + rdf;
		} else {
			rdfFileName = inputFile.getName() + rdf;
		}
		OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(new File(outputDir, rdfFileName)), "UTF-8");

		try {
			// Model.write with no language argument uses Jena's default, RDF/XML, encoded as UTF-8
			// by this writer.
			model.write(out);
			out.flush();
		} finally {
			out.close();
		}
		logger.info("Done!");
		logger.info("============");
	}
	

	private static Model generateToModel(String absoluteFile) throws IOException, URISyntaxException {
		logger.info("Processing file: " + absoluteFile);
		
		// Only names ending in ".txt" are accepted; any other name is rejected with an
		// IllegalArgumentException.
		if (absoluteFile == null || absoluteFile.length() == 0 || !absoluteFile.endsWith(".txt")) {
			logger.error("File name null or empty");
			throw new IllegalArgumentException("File name null or empty");
		}
		
		Model model = ModelFactory.createDefaultModel();
		
		Scanner scanner = new Scanner(new File(absoluteFile),"UTF-8");
		StringBuilder newFileContents = new StringBuilder();
		String lineSep = System.getProperty("line.separator");

		try {
			while (scanner.hasNextLine()) {
				String completeLine = scanner.nextLine();
				if (isDebugEnabled) {
					logger.debug("Processing line: " + completeLine);
				}
				
				if (completeLine.startsWith("Template") || completeLine.length() == 0) {
					continue;
				}
				
				// Removes each "[...]" segment that contains no ']' inside it. For example, "a:X
				// [note] a:p a:Y" becomes "a:X  a:p a:Y" before tokenizing.
				String line = completeLine.replaceAll("\\[[.[^\\]]]*\\]", "");
				if (isDebugEnabled) {
					logger.debug("Pruned line: " + line);
				}
				StringTokenizer tokenizer = new StringTokenizer(line);
				List<String> triple = new ArrayList<String>();
				while( tokenizer.hasMoreTokens() )
				{
					String token = tokenizer.nextToken();
					if (isDebugEnabled) {
						logger.debug("Processing token: " + token);
					}
					triple.add(token);
				}

				// A line with anything other than exactly three tokens throws and abandons the
				// whole file, so nothing is written for it.
				if (triple.size() == 3) {
					String subject = replacePrefix(triple.get(0).trim());
					String property = replacePrefix(triple.get(1).trim());
					String object = replacePrefix(triple.get(2).trim());
					
					model.setNsPrefixes(DataToolsOntConstants.nameSpaceMap);

					Resource subRes = model.createResource(subject);
					Property propRes = model.createProperty(property);
					RDFNode objectRes;
					// A value containing "^^" becomes a plain literal with that text kept in it.
					// Any other value containing ":" becomes a resource, and the rest become plain
					// literals.
					if (!object.contains("^^") && object.contains(":")) {
						objectRes = model.createResource(object);
					} else {
						objectRes = model.createLiteral(object);
					}

					Statement stmt = model.createStatement(subRes, propRes, objectRes);
					model.add(stmt);
				} else {
					throw new RuntimeException("Input line does not represent a triple: " + line);
				}
				

			}
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		return model;
	}

	/**
	 * Replace the first namespace prefix found in the string with its
	 * namespace from {@link DataToolsOntConstants#nameSpaceMap}.
	 * 
	 * @param string
	 * @return the string with the prefix replaced, or the string unchanged
	 */
	private static final String replacePrefix(String string) {
		if (isDebugEnabled) {
			logger.debug("Replacing namespace prefix in string: " + string);
		}
		
		// The first map entry, in the map's iteration order, whose "prefix:" occurs anywhere in
		// the string wins. String.replace then expands every occurrence of that one prefix, and no
		// other prefixes are tried.
		for (Map.Entry<String, String> entry : DataToolsOntConstants.nameSpaceMap.entrySet()) {
			if (string.contains(entry.getKey() + ":")) {
				String result = string.replace(entry.getKey() + ":", entry.getValue());
				if (isDebugEnabled) {
					logger.debug("Returning reoplacement: " + result);
				}
				return result;
			}
		}
		
		// No replacements happened
		return string;
	}
	
}
