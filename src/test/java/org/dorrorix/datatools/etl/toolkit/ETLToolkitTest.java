/*
 * Exercises ETLCommand end to end. setUp copies the repository data, appends a published service
 * with an embedded fee, serves the file through a StubServer, and generates two maps into a shared
 * maps folder, keeping the first map's identifier in instrumentId. Each test then writes template
 * files, through EtlTemplates or by hand, and runs the command with run, which puts the server
 * URL, credentials and map folder in front of the test's own options. Results are checked with
 * SPARQL SELECT requests through select and its helpers count, one and values.
 */
package org.dorrorix.datatools.etl.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.dorrorix.datatools.etl.ETLException;
import org.dorrorix.datatools.etl.toolkit.extract.CsvExtractor;
import org.dorrorix.datatools.etl.toolkit.extract.ExcelExtractor;
import org.dorrorix.datatools.etl.toolkit.extract.ExtractedData;
import org.dorrorix.datatools.etl.utils.ETLUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StubServer;

/**
 * The ETL toolkit through its command (ETLCommand) against the stand-in repository: map generation, a
 * folder of templates, one file, de-ETL; and the rules they rest on.
 */
public class ETLToolkitTest {
	private static final String OBO = "http://purl.obolibrary.org/obo/";
	/**
	 * Full URIs in angle brackets, ready to paste into SPARQL text.
	 */
	private static final String RDFS_LABEL = "<http://www.w3.org/2000/01/rdf-schema#label>";
	private static final String SOURCE_FILE = "<" + ETLOntologyConstants.SOURCE_FILE_URI + ">";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static StubServer stub;
	private static File maps;
	private static String instrumentId;

	@BeforeClass
	public static void setUp() throws Exception {
		// A copy, so the appended triples leave the shared repository.ttl unchanged.
		File data = tmp.newFile("repo.ttl");
		FileUtils.copyFile(new File("stubs/data/repository.ttl"), data);
		// a published service holding an embedded fee
		FileUtils.writeStringToFile(data, "<http://127.0.0.1/i/svc1> a <" + OBO + "ERO_0000005> ; " + RDFS_LABEL
				+ " \"Imaging service\" ; <http://eagle-i.org/ont/repo/1.0/hasWorkflowState> "
				+ "<http://eagle-i.org/ont/repo/1.0/WFS_Published> ; <" + OBO + "ERO_9000030> <http://127.0.0.1/i/fee1> .\n"
				+ "<http://127.0.0.1/i/fee1> a <" + OBO + "ERO_9000010> ; " + RDFS_LABEL + " \"Hourly fee\" ; <" + OBO
				+ "ERO_9000032> \"10\" .\n", StandardCharsets.UTF_8, true);
		stub = new StubServer(0, data.getPath()).start();
		maps = tmp.newFolder("maps");
		// The instrument map's identifier is kept for the templates; the fee map's name is rebuilt
		// in embeddedRows from the same version suffix.
		instrumentId = generateMap(OBO + "ERO_0000004");
		generateMap(OBO + "ERO_9000010");
	}

	@AfterClass
	public static void tearDown() {
		stub.stop();
	}

	/** The map of a class, named by its identifier, as the ETL looks for it. */
	private static String generateMap(String classUri) throws Exception {
		// The new map is found by comparing folder listings before and after, so exactly one file
		// must appear; dropping .rdf gives its identifier.
		List<String> before = mapFiles();
		ETLCommand.main(new String[] { "-mapclass", classUri, "-mapdir", maps.getPath() });
		List<String> after = mapFiles();
		after.removeAll(before);
		assertEquals(1, after.size());
		return after.get(0).replace(".rdf", "");
	}

	private static List<String> mapFiles() {
		List<String> names = new ArrayList<String>();
		Collections.addAll(names, maps.list());
		return names;
	}

