/*
 * Drives the annotation-form ETL end to end. exampleWorkbook and workbook build Excel forms with a
 * Lab and a Service tab, ETLEntryPoint.run turns them into RDF statements using the map folders
 * under src/main/resources/annotation-maps, and subjectWithLabel and objects look the results up
 * by label and predicate. startRepository must run first: it starts a StubServer and points the
 * datatools.config.file system property at a properties file holding its URL, credentials and
 * namespace. Other tests call ExcelFileParser, MapInterpreter and SemiColonExpresson directly on
 * small maps and rows.
 */
package org.dorrorix.datatools.etl.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dorrorix.datatools.etl.server.extractor.parsers.Data;
import org.dorrorix.datatools.etl.server.extractor.parsers.excelparsers.ExcelFileParser;
import org.dorrorix.datatools.etl.server.transformer.MapInterpreter;
import org.dorrorix.datatools.etl.server.transformer.MapInterpreterTracker;
import org.dorrorix.datatools.model.AnnotationFormModel;
import org.dorrorix.datatools.model.DataToolsEIOntModel;
import org.dorrorix.model.jena.JenaEIModelProvider;
import org.dorrorix.datatools.etl.server.transformer.SemiColonExpresson;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.EIURI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.util.FileManager;

import stubs.StubServer;

/** The annotation-form ETL through ETLEntryPoint against the stand-in repository. */
public class ETLEntryPointTest {

    /**
     * Prefix of the ERO term URIs used by the maps and by the assertions.
     */
    private static final String OBO = "http://purl.obolibrary.org/obo/";
    private static final String RDF_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
    private static final String LABEL = "http://www.w3.org/2000/01/rdf-schema#label";
    /**
     * Relative to the working directory, so the tests must run from the project root.
     */
    private static final File MAPS = new File("src/main/resources/annotation-maps");
    /**
     * Shared by every test; dir also receives every generated workbook.
     */
    private static StubServer stub;
    private static File dir;

    @BeforeClass
    public static void startRepository() throws Exception {
        // Port 0 is passed so that a free port is chosen; the URL is always read back from
        // getBaseUrl rather than fixed.
        stub = new StubServer(0, "stubs/data/repository.ttl").start();
        // createTempFile reserves a unique name; deleting that file and making a directory under
        // the same name turns it into a scratch folder.
        dir = File.createTempFile("etl-server", "");
        dir.delete();
        dir.mkdirs();
        File prop = new File(dir, "datatools.prop");
        try (FileWriter w = new FileWriter(prop)) {
            w.write("datatools.network.url=" + stub.getBaseUrl() + "/repository\n"
                    + "datatools.repository.user=alice\ndatatools.repository.password=alice-pw\n"
                    + "datatools.repository.namespace=http://127.0.0.1/i/\n");
        }
        // Set before any test asks ETLEntryPoint for its instance, so the entry point can find the
        // repository settings written above.
        System.setProperty("datatools.config.file", prop.getPath());
    }

    @AfterClass
    public static void stopRepository() {
        stub.stop();
    }

    /** Writes the README's example workbook: ETLEntryPointTest FILE.xlsx */
    public static void main(String[] args) throws Exception {
        // startRepository does not run here, so dir is set by hand; using the target's own folder
        // keeps the final rename within one directory.
        dir = new File(args[0]).getAbsoluteFile().getParentFile();
        // renameTo reports failure by returning false instead of throwing, so its result chooses
        // the message.
        System.out.println(exampleWorkbook().renameTo(new File(args[0])) ? "wrote " + args[0] : "could not write " + args[0]);
    }

    /** SERVICE FORM VERSION 1.0: one lab, two services (one with two fees in one cell, one with none) */
    static File exampleWorkbook() throws Exception {
        // The form name SERVICE with version 1.0 yields the form version service_1.0, which names
        // the map folder used to read it.
        return workbook("SERVICE", "1.0", new String[][] { { "Imaging Lab", "core facility", "http://imaging.example" } },
                new String[][] { { "Confocal imaging", "Live cells", "Ann Lee", "ann@example.org", "academic rate; commercial rate" },
                        { "Training", "", "Bo Chen", "", "" } });
    }

