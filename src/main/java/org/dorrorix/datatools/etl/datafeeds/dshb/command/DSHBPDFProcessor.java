/*
 * Writes antibody and publication records straight from each row's PDF datasheet, parsed by
 * MainRecord instead of being built through MainMapper. process writes both header lines first.
 * Then, for each row whose PDF parses, it appends one antibody line and one line for each
 * publication not seen before. Every line is led by the row's index, datasheet link, URL and
 * antibody name. Only antibodyOut and pubsOut are written to, and both are flushed and closed
 * after the loop.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.command;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.datatools.etl.datafeeds.dshb.FileUtils;
import org.dorrorix.datatools.etl.datafeeds.dshb.MapGroup;
import org.dorrorix.datatools.etl.datafeeds.dshb.PDFInvalidResourceException;
import org.dorrorix.datatools.etl.datafeeds.dshb.text.ArticleRef;
import org.dorrorix.datatools.etl.datafeeds.dshb.text.MainRecord;

public class DSHBPDFProcessor extends DSHBAbstractCommand {

  private static final Log logger = LogFactory.getLog(DSHBPDFProcessor.class);
  /**
   * Holds the trimmed, lower-cased titles already written, across all rows.
   */
  private final Set<String> processedPubTitles = new HashSet<String>();

  @Override
  void process() throws IOException {
    antibodyOut.write(MainRecord.getHeadersForFile());
    pubsOut.write(ArticleRef.getHeadersForFile());
    int unavailable = 0;
    for (Map<String, String> row : dshbRows) {
      int currentIndex = dshbRows.indexOf(row);
      logger.info("==================== Processing " + currentIndex + ".pdf");
      String pdfUrl = row.get("DATA SHEET LINK");
      MainRecord record = processOnePdf(pdfUrl, currentIndex, outDirName, mapGroup);
      if (record == null)
        continue;
      // The newline goes before each record rather than after it. For index 3, link "a.pdf", URL
      // "u" and name "n", the prefix is a newline followed by "3|a.pdf|u|n|".
      String commonCols =
          "\n" + currentIndex + "|" + pdfUrl + "|" + row.get("URL") + "|"
              + row.get("ANTIBODY NAME") + "|";
      antibodyOut.write(commonCols + record.valuesToString());
      List<ArticleRef> refs = record.getArticleRefCollection().getRefs();
      for (ArticleRef ref : refs) {
        String title = ref.getTitle().trim().toLowerCase();
        if (processedPubTitles.contains(title)) {
          unavailable++;
          continue;
        }
        String refContents = commonCols + ref.valuesToString();
        processedPubTitles.add(title);
        pubsOut.write(refContents);
      }
    }
    FileUtils.safeFlush(antibodyOut);
    FileUtils.safeClose(antibodyOut, "Buffered Writer");
    FileUtils.safeFlush(pubsOut);
    FileUtils.safeClose(pubsOut, "Buffered Writer");
    logger.info("Number of unavailable PDFs: " + unavailable);
  }

  /**
   * Returns null, making process skip the row with no output, when the link does not end in "pdf"
   * or the PDF is an invalid resource. The download is saved under the output directory as the
   * index plus ".pdf".
   */
  private MainRecord processOnePdf(String pdfUrl, int currentIndex, String outDirName,
      MapGroup mapGroup) throws IOException {
    if (!pdfUrl.endsWith("pdf")) {
      logger.error("Record at DSHB input row: " + (currentIndex + 2) + " does not have a valid datasheet link: "
          + pdfUrl + ". Skipping it");
      return null;
    }
    try {
      String pdfFileName = outDirName + File.separator + String.valueOf(currentIndex) + ".pdf";
      String contents = new FileUtils().processPDF(pdfUrl, pdfFileName);
      int endIndex = contents.indexOf("ACKNOWLEDGMENTS STATEMENT");
      if (endIndex != -1) {
        // Keeps the acknowledgments heading plus one character, where there is one, as in the
        // dump processor.
        contents =
            contents.substring(0, Math.min(endIndex + 26, contents.length()));
      }
      // MainRecord parses the cut text using the shared mapping group.
      return new MainRecord(mapGroup, contents);
    } catch (PDFInvalidResourceException e) {
      logger.warn("Failed to process PDF at " + pdfUrl);
      return null;
    }
  }

  /**
   * Exits with status -1 on any throwable; otherwise it logs the elapsed time and exits with 0.
   */
  public static void main(String[] args) throws Exception {
    long start = System.currentTimeMillis();
    try {
      new DSHBPDFProcessor().setupAndProcess(args);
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
