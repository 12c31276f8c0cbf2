/*
 * Writes the fixed input files the conversion-tool tests read, and reads their RDF output back.
 * write makes the folder's subfolders, writes the concept maps and the RDF/XML file as UTF-8 text,
 * then builds two workbooks cell by cell with row and saves each with save. Sheet rows are passed
 * zero-based, so row index 16 is sheet row 17 and index 335 is row 336, as listed above. read is
 * independent of write: it loads any output file into a fresh Jena model.
 */
package org.dorrorix.datatools;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes the conversion tools' inputs into a folder: cmap/ (two concept-map files, prefixed and full
 * URIs), cores3/cores3.xlsx (tabs Instructions; Lab: an example in sheet row 3, data from row 17;
 * Instrument: data from row 336), gap.xlsx (header row with a gap, from column B), jsu.rdf.
 * Usage: ConversionInputs FOLDER
 */
public class ConversionInputs {

    /**
     * Lab name shared by the Lab tab's data row and both Instrument rows, so tests can join the
     * two tabs on it.
     */
    public static final String LAB_ROW_1 = "Smith Lab";

    public static void main(String[] args) throws IOException {
        write(new File(args[0]));
        System.out.println("inputs written to " + new File(args[0]).getAbsolutePath());
    }

    /**
     * The folders are created first because text and save only open files and fail if the parent
     * folder is absent.
     */
    public static void write(File dir) throws IOException {
        new File(dir, "cmap").mkdirs();
        new File(dir, "cores3").mkdirs();
        // Each non-blank line is one triple written with prefixed names; the second line carries a
        // bracketed note between subject and predicate.
        text(new File(dir, "cmap/lab.txt"), "Template: lab map\n\n"
                + "ei-dt:lab_1 rdf:type ei:ERO_0000001\n"
                + "ei-dt:lab_1 [the lab's name] rdfs:label Smith_Lab\n"
                + "ei-dt:lab_1 ro:located_in ei-dt:building_7\n");
        // Same shape with full URIs, plus a typed literal on the second line.
        text(new File(dir, "cmap/full.txt"), "http://example.org/a http://www.w3.org/2000/01/rdf-schema#seeAlso http://example.org/b\n"
                + "http://example.org/a http://purl.org/dc/terms/date 2011^^xsd:date\n");
        text(new File(dir, "jsu.rdf"), "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">\n"
                + " <rdf:Description rdf:about=\"http://example.org/jsu/lab1\"><rdfs:label>JSU Lab</rdfs:label>\n"
                + "  <rdfs:seeAlso rdf:resource=\"http://example.org/jsu/lab2\"/></rdf:Description>\n</rdf:RDF>\n");

        // Only Lab rows 1, 3 and 17 get cells; the rows in between are never created and stay
        // absent from the sheet.
        Workbook wb = new XSSFWorkbook();
        Sheet s = wb.createSheet("Instructions");
        row(s, 0, 0, "Fill in one tab per resource type.");
        s = wb.createSheet("Lab");
        row(s, 0, 0, "RNAV Name", "University", "Lab Name (required)", "Lab Type", "PI Name", "Lab Suggestions");
        row(s, 2, 0, "Example", "Example University", "Example Lab", "Laboratory");
        row(s, 16, 0, "Ann Curator", "State University", LAB_ROW_1, "Laboratory", "Jane Smith", "More benches");
        s = wb.createSheet("Instrument");
        row(s, 0, 0, "Lab Name", "RNAV Name", "Instrument Label", "Instrument Type", "Instrument Year First Used");
        // 2004 is an Integer and 1999.0 a Double; row turns both into numeric cells, so the
        // workbook holds 2004.0 and 1999.0 alike.
        row(s, 335, 0, LAB_ROW_1, "Ann Curator", "Zeiss LSM 510", "Confocal microscope", 2004);
        row(s, 336, 0, LAB_ROW_1, "Ann Curator", "FACSCalibur", "Flow cytometer", 1999.0);
        save(wb, new File(dir, "cores3/cores3.xlsx"));

        wb = new XSSFWorkbook();
        s = wb.createSheet("Gap");
        // firstCol 1 starts at column B; the null skips column C, leaving the header gap, so "Size
        // (cm)" lands in D.
        row(s, 0, 1, "Name", null, "Size (cm)");
        // The value under the blank header goes to column C and has no header of its own.
        row(s, 1, 1, "bench", "no header", 120);
        save(wb, new File(dir, "gap.xlsx"));
    }

    /**
     * Numbers become numeric cells and other non-null values are cast to String; a null leaves its
     * cell uncreated, and any other type throws ClassCastException.
     */
    private static void row(Sheet sheet, int r, int firstCol, Object... values) {
        Row row = sheet.createRow(r);
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Number) {
                row.createCell(firstCol + i).setCellValue(((Number) values[i]).doubleValue());
            } else if (values[i] != null) {
                row.createCell(firstCol + i).setCellValue((String) values[i]);
            }
        }
    }

    /**
     * try-with-resources closes the stream even when the workbook write fails.
     */
    private static void save(Workbook wb, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
    }

    /**
     * Overwrites any existing file.
     */
    private static void text(File file, String content) throws IOException {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads an output file: N-Triples for .nt/.ntriple, else RDF/XML. */
    public static Model read(File file) throws IOException {
        Model m = ModelFactory.createDefaultModel();
        try (FileInputStream in = new FileInputStream(file)) {
            // The format is chosen by substring, so a name such as "out.nt" or "out.ntriple" is
            // parsed as N-Triples and every other name as RDF/XML; a null base URI leaves relative
            // URIs in the file unresolved against any base.
            m.read(in, null, file.getName().contains(".nt") ? "N-TRIPLE" : "RDF/XML");
        }
        return m;
    }
}