    /** A workbook with tabs LAB and SERVICE; each tab's header row starts with the FORM VERSION column. */
    static File workbook(String name, String version, String[][] lab, String[][] service) throws Exception {
        // XSSFWorkbook writes the .xlsx format that the file name promises.
        Workbook wb = new XSSFWorkbook();
        // Only the Lab tab gets the version; the Service tab passes an empty one, so its first
        // column stays blank.
        sheet(wb, "Lab", new String[] { name + " FORM VERSION", "LAB NAME", "LAB TYPE", "WEBSITE" }, version, lab);
        sheet(wb, "Service", new String[] { name + " FORM VERSION", "SERVICE NAME", "DESCRIPTION", "CONTACT NAME",
                "CONTACT EMAIL", "FEES" }, "", service);
        // nanoTime keeps names distinct, since several tests write workbooks into the same dir.
        File file = new File(dir, "form" + System.nanoTime() + ".xlsx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        return file;
    }

    private static void sheet(Workbook wb, String tab, String[] headers, String version, String[][] rows) {
        Sheet sheet = wb.createSheet(tab);
        // Row 0 is the header; each data row is as wide as the header, column 0 holds the version
        // on the first data row only, and the given values fill from column 1. For example, a
        // three-value lab row becomes "1.0" followed by its three values.
        String[][] all = new String[rows.length + 1][];
        all[0] = headers;
        for (int r = 0; r < rows.length; r++) {
            // Cells past the given values stay null; a row with more than headers.length - 1
            // values makes arraycopy throw.
            all[r + 1] = new String[headers.length];
            all[r + 1][0] = r == 0 ? version : "";
            System.arraycopy(rows[r], 0, all[r + 1], 1, rows[r].length);
        }
        for (int r = 0; r < all.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < all[r].length; c++) {
                // Every cell, the version included, is written as text.
                row.createCell(c).setCellValue(all[r][c]);
            }
        }
    }

    /**
     * Collects, in the order the statements come, the objects of every statement with this subject
     * and predicate; the fee assertions depend on that order.
     */
    private static List<String> objects(List<Statement> statements, String subject, String predicate) {
        List<String> objects = new ArrayList<String>();
        for (Statement s : statements) {
            if (s.getSubject().toString().equals(subject) && s.getPredicate().getURI().equals(predicate)) {
                objects.add(s.getObject().toString());
            }
        }
        return objects;
    }

    /**
     * Returns the URI of the first resource whose label is exactly this text, and fails the test
     * when there is none.
     */
    private static String subjectWithLabel(List<Statement> statements, String label) {
        for (Statement s : statements) {
            if (s.getPredicate().getURI().equals(LABEL) && s.getObject().toString().equals(label)) {
                return s.getSubject().getURI();
            }
        }
        throw new AssertionError("no resource labelled " + label);
    }