	@Test
	public void mapOfAClass() throws Exception {
		// The identifier is instrument_ont_v followed by a suffix that embeddedRows reuses.
		assertTrue(instrumentId, instrumentId.startsWith("instrument_ont_v"));
		String map = FileUtils.readFileToString(new File(maps, instrumentId + ".rdf"), StandardCharsets.UTF_8);
		// Placeholders: the main resource is Ex:e+$NEW_INSTANCE, literal columns appear as
		// Ex:$COLUMN and ontology-typed columns as Ex:ont+$COLUMN.
		assertTrue(map.contains("rdf:about=\"Ex:e+$NEW_INSTANCE\""));
		assertTrue(map.contains(">Ex:$INSTRUMENT_NAME<"));
		assertTrue(map.contains("rdf:resource=\"Ex:ont+$INSTRUMENT_TYPE\""));
		assertTrue(map.contains(">Ex:$WEBSITES<"));
	}

	/** A folder of templates, with the header, split-value and row-error rules. */
	@Test
	public void etlOfAFolder() throws Exception {
		File dir = tmp.newFolder("folder");
		// Writes the templates for instrumentId into dir, among them the instruments.csv and
		// instruments2.xlsx that the assertions query.
		EtlTemplates.main(new String[] { dir.getPath(), instrumentId });
		File logs = new File(tmp.getRoot(), "logs1");
		// -state curation puts the loaded resources in the curation workflow state checked below.
		run("-datadir", dir.getPath(), "-logdir", logs.getPath(), "-state", "curation");

		// one fails unless exactly one resource matches this label, source file, type and state.
		String zeiss = one("SELECT ?s WHERE { ?s " + RDFS_LABEL + " \"Zeiss LSM 710\" ; " + SOURCE_FILE
				+ " \"instruments.csv\" ; a <" + OBO + "ERO_9000002> ; <http://eagle-i.org/ont/repo/1.0/hasWorkflowState> "
				+ "<http://eagle-i.org/ont/repo/1.0/WFS_Curation> }");
		// "Website(s)" is the map's WEBSITES; "LSM;Zeiss confocal" two values
		assertEquals("[http://zeiss.example/lsm]", values(zeiss, OBO + "ERO_0000047").toString());
		assertEquals("[LSM, Zeiss confocal]", values(zeiss, "http://eagle-i.org/ont/app/1.0/synonym").toString());
		// the linked lab, made once and used by both files
		String lab = one("SELECT ?o WHERE { <" + zeiss + "> <http://www.obofoundry.org/ro/ro.owl#located_in> ?o }");
		one("SELECT ?s WHERE { ?s <http://www.obofoundry.org/ro/ro.owl#located_in> <" + lab + "> ; " + RDFS_LABEL
				+ " \"Leica SP8\" ; " + SOURCE_FILE + " \"instruments2.xlsx\" }");
		// The row that fails to load leaves nothing with its label, and its error is written to a
		// file named after the source file under errors in the log folder.
		assertEquals(0, count("SELECT ?s WHERE { ?s " + RDFS_LABEL + " \"FACSCalibur\" }"));
		String errors = FileUtils.readFileToString(new File(logs, "errors/instruments.txt"), StandardCharsets.UTF_8);
		assertTrue(errors, errors.startsWith("Error when transforming/loading row 1"));
	}

	@Test
	public void etlOfOneFile() throws Exception {
		File file = templateCopy("single.csv");
		// -state publish gives the Published workflow state.
		run("-file", file.getPath(), "-logdir", new File(tmp.getRoot(), "logs2").getPath(), "-state", "publish");
		one("SELECT ?s WHERE { ?s " + RDFS_LABEL + " \"Bench scope\" ; a <" + OBO + "ERO_9000001> ; " + SOURCE_FILE
				+ " \"single.csv\" ; <http://eagle-i.org/ont/repo/1.0/hasWorkflowState> "
				+ "<http://eagle-i.org/ont/repo/1.0/WFS_Published> }");
	}

	@Test
	public void deEtlOfAFile() throws Exception {
		File file = templateCopy("gone.csv");
		// No -state is given here; de-ETL below is given only the file name, matching the
		// source-file value stored on each resource.
		run("-file", file.getPath(), "-logdir", new File(tmp.getRoot(), "logs3").getPath());
		String query = "SELECT ?s WHERE { ?s " + SOURCE_FILE + " \"gone.csv\" }";
		assertEquals(4, count(query)); // two instruments, their lab and manufacturer
		ETLCommand.main(new String[] { "-url", stub.getBaseUrl() + "/repository", "-user", "alice", "-password",
				"alice-pw", "-deetl", "gone.csv" });
		assertEquals(0, count(query));
	}

