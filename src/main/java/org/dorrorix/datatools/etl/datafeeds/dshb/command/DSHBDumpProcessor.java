/*
 * Turns each dump row into antibody output plus shared publication, person and organization
 * records, using the PDF datasheet the row links to. process walks dshbRows in order. A row whose
 * PDF can be read has its publication, investigator and antigen sections parsed, deduplicated into
 * the running lists and passed with the row to MainMapper. A row without a readable PDF is mapped
 * from the dump alone and also queued for manual curation. The dedup sets and org map last for the
 * whole run, so a publication or person seen in an earlier row is not written again; after the
 * loop the org rows are built and six pipe-delimited files are written, each writer closed after
 * its file.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.command;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.datatools.etl.datafeeds.dshb.FileUtils;
import org.dorrorix.datatools.etl.datafeeds.dshb.PDFInvalidResourceException;
import org.dorrorix.datatools.etl.datafeeds.dshb.structured.MainMapper;
import org.dorrorix.datatools.etl.datafeeds.dshb.structured.OutputHeader;
import org.dorrorix.datatools.etl.datafeeds.dshb.text.Antigen;
import org.dorrorix.datatools.etl.datafeeds.dshb.text.ArticleRef;
import org.dorrorix.datatools.etl.datafeeds.dshb.text.ArticleRefCollection;
import org.dorrorix.datatools.etl.datafeeds.dshb.text.Investigator;
import org.dorrorix.datatools.etl.datafeeds.dshb.text.InvestigatorCollection;
import org.dorrorix.datatools.etl.datafeeds.dshb.text.MainRecord;
import org.dorrorix.datatools.etl.datafeeds.dshb.text.SerializableText;

public class DSHBDumpProcessor extends DSHBAbstractCommand {

  private static final Log logger = LogFactory.getLog(DSHBDumpProcessor.class);
  /**
   * Keys are trimmed, lower-cased titles, so titles that differ only in case or outer spaces count
   * as one publication.
   */
  private final Set<String> processedPubTitles = new HashSet<String>();
  private final Set<String> processedInvestigatorNames = new HashSet<String>();
  /**
   * Maps each affiliation name, as given, to the ';'-joined normalized names of its members;
   * finishOrgProcessing turns it into org rows.
   */
  private final Map<String, String> processedOrgNames = new HashMap<String, String>();
  private List<Map<OutputHeader, String>> processedAntibodies =
      new ArrayList<Map<OutputHeader, String>>();
  private List<Map<OutputHeader, String>> processedPubs = new ArrayList<Map<OutputHeader, String>>();
  private List<Map<OutputHeader, String>> processedInvestigators =
      new ArrayList<Map<OutputHeader, String>>();
  private List<Map<OutputHeader, String>> processedOrgs = new ArrayList<Map<OutputHeader, String>>();

  /**
   * Rows whose PDF could not be read, filled by processUnavailablePdf.
   */
  private List<Map<OutputHeader, String>> forManualCuration =
      new ArrayList<Map<OutputHeader, String>>();

  @Override
  void process() throws IOException {
    int unavailable = 0;
    for (Map<String, String> row : dshbRows) {
      int currentIndex = dshbRows.indexOf(row);
      logger.info("================ Processing index:  " + currentIndex);

      // The index also names the downloaded file: index 4 is saved as 4.pdf in the output
      // directory.
      String rawPdf = downloadPdfAndGetContents(row, currentIndex, outDirName);
      if (rawPdf != null) {
        ArticleRefCollection references =
            new ArticleRefCollection(MainRecord.getSection(MainRecord.Section.Publications, rawPdf));
        InvestigatorCollection investigators =
            new InvestigatorCollection(mapGroup,
                MainRecord.getSection(MainRecord.Section.Investigator, rawPdf));
        // References and investigators are deduplicated into the shared lists before mapping; the
        // mapper still receives this row's full collections as maps.
        processReferences(references);
        processInvestigatorsAndOrganizations(investigators);
        Antigen antigen = new Antigen(MainRecord.getSection(MainRecord.Section.Antigen, rawPdf));
        MainMapper mapper =
            new MainMapper(row, SerializableTextToMap(investigators),
                SerializableTextToMap(references), antigen.getTechnique(), mapGroup);
        processedAntibodies.add(mapper.getTransformedRow());
      } else {
        unavailable++;
        // With no PDF, the mapper gets null investigators and references and an empty technique,
        // so its row holds only what the dump provides.
        MainMapper mapper = new MainMapper(row, null, null, "", mapGroup);
        Map<OutputHeader, String> transformedRow = mapper.getTransformedRow();
        processedAntibodies.add(transformedRow);
        processUnavailablePdf(row, transformedRow);
      }
    }
    // The org rows must be built from processedOrgNames before the orgs file is written.
    finishOrgProcessing();
    writeOutputToFile(processedAntibodies, OutputHeader.antibodyHeaders(), antibodyOut);
    // The hybridoma file reuses the antibody rows but selects a different set of columns.
    writeOutputToFile(processedAntibodies, OutputHeader.hybridomaHeaders(), hybridomaOut);
    writeOutputToFile(processedPubs, OutputHeader.pubHeaders(), pubsOut);
    writeOutputToFile(processedInvestigators, OutputHeader.personHeaders(), peopleOut);
    writeOutputToFile(processedOrgs, OutputHeader.orgHeaders(), orgOut);
    writeOutputToFile(forManualCuration, OutputHeader.manualCurationHeaders(), forManualOut);
    logger.info("Number of unavailable PDFs: " + unavailable);
  }

  /**
   * Combines the mapped name and catalog number with raw dump columns (contributor, references,
   * data sheet link) so the source can be found by hand; a key absent from the dump row gives null
   * here.
   */
  private void processUnavailablePdf(Map<String, String> rowFromDump,
      Map<OutputHeader, String> transformedRow) {
    Map<OutputHeader, String> rowForManual = new HashMap<OutputHeader, String>();
    rowForManual.put(OutputHeader.abName, transformedRow.get(OutputHeader.abName));
    rowForManual.put(OutputHeader.abCatalogNo, transformedRow.get(OutputHeader.abCatalogNo));
    rowForManual.put(OutputHeader.abDevReference, rowFromDump.get("CONTRIBUTOR"));
    rowForManual.put(OutputHeader.abPubReference, rowFromDump.get("REFERENCES"));
    rowForManual.put(OutputHeader.abWebsite, rowFromDump.get("DATA SHEET LINK"));
    forManualCuration.add(rowForManual);
  }

  /**
   * Only an investigator's first appearance is recorded, so affiliations listed with a later
   * duplicate are never added. Each affiliation keeps a ';'-joined member list: if "lab x" holds
   * "ann;bo" and "cy" arrives, it becomes "ann;bo;cy", and a name already in the list is not added
   * twice.
   */
  private void processInvestigatorsAndOrganizations(InvestigatorCollection investigators) {
    for (Investigator investigator : investigators.getInvestigators()) {
      String name = investigator.getName().trim().toLowerCase();
      if (processedInvestigatorNames.contains(name))
        continue;
      processedInvestigators.add(SerializableTextToMap(investigator));
      processedInvestigatorNames.add(name);
      for (String affiliation : investigator.getAffiliations()) {
        if (processedOrgNames.containsKey(affiliation)) {
          String members = processedOrgNames.get(affiliation);
          if (Arrays.asList(members.split(";")).contains(name))
            continue;
          processedOrgNames.put(affiliation, members + ";" + name);
        } else {
          processedOrgNames.put(affiliation, name);
        }
      }
    }
  }

  /**
   * Builds one row per affiliation with the fixed type "Organization"; HashMap iteration gives no
   * set order for these rows.
   */
  private void finishOrgProcessing() {
    for (Map.Entry<String, String> entry: processedOrgNames.entrySet()) {
      Map<OutputHeader, String> row = new HashMap<OutputHeader, String>();
      row.put(OutputHeader.orgName, entry.getKey());
      row.put(OutputHeader.orgType, "Organization");
      row.put(OutputHeader.orgMember, entry.getValue());
      processedOrgs.add(row);
    }
  }

  private void processReferences(ArticleRefCollection references) {
    for (ArticleRef ref : references.getRefs()) {
      String title = ref.getTitle().trim().toLowerCase();
      if (processedPubTitles.contains(title))
        continue;
      processedPubs.add(SerializableTextToMap(ref));
      processedPubTitles.add(title);
    }
  }

  /**
   * Returns null, which process treats as an unavailable PDF, when the link does not end in "pdf"
   * or when FileUtils reports an invalid resource; other IOExceptions propagate. The logged row
   * number is currentIndex + 2 because index 0 is the sheet's second row and spreadsheet rows
   * count from 1, so index 0 is reported as row 2.
   */
  private String downloadPdfAndGetContents(Map<String, String> row, int currentIndex,
      String outDirName) throws IOException {
    String pdfUrl = row.get("DATA SHEET LINK");
    if (!pdfUrl.endsWith("pdf")) {
      logger.error("Record at DSHB input row: " + (currentIndex + 2) + " does not have a valid datasheet link: "
          + pdfUrl + ". Skipping it");
      return null;
    }
    try {
      String pdfFileName = outDirName + File.separator + String.valueOf(currentIndex) + ".pdf";
      String contents = new FileUtils().processPDF(pdfUrl, pdfFileName);
      // Text after the acknowledgments heading is cut; 26 keeps the 25-character heading plus one
      // following character, where there is one.
      int endIndex = contents.indexOf("ACKNOWLEDGMENTS STATEMENT");
      if (endIndex != -1) {
        contents =
            contents.substring(0, Math.min(endIndex + 26, contents.length()));
      }
      return contents;
    } catch (PDFInvalidResourceException e) {
      logger.warn("Failed to process PDF at " + pdfUrl);
      return null;
    }
  }

  /**
   * Pairs headers[i] with values[i]. Headers that map to OutputHeader.noHeader are dropped, so
   * only known columns reach the output.
   */
  private Map<OutputHeader, String> SerializableTextToMap(SerializableText textObject) {
    HashMap<OutputHeader, String> map = new HashMap<OutputHeader, String>();
    String[] headers = textObject.getHeaders();
    String[] values = textObject.getValues();
    for (int i = 0; i < headers.length; i++) {
      OutputHeader outputHeader = OutputHeader.getOutputHeader(headers[i]);
      if (outputHeader != OutputHeader.noHeader)
        map.put(outputHeader, values[i]);
    }
    return map;
  }

  /**
   * Writes a header line of each column's value(), then one line per non-empty row, with null
   * cells written as empty text. The writer is flushed and closed at the end, so each writer can
   * take only one call.
   */
  private void writeOutputToFile(List<Map<OutputHeader, String>> output, List<OutputHeader> headers,
      Writer outputWriter) throws IOException {
    for (OutputHeader header : headers) {
      outputWriter.write(header.value());
      if (headers.indexOf(header) < headers.size())
        outputWriter.write("|");
    }
    outputWriter.write("\n");
    for (Map<OutputHeader, String> row : output) {
      // Rows whose values in these columns are all null or blank are left out, though the header
      // line is always written.
      if (isNotEmpty(row, headers)) {
        for (OutputHeader header : headers) {
          String cell = row.get(header);
          if (cell == null)
            outputWriter.write("");
          else
            outputWriter.write(cell);
          if (headers.indexOf(header) < headers.size())
            outputWriter.write("|");
        }
        outputWriter.write("\n");
      }
    }
    FileUtils.safeFlush(outputWriter);
    FileUtils.safeClose(outputWriter, "Buffered Writer");
  }

  /**
   * Returns true as soon as one of the selected columns holds non-whitespace text.
   */
  private boolean isNotEmpty(Map<OutputHeader, String> row, List<OutputHeader> headers) {
    for (OutputHeader header : headers)
      if (row.get(header) != null && !row.get(header).trim().isEmpty())
        return true;
    return false;
  }

  /**
   * Any throwable ends the run with exit status -1 after logging and printing the trace; otherwise
   * the elapsed time is logged and the JVM exits with 0.
   */
  public static void main(String[] args) throws Exception {
    long start = System.currentTimeMillis();
    try {
      new DSHBDumpProcessor().setupAndProcess(args);
    } catch (Throwable e) {
      logger.error("An error occurred during processing:");
      logger.error(e);
      e.printStackTrace();
      System.exit(-1);
    }
    long end = System.currentTimeMillis();
    logger.info("DONE: took " + (end - start) + " milliseconds");
    System.exit(0);
  }
}