    @Test
    public void runLoadsEveryRowThroughTheFormsMaps() throws Exception {
        File xlsx = exampleWorkbook();
        ETLEntryPoint etl = ETLEntryPoint.getInstance();
        // run returns the statements made from the workbook, using the map folders under MAPS.
        List<Statement> st = etl.run(xlsx, MAPS);

        String lab = subjectWithLabel(st, "Imaging Lab");
        // The lab type cell "core facility" resolves to the CoreLaboratory class.
        assertEquals("[http://vivoweb.org/ontology/core#CoreLaboratory]", objects(st, lab, RDF_TYPE).toString());
        String confocal = subjectWithLabel(st, "Confocal imaging");
        // The fee cell "academic rate; commercial rate" yields two fee resources, in the order
        // they appear in the cell.
        List<String> fees = objects(st, confocal, OBO + "ERO_9000030");
        assertEquals(2, fees.size());
        assertEquals("[academic rate]", objects(st, fees.get(0), LABEL).toString());
        assertEquals("[commercial rate]", objects(st, fees.get(1), LABEL).toString());
        String ann = objects(st, confocal, OBO + "ERO_0000021").get(0);
        assertEquals("[Ann Lee]", objects(st, ann, LABEL).toString());
        // the second row: a contact without email, no fee (empty cell), no description; its own contact
        String training = subjectWithLabel(st, "Training");
        // An empty fee cell creates no fee link at all.
        assertEquals(0, objects(st, training, OBO + "ERO_9000030").size());
        String bo = objects(st, training, OBO + "ERO_0000021").get(0);
        assertEquals("[Bo Chen]", objects(st, bo, LABEL).toString());
        // The empty email cell leaves the contact without any ERO_0000041 statement.
        assertEquals(0, objects(st, bo, OBO + "ERO_0000041").size());

        // Seven resources: the lab, two services, two fees and two contacts.
        assertEquals(7, etl.getLastCreated().size());
        RepoService repo = etl.getRepoService();
        // Each checked resource must also be found in the repository through the entry point's own
        // session.
        for (String uri : new String[] { lab, confocal, fees.get(1), ann, training }) {
            EIInstance stored = repo.getProvider().getInstance(repo.getSession(), EIURI.create(uri));
            assertNotNull(uri, stored);
        }
        assertEquals("Core Laboratory", repo.getProvider().getInstance(repo.getSession(), EIURI.create(lab))
                .getInstanceType().getLabel());
    }

    @Test
    public void formVersionNamesTheMapDirectory() throws Exception {
        // Form name Service with version 1.0 gives service_1.0: the name is lower-cased and joined
        // to the version by an underscore.
        File xlsx = workbook("Service", "1.0", new String[][] { { "L", "Laboratory", "" } }, new String[0][]);
        ExcelFileParser parser = new ExcelFileParser(xlsx, MAPS.getPath());
        assertEquals("service_1.0", parser.getFormVersion(parser.getLabSheet()));
        assertEquals(new File(MAPS, "service_1.0"), parser.getMapDirectory());

        // A form name holding ../ would place the map folder outside MAPS; getMapDirectory must
        // throw ParseException.
        File escape = workbook("../other", "1.0", new String[][] { { "L", "Laboratory", "" } }, new String[0][]);
        try {
            new ExcelFileParser(escape, MAPS.getPath()).getMapDirectory();
            fail("a form version naming a folder outside the maps folder is refused");
        } catch (ParseException expected) {
        }
    }

    /** The example workbook with its Service tab changed, read with the maps of mapDirectory. */
    private static Map<String, Data> parse(File mapDirectory, Consumer<Sheet> change) throws Exception {
        // Reads the example workbook, lets change edit its Service sheet, writes it back over the
        // same file, then parses it with the given map folder.
        File xlsx = exampleWorkbook();
        Workbook wb;
        // The whole workbook is loaded into memory, so the input stream is closed before the same
        // file is overwritten.
        try (FileInputStream in = new FileInputStream(xlsx)) {
            wb = WorkbookFactory.create(in);
        }
        change.accept(wb.getSheet("Service"));
        try (FileOutputStream out = new FileOutputStream(xlsx)) {
            wb.write(out);
        }
        // Results are keyed by tab name in upper case, such as SERVICE.
        return new ExcelFileParser(xlsx, MAPS.getPath()).parse(mapDirectory);
    }

    /**
     * Each non-null cell value is a pair of column name and value; this turns one row into a map
     * from column name to value.
     */
    private static Map<String, String> row(Data data, int row) {
        Map<String, String> values = new HashMap<String, String>();
        for (int column = 0; column < data.getColumnCount(); column++) {
            String[] cell = (String[]) data.getValueAt(row, column);
            if (cell != null) {
                values.put(cell[0], cell[1]);
            }
        }
        return values;
    }

