/*
 * Command-line entry that converts every file in an input directory to RDF in an output directory.
 * main checks its arguments, picks the serialization format and loads the shared OntModel bean
 * from a Spring XML context on the class path. It passes all of these to generate, which lists the
 * directory and calls Cores3RDFGenerator.generateToFile once per file with the same model.
 */
package org.dorrorix.datatools.interim.cores;

import com.hp.hpl.jena.ontology.OntModel;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * This class provides a Main method for running the Cores3 to RDF process against a directory containing Cores3 spreadsheets. 
 */

public class Cores3BatchRDFGenerator {
	
	private static final Log logger = LogFactory.getLog(Cores3BatchRDFGenerator.class);
	
	public static void main(String[] args) throws Exception {
		String path;
		String dir;
		// Both directories must be given and non-empty. Otherwise the usage line is logged and
		// main returns normally without processing anything.
		if (args.length > 1 && args[0].length() != 0 && args[1].length() != 0) {
			path = args[0];
			dir = args[1];
		} else {
			logger.error("Cores3Batch RDFGenerator <input dir> <output dir> [RDF/XML | N-TRIPLE]");
			return;
		}
		String format = "RDF/XML"; 
        if (args.length > 2 && args[2] != null && args[2].length() > 0) {
        	// An unrecognised third argument is logged but does not stop the run; output then
        	// falls back to RDF/XML.
        	if ("RDF/XML".equals(args[2]) || "N-TRIPLE".equals(args[2])) {
        		format = args[2];
        	} else {
        		logger.error("Unsupported format: " + args[2]);
        	}
        }
        ApplicationContext context = new ClassPathXmlApplicationContext(new String[]{"datatools-model-config.xml"});
    	OntModel datatoolsJenaOntModel = context.getBean("datatoolsJenaOntModel", OntModel.class);
    	generate(path, dir, format, datatoolsJenaOntModel);
	}
	
	private static void generate(String inputPath, String outputPath, String format, OntModel datatoolsJenaOntModel) throws IOException {
		File inputDir = new File(inputPath);
		if (logger.isDebugEnabled()) {
			logger.debug("Reading Excel data from directory: " + inputDir.getAbsolutePath());
		}	
		OldFileUtils.validateDirectory(inputDir, false);		
		List<File> files = OldFileUtils.getAllFiles(inputDir);
		// Files are not filtered here. An exception from any file propagates out of the loop, so
		// the files after it are not converted.
		for (File file : files) {
			String excelFile = file.getAbsolutePath();
			Cores3RDFGenerator.generateToFile(excelFile, outputPath, format, datatoolsJenaOntModel);
		}
	}
}
