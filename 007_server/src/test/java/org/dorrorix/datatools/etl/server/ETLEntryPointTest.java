package org.dorrorix.datatools.etl.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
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

    private static final String OBO = "http://purl.obolibrary.org/obo/";
    private static final String RDF_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
    private static final String LABEL = "http://www.w3.org/2000/01/rdf-schema#label";
    private static final File MAPS = new File("007_server/src/main/resources/annotation-maps");
    private static StubServer stub;
    private static File dir;

    @BeforeClass
    public static void startRepository() throws Exception {
        stub = new StubServer(0, "stubs/data/repository.ttl").start();
        dir = File.createTempFile("etl-server", "");
        dir.delete();
        dir.mkdirs();
        File prop = new File(dir, "datatools.prop");
        try (FileWriter w = new FileWriter(prop)) {
            w.write("datatools.network.url=" + stub.getBaseUrl() + "/repository\n"
                    + "datatools.repository.user=alice\ndatatools.repository.password=alice-pw\n"
                    + "datatools.repository.namespace=http://127.0.0.1/i/\n");
        }
        System.setProperty("datatools.config.file", prop.getPath());
    }

    @AfterClass
    public static void stopRepository() {
        stub.stop();
    }

    /** Writes the README's example workbook: ETLEntryPointTest FILE.xlsx */
    public static void main(String[] args) throws Exception {
        dir = new File(args[0]).getAbsoluteFile().getParentFile();
        System.out.println(exampleWorkbook().renameTo(new File(args[0])) ? "wrote " + args[0] : "could not write " + args[0]);
    }

    /** SERVICE FORM VERSION 1.0: one lab, two services (one with two fees in one cell, one with none) */
    static File exampleWorkbook() throws Exception {
        return workbook("SERVICE", "1.0", new String[][] { { "Imaging Lab", "core facility", "http://imaging.example" } },
                new String[][] { { "Confocal imaging", "Live cells", "Ann Lee", "ann@example.org", "academic rate; commercial rate" },
                        { "Training", "", "Bo Chen", "", "" } });
    }

    /** A workbook with tabs LAB and SERVICE; each tab's header row starts with the FORM VERSION column. */
    static File workbook(String name, String version, String[][] lab, String[][] service) throws Exception {
        Workbook wb = new XSSFWorkbook();
        sheet(wb, "Lab", new String[] { name + " FORM VERSION", "LAB NAME", "LAB TYPE", "WEBSITE" }, version, lab);
        sheet(wb, "Service", new String[] { name + " FORM VERSION", "SERVICE NAME", "DESCRIPTION", "CONTACT NAME",
                "CONTACT EMAIL", "FEES" }, "", service);
        File file = new File(dir, "form" + System.nanoTime() + ".xlsx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        return file;
    }

    private static void sheet(Workbook wb, String tab, String[] headers, String version, String[][] rows) {
        Sheet sheet = wb.createSheet(tab);
        String[][] all = new String[rows.length + 1][];
        all[0] = headers;
        for (int r = 0; r < rows.length; r++) {
            all[r + 1] = new String[headers.length];
            all[r + 1][0] = r == 0 ? version : "";
            System.arraycopy(rows[r], 0, all[r + 1], 1, rows[r].length);
        }
        for (int r = 0; r < all.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < all[r].length; c++) {
                row.createCell(c).setCellValue(all[r][c]);
            }
        }
    }

    private static List<String> objects(List<Statement> statements, String subject, String predicate) {
        List<String> objects = new ArrayList<String>();
        for (Statement s : statements) {
            if (s.getSubject().toString().equals(subject) && s.getPredicate().getURI().equals(predicate)) {
                objects.add(s.getObject().toString());
            }
        }
        return objects;
    }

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
        List<Statement> st = etl.run(xlsx, MAPS);

        String lab = subjectWithLabel(st, "Imaging Lab");
        assertEquals("[http://vivoweb.org/ontology/core#CoreLaboratory]", objects(st, lab, RDF_TYPE).toString());
        String confocal = subjectWithLabel(st, "Confocal imaging");
        List<String> fees = objects(st, confocal, OBO + "ERO_9000030");
        assertEquals(2, fees.size());
        assertEquals("[academic rate]", objects(st, fees.get(0), LABEL).toString());
        assertEquals("[commercial rate]", objects(st, fees.get(1), LABEL).toString());
        String ann = objects(st, confocal, OBO + "ERO_0000021").get(0);
        assertEquals("[Ann Lee]", objects(st, ann, LABEL).toString());
        // the second row: a contact without email, no fee (empty cell), no description; its own contact
        String training = subjectWithLabel(st, "Training");
        assertEquals(0, objects(st, training, OBO + "ERO_9000030").size());
        String bo = objects(st, training, OBO + "ERO_0000021").get(0);
        assertEquals("[Bo Chen]", objects(st, bo, LABEL).toString());
        assertEquals(0, objects(st, bo, OBO + "ERO_0000041").size());

        assertEquals(7, etl.getLastCreated().size());
        RepoService repo = etl.getRepoService();
        for (String uri : new String[] { lab, confocal, fees.get(1), ann, training }) {
            EIInstance stored = repo.getProvider().getInstance(repo.getSession(), EIURI.create(uri));
            assertNotNull(uri, stored);
        }
        assertEquals("Core Laboratory", repo.getProvider().getInstance(repo.getSession(), EIURI.create(lab))
                .getInstanceType().getLabel());
    }

    @Test
    public void formVersionNamesTheMapDirectory() throws Exception {
        File xlsx = workbook("Service", "1.0", new String[][] { { "L", "Laboratory", "" } }, new String[0][]);
        ExcelFileParser parser = new ExcelFileParser(xlsx, MAPS.getPath());
        assertEquals("service_1.0", parser.getFormVersion(parser.getLabSheet()));
        assertEquals(new File(MAPS, "service_1.0"), parser.getMapDirectory());

        File escape = workbook("../other", "1.0", new String[][] { { "L", "Laboratory", "" } }, new String[0][]);
        try {
            new ExcelFileParser(escape, MAPS.getPath()).getMapDirectory();
            fail("a form version naming a folder outside the maps folder is refused");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void valuesSeparatedBySemicolonGiveOneModelEach() {
        Model sub = ModelFactory.createDefaultModel();
        sub.add(sub.createResource("Ex:emb+$FEE"), sub.createProperty(LABEL), "Ex:$FEES");
        sub.add(sub.createResource("Ex:emb+$FEE"), sub.createProperty(RDF_TYPE), sub.createResource(OBO + "ERO_9000010"));
        Map<String, String> row = new HashMap<String, String>();
        row.put("FEES", "a; ;b;");
        Model[] models = new SemiColonExpresson(sub, row).interpret();
        assertEquals(2, models.length);
        assertEquals("b", models[1].listObjectsOfProperty(models[1].createProperty(LABEL)).next().toString());
        assertEquals(2, models[1].size());
        row.put("FEES", "");
        models = new SemiColonExpresson(sub, row).interpret();
        assertEquals(1, models.length);
        assertEquals(1, models[0].size());
    }

    /** Synonyms map to ontology labels; a label the ontology lacks gives the root class and is kept as not found. */
    @Test
    public void ontologyTermsAreFoundByLabelUnderTheRootClass() throws Exception {
        Model map = FileManager.get().loadModel(new File(MAPS, "service_1.0/LAB.ttl").getPath());
        Map<String, String> row = new HashMap<String, String>();
        row.put("LAB_NAME", "X");
        row.put("LAB_TYPE", "research facility");
        assertEquals("[type http://vivoweb.org/ontology/core#Laboratory]", typeStatements(map, row));
        row.put("LAB_TYPE", "Mystery  facility");
        assertEquals("[temp_term_not_found Mystery  facility, type " + OBO + "ERO_0000001]", typeStatements(map, row));
    }

    private static String typeStatements(Model map, Map<String, String> row) throws Exception {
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