    @Test
    public void rowsAfterAnEmptyRowAreRead() throws Exception {
        // shiftRows(2, 2, 2) moves the second service from row 2 to row 4, leaving rows 2 and 3
        // empty, yet both services must still be read.
        Data service = parse(new File(MAPS, "service_1.0"), s -> s.shiftRows(2, 2, 2)).get("SERVICE");
        assertEquals(2, service.getRowCount());
        assertEquals("Training", row(service, 1).get("SERVICE_NAME"));
    }

    @Test
    public void booleanAndFormulaCellsAreReadAsText() throws Exception {
        Data service = parse(new File(MAPS, "service_1.0"), s -> {
            // Row 1, column 2 is the first service's DESCRIPTION; a boolean must read as the text
            // "true".
            s.getRow(1).getCell(2).setCellValue(true);
            Cell fees = s.getRow(1).getCell(5);
            // Evaluating stores the cached result 3.5, and the parser must give that result
            // instead of the formula text.
            fees.setCellFormula("1+2.5");
            s.getWorkbook().getCreationHelper().createFormulaEvaluator().evaluateFormulaCell(fees);
        }).get("SERVICE");
        assertEquals("true", row(service, 0).get("DESCRIPTION"));
        assertEquals("3.5", row(service, 0).get("FEES"));
    }

    /** Global columns: the lab's first cells (Excel names) go into every other tab's rows under the CSV names. */
    @Test
    public void globalColumnsCarryTheLabValuesToTheOtherTabs() throws Exception {
        // A fresh map folder holding only template.properties.
        File maps = new File(dir, "global" + System.nanoTime());
        maps.mkdirs();
        try (FileWriter w = new FileWriter(new File(maps, "template.properties"))) {
            // Columns are paired by position across the # separators: the lab's FORM value 1.0
            // becomes VERSION and its LAB_NAME value becomes LAB in every SERVICE row.
            w.write("order = LAB, SERVICE\nLAB.startrow = 2\nSERVICE.startrow = 2\n"
                    + "globalcolumnsorderinexcel = FORM#LAB_NAME\nglobalcolumnsorderintoCSV = VERSION#LAB\n");
        }
        // The sheet is left unchanged; the first SERVICE row keeps its own columns and gains the
        // two global ones.
        Map<String, String> first = row(parse(maps, s -> { }).get("SERVICE"), 0);
        assertEquals("1.0", first.get("VERSION"));
        assertEquals("Imaging Lab", first.get("LAB"));
        assertEquals("Confocal imaging", first.get("SERVICE_NAME"));
    }

    /** Each embedded expression of a map makes its own resources. */
    @Test
    public void eachEmbeddedExpressionMakesItsOwnResources() throws Exception {
        // An inline Turtle map whose main resource links two embedded resources, one per
        // expression, each labelled from a different row column.
        Model map = ModelFactory.createDefaultModel().read(new StringReader("@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
                + "<Ex:e+$NEW_INSTANCE> rdfs:label \"Ex:$SERVICE_NAME\" ; <" + OBO + "ERO_9000030> <Ex:emb+$FEE> ;\n"
                + "  <" + OBO + "ERO_0000021> <Ex:emb+$CONTACT> .\n"
                + "<Ex:emb+$FEE> rdfs:label \"Ex:$FEES\" ; a <" + OBO + "ERO_9000010> .\n"
                + "<Ex:emb+$CONTACT> rdfs:label \"Ex:$CONTACT_NAME\" ; a <http://xmlns.com/foaf/0.1/Person> .\n"), null, "TTL");
        Map<String, String> row = new HashMap<String, String>();
        row.put("SERVICE_NAME", "S");
        row.put("FEES", "academic rate");
        row.put("CONTACT_NAME", "Ann Lee");
        // The tracker is shared through getInstance and remembers a resource URI per expression
        // string; clearing it keeps resources made by earlier tests from being reused here.
        MapInterpreterTracker.getInstance().getMapOfExpressionStringToResourceURI().clear();
        AnnotationFormModel ontology = new AnnotationFormModel(new JenaEIModelProvider(DataToolsEIOntModel.INSTANCE));
        MapInterpreter interpreter = new MapInterpreter(map, row, ontology, ETLEntryPoint.getInstance().getRepoService());
        List<Statement> st = Arrays.asList(interpreter.interpret());
        String service = interpreter.getMainSubject().getURI();
        // The fee and the contact are distinct resources, each labelled from its own column.
        assertEquals("[academic rate]", objects(st, objects(st, service, OBO + "ERO_9000030").get(0), LABEL).toString());
        assertEquals("[Ann Lee]", objects(st, objects(st, service, OBO + "ERO_0000021").get(0), LABEL).toString());
    }

