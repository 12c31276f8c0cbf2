/*
 * Reads one RDF/XML file from a fixed local path into an in-memory Jena model and writes the model
 * out as N-Triples, once into a string buffer and once into a file beside the input.
 */
package org.dorrorix.datatools.etl.server;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RDFtoRepo{
	static private RDFtoRepoService rdftorepo;
	private final static Log logger = LogFactory.getLog(RdfMaker.class);
	public static void main (String[] args) throws Exception{
		
		String fileFolder="C:\\Users\\user\\Desktop\\filetopush\\trunk\\MS4-ETL\\rdf\\jsu.rdf";
		Model rdfModel = ModelFactory.createDefaultModel();
		FileInputStream fis = new FileInputStream(fileFolder);
		rdfModel.read(fis, null, "RDF/XML");
		StringWriter swriter = new StringWriter();
		// "N-TRIPLE" selects Jena's line-per-statement writer. The same model is written again
		// below, so the string copy and the file copy hold the same triples.
		rdfModel.write(swriter,"N-TRIPLE");
		FileOutputStream fout = new FileOutputStream("C:\\Users\\user\\Desktop\\filetopush\\trunk\\MS4-ETL\\rdf\\jsu.ntriple");

		PrintWriter prr = new PrintWriter(fout);
		rdfModel.write(prr,"N-TRIPLE");
	}
	
	public String getRDFXml() {
		
		return null;
	}
}