	/** An embedded-type row updates the embedded resource found under its main resource; without one it fails. */
	@Test
	public void embeddedRows() throws Exception {
		File file = tmp.newFile("fees.csv");
		// After the header come a blank row and then metadata rows: the template id is
		// service_fee_ont_v plus instrumentId's suffix (the fee map made in setUp), the root type
		// is the fee class, and data starts at row 4; the first data row names its main resource,
		// the second leaves it out.
		FileUtils.writeStringToFile(file, "SERVICE FEE NAME,FEE AMOUNT,MAIN RESOURCE NAME,MAIN RESOURCE TYPE,"
				+ "TEMPLATE_METADATA,TABLE_METADATA\n,,,,,\n,,,,dorrorix.etl.template.id=service_fee_ont_v"
				+ instrumentId.substring("instrument_ont_v".length()) + ",dorrorix.etl.table.roottype=" + OBO
				+ "ERO_9000010\n,,,,,dorrorix.etl.table.startrow=4\nHourly fee,20,Imaging service," + OBO
				+ "ERO_0000005,,\nDaily fee,30,,,,\n", StandardCharsets.UTF_8);
		File logs = new File(tmp.getRoot(), "logs4");
		run("-file", file.getPath(), "-logdir", logs.getPath());
		// The first row updates fee1, the fee labelled Hourly fee under the named service,
		// changing its amount from 10 to 20 instead of creating a new fee.
		assertEquals("[20]", values("http://127.0.0.1/i/fee1", OBO + "ERO_9000032").toString());
		// The service still links only fee1, so no second fee was attached.
		assertEquals("[http://127.0.0.1/i/fee1]", values("http://127.0.0.1/i/svc1", OBO + "ERO_9000030").toString());
		// The second row has no main resource and is logged as an error.
		assertTrue(FileUtils.readFileToString(new File(logs, "errors/fees.txt"), StandardCharsets.UTF_8)
				.contains("without values for both MAIN RESOURCE NAME and MAIN RESOURCE TYPE"));
	}

	@Test
	public void missingMapFile() throws Exception {
		File dir = tmp.newFolder("nomap");
		// Templates naming a map identifier that was never generated.
		EtlTemplates.main(new String[] { dir.getPath(), "no_such_map" });
		try {
			run("-file", new File(dir, "instruments.csv").getPath(), "-logdir", new File(tmp.getRoot(), "logs5").getPath());
			fail();
		} catch (ETLException e) {
			// The exception names the map file it could not find.
			assertTrue(e.getMessage(), e.getMessage().contains("no_such_map.rdf"));
		}
	}

	/** Rows of a CSV that leave out their trailing empty cells end the metadata columns. */
	@Test
	public void shortCsvRows() throws Exception {
		File file = tmp.newFile("short.csv");
		// The data row has two cells for four headers, and TABLE_METADATA and TEMPLATE_METADATA
		// sit in columns 3 and 4, yet the row is still read as one record and the template id is
		// "t".
		FileUtils.writeStringToFile(file, "INSTRUMENT NAME,INSTRUMENT TYPE,TABLE_METADATA,TEMPLATE_METADATA\n\n"
				+ ",,dorrorix.etl.table.roottype=" + OBO + "ERO_0000004,dorrorix.etl.template.id=t\n"
				+ ",,dorrorix.etl.table.startrow=4\nBench scope,microscope\n", StandardCharsets.UTF_8);
		CsvExtractor extractor = new CsvExtractor(file);
		assertEquals("t", extractor.getTemplateIdentifier());
		assertEquals(1, extractor.getData().size());
	}