    @Test
    public void valuesSeparatedBySemicolonGiveOneModelEach() {
        Model sub = ModelFactory.createDefaultModel();
        // A one-resource submodel with a label and a type.
        sub.add(sub.createResource("Ex:emb+$FEE"), sub.createProperty(LABEL), "Ex:$FEES");
        sub.add(sub.createResource("Ex:emb+$FEE"), sub.createProperty(RDF_TYPE), sub.createResource(OBO + "ERO_9000010"));
        Map<String, String> row = new HashMap<String, String>();
        // Empty and blank parts between semicolons are skipped, so "a; ;b;" gives two values, a
        // and b.
        row.put("FEES", "a; ;b;");
        Model[] models = new SemiColonExpresson(sub, row).interpret();
        assertEquals(2, models.length);
        assertEquals("b", models[1].listObjectsOfProperty(models[1].createProperty(LABEL)).next().toString());
        // Each model copies both statements, its label filled from its own value.
        assertEquals(2, models[1].size());
        // An empty cell still gives one model, but that model holds only one of the two
        // statements.
        row.put("FEES", "");
        models = new SemiColonExpresson(sub, row).interpret();
        assertEquals(1, models.length);
        assertEquals(1, models[0].size());
    }

    /** Synonyms map to ontology labels; a label the ontology lacks gives the root class and is kept as not found. */
    @Test
    public void ontologyTermsAreFoundByLabelUnderTheRootClass() throws Exception {
        // The real LAB map of the service_1.0 form from the resources folder.
        Model map = FileManager.get().loadModel(new File(MAPS, "service_1.0/LAB.ttl").getPath());
        Map<String, String> row = new HashMap<String, String>();
        row.put("LAB_NAME", "X");
        row.put("LAB_TYPE", "research facility");
        // The synonym "research facility" resolves to the Laboratory class.
        assertEquals("[type http://vivoweb.org/ontology/core#Laboratory]", typeStatements(map, row));
        row.put("LAB_TYPE", "Mystery  facility");
        // An unknown label is kept with its double space in a temp_term_not_found statement, and
        // the resource is typed with the root class.
        assertEquals("[temp_term_not_found Mystery  facility, type " + OBO + "ERO_0000001]", typeStatements(map, row));
    }

    /**
     * A sorted set of predicate local name plus object for every statement except labels, so
     * comparisons ignore order and duplicates.
     */
    private static String typeStatements(Model map, Map<String, String> row) throws Exception {
        // Cleared on each call so lookups from an earlier map do not carry into this one.
        MapInterpreterTracker.getInstance().getMapOfExpressionStringToResourceURI().clear();
        AnnotationFormModel ontology = new AnnotationFormModel(new JenaEIModelProvider(DataToolsEIOntModel.INSTANCE));
        TreeSet<String> found = new TreeSet<String>();
        for (Statement s : new MapInterpreter(map, row, ontology, ETLEntryPoint.getInstance().getRepoService()).interpret()) {
            if (!s.getPredicate().getURI().equals(LABEL)) {
                found.add(s.getPredicate().getLocalName() + " " + s.getObject());
            }
        }
        return found.toString();
    }
}
