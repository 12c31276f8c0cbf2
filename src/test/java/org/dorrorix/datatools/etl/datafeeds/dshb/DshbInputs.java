/*
 * Writes the DSHB feed inputs into a folder and draws the data sheet PDF. write builds dump.xlsx
 * and collections.xlsx through workbook, the pipe-separated map files and the gene table through
 * text, and DS-101.pdf last through pdf. The dump's link to DS-101 is the file URI of that PDF, so
 * the processors read the local file; the other two antibodies link to web pages.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes a small set of DSHB inputs into a folder: dump.xlsx (3 antibodies: DS-101 with a data
 * sheet PDF, DS-102 without, DS-103 whose antigen Pax-6 is in the gene table), collections.xlsx,
 * DS-101.pdf, the five map files and genes.txt (the NCBI stand-in's table, -Dstub.genes).
 * Usage: DshbInputs FOLDER
 */
public class DshbInputs {

    /**
     * The dump's thirteen columns in order; every row in write gives one value for each.
     */
    public static final String[] HEADERS = {"ANTIBODY NAME", "DATA SHEET LINK", "CONTRIBUTOR", "REFERENCES", "URL",
            "CELLS AVAILABLE?", "HOST SPECIES", "ISOTYPE", "ANTIGEN", "ANTIGEN SPECIES", "ADDITIONAL INFORMATION",
            "ALTERNATE CLONE NAME", "IMMUNOBLOTTING"};

    /**
     * One string per PDF text line, drawn top to bottom; a publication may run over two lines, as
     * the first one here does.
     */
    public static final String[] DATASHEET = {"Developmental Studies Hybridoma Bank", "DS-101", "ANTIGEN",
            "Actin from chicken gizzard. Applications: Immunoblotting, ELISA, immunofluorescence", "INVESTIGATOR",
            "Lin, J.J.-C.", "University of Iowa, Department of Biology", "Iowa City, IA 52242", "PUBLICATIONS",
            "1. Lin JJ (1981) Monoclonal antibodies against actin decorate the filaments",
            "of cultured cells. Proc Natl Acad Sci 78:2335-9. PMID: 1000001",
            "2. Smith A, Lin JJ. 1984. Actin in E. coli extracts? J Cell Biol 99:1-8.",
            "ACKNOWLEDGMENTS STATEMENT", "Acknowledge the bank in publications."};

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        write(dir);
        System.out.println("inputs written to " + dir.getAbsolutePath());
    }

    public static void write(File dir) throws IOException {
        // The URI is taken before the PDF exists; pdf writes it at the end of write.
        String pdf = new File(dir, "DS-101.pdf").getAbsoluteFile().toURI().toString();
        // DS-102's antigen and antigen species are both "Chicken" and its immunoblotting is "no";
        // DS-103's antigen Pax-6 matches the gene table only once its hyphen is removed.
        workbook(new File(dir, "dump.xlsx"), HEADERS,
                new String[] {"DS-101", pdf, "Lin, J.J.-C.", "Lin 1981", "http://dshb.example/p/DS-101", "Yes", "Mouse",
                        "IgM, kappa", "Actin", "Chicken", "Binds smooth muscle actin.", "JLA-1", "Yes"},
                new String[] {"DS-102", "http://dshb.example/DS-102.html", "Klymkowsky, M.", "Ref 1990",
                        "http://dshb.example/p/DS-102", "No", "Mouse", "IgG1", "Chicken", "chicken", "", "", "no"},
                new String[] {"DS-103", "http://dshb.example/DS-103.html", "Kawakami, A.", "", "http://dshb.example/p/DS-103",
                        "yes", "Mouse", "IgG2a", "Pax-6", "Zebrafish", "", "", "yes"});
        // Each header is a collection name, and the single row beneath names the antibody in that
        // collection.
        workbook(new File(dir, "collections.xlsx"),
                new String[] {"Muscular dystrophy", "NCI- Cancer Targets", "Cytoskel elements", "Transcription factors"},
                new String[] {"DS-101", "DS-103", "DS-101", "DS-103"});
        // The *Text maps start with a TEXT|NAME header line and the *Structured maps have none;
        // every line is one lowercase key and its value, split on '|'.
        text(dir, "InstitutionsMapText.txt", "TEXT|NAME\nuniversity of iowa|University of Iowa\nuiowa|University of Iowa\n");
        text(dir, "OrganismsMapText.txt", "TEXT|NAME\nchicken|Gallus gallus\nzebrafish|Danio rerio\n");
        text(dir, "OrganismsMapStructured.txt", "chicken|Gallus gallus\nzebrafish|Danio rerio\nmouse|Mus musculus\n");
        text(dir, "ImmunoblotMapStructured.txt", "yes|TRUE\nno|FALSE\n");
        // Maps the DS-101 name to its registry number; the other antibodies have no entry.
        text(dir, "dshbToAbr.txt", "DS-101|100001\n");
        // A '#' header line, then one gene per line as id|symbol|description|organism.
        text(dir, "genes.txt", "# id|symbol|description|organism\n396526|ACTB|actin beta|Gallus gallus\n"
                + "30526|pax6a|paired box 6a|Danio rerio\n");
        pdf(new File(dir, "DS-101.pdf"), DATASHEET);
    }

    /**
     * Writes one sheet named "dump" with the headers as row 0 and each given row below; every cell
     * is a string cell, including empty strings.
     */
    private static void workbook(File file, String[] headers, String[]... rows) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet("dump");
            // Row 0 is the headers, so the rows are copied in starting at index 1.
            String[][] all = new String[rows.length + 1][];
            all[0] = headers;
            System.arraycopy(rows, 0, all, 1, rows.length);
            for (int r = 0; r < all.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < all[r].length; c++) {
                    row.createCell(c).setCellValue(all[r][c]);
                }
            }
            wb.write(out);
        }
    }

    private static void text(File dir, String name, String content) throws IOException {
        Files.write(new File(dir, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    public static void pdf(File file, String... lines) throws IOException {
        PDDocument doc = new PDDocument();
        try {
            PDPage page = new PDPage();
            doc.addPage(page);
            // A single page and a single text block hold every line; this many lines must fit, or
            // text runs off the page.
            PDPageContentStream stream = new PDPageContentStream(doc, page);
            stream.beginText();
            stream.setFont(PDType1Font.HELVETICA, 10);
            // The first line starts 50 points right and 750 up from the page's lower-left corner.
            stream.moveTextPositionByAmount(50, 750);
            for (String line : lines) {
                stream.drawString(line);
                // Each following line sits 14 points lower; with 14 lines the last is at 750 - 13
                // × 14 = 568.
                stream.moveTextPositionByAmount(0, -14);
            }
            stream.endText();
            // The content stream is closed before save so its drawing is in the page when it is
            // written.
            stream.close();
            doc.save(file);
        } catch (Exception e) {
            // Any PDFBox failure is wrapped so callers see one IOException type.
            throw new IOException(e);
        } finally {
            // Closing in finally frees the document whether or not saving worked.
            doc.close();
        }
    }
}