	/** An Excel row with one value is read; numbers and dates keep their value. */
	@Test
	public void excelValues() throws Exception {
		File file = tmp.newFile("values.xlsx");
		// Two data rows from the template for id t; sheet row 6 is the second data row, since
		// getRowAt(1) returns the values set on it.
		EtlTemplates.writeXlsx(file, EtlTemplates.rows("t", new String[][] { { "Bench scope" }, { "LSRFortessa" } }));
		try (InputStream in = new FileInputStream(file); Workbook wb = WorkbookFactory.create(in)) {
			Row row = wb.getSheetAt(0).getRow(6);
			// In this template, columns 4, 3 and 2 are MODEL_NUMBER, WEBSITES and ADDITIONAL_NAME,
			// as the assertions below show.
			row.createCell(4).setCellValue(3.7);
			// Double.toString would give exponent notation for this value, but it must come back
			// as the plain whole number.
			row.createCell(3).setCellValue(12345678901.0);
			Cell date = row.createCell(2);
			CellStyle style = wb.createCellStyle();
			// The date format makes the numeric cell a date, which must read back as text in
			// yyyy-mm-dd form.
			style.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
			date.setCellStyle(style);
			date.setCellValue(new GregorianCalendar(2020, 0, 15));
			ExtractedData data = new ExcelExtractor(wb).getData();
			assertEquals(2, data.size());
			assertEquals("Bench scope", data.getRowAt(0).get("INSTRUMENT_NAME").getFirstValue());
			assertEquals("3.7", data.getRowAt(1).get("MODEL_NUMBER").getFirstValue());
			assertEquals("12345678901", data.getRowAt(1).get("WEBSITES").getFirstValue());
			assertEquals("2020-01-15", data.getRowAt(1).get("ADDITIONAL_NAME").getFirstValue());
		}
	}

	@Test
	public void headersAsTheMapNamesThem() {
		assertEquals("WEBSITES", ETLUtils.normalizeHeader("Website(s)"));
		// Parentheses are dropped, letters upper-cased and runs of spaces turned into one
		// underscore, with leading and trailing spaces removed.
		assertEquals("CELL_LINE_HUMAN", ETLUtils.normalizeHeader(" cell  line (human) "));
		assertEquals("TEMPLATE_METADATA", ETLUtils.normalizeHeader("TEMPLATE_METADATA"));
	}

	/**
	 * Fresh templates renamed so that the file name, and with it the source-file value of the
	 * loaded resources, differs from test to test.
	 */
	private static File templateCopy(String name) throws Exception {
		File dir = tmp.newFolder();
		EtlTemplates.main(new String[] { dir.getPath(), instrumentId });
		File file = new File(dir, name);
		assertTrue(new File(dir, "instruments.csv").renameTo(file));
		return file;
	}

	/**
	 * Connection and map options come first, then the test's own options.
	 */
	private static void run(String... args) throws Exception {
		List<String> all = new ArrayList<String>();
		Collections.addAll(all, "-url", stub.getBaseUrl() + "/repository", "-user", "alice", "-password", "alice-pw",
				"-mapdir", maps.getPath());
		Collections.addAll(all, args);
		ETLCommand.main(all.toArray(new String[all.size()]));
	}

	private static List<String> select(String query) throws Exception {
		// The query goes URL-encoded as a GET parameter to the server's sparql endpoint, and the
		// answer is read as SPARQL XML results.
		URL url = new URL(stub.getBaseUrl() + "/repository/sparql?query=" + URLEncoder.encode(query, "UTF-8"));
		List<String> values = new ArrayList<String>();
		try (InputStream in = url.openStream()) {
			ResultSet results = ResultSetFactory.fromXML(in);
			while (results.hasNext()) {
				QuerySolution solution = results.next();
				// Only the first result variable of each solution is kept.
				values.add(solution.get(results.getResultVars().get(0)).toString());
			}
		}
		// Sorted so that results with several values compare in a fixed order, as the synonym
		// assertion needs.
		Collections.sort(values);
		return values;
	}

	private static int count(String query) throws Exception {
		return select(query).size();
	}

	private static String one(String query) throws Exception {
		List<String> values = select(query);
		// The query text is the failure message.
		assertEquals(query, 1, values.size());
		return values.get(0);
	}

	private static List<String> values(String subject, String property) throws Exception {
		return select("SELECT ?o WHERE { <" + subject + "> <" + property + "> ?o }");
	}
}
