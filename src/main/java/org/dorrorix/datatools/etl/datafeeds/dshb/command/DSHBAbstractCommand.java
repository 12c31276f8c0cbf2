/*
 * Shared command-line driver for the DSHB feed commands. It parses four required options and
 * derives every mapping-input and output path from the two directory options. It then opens six
 * output writers in append mode and loads the first sheet of the dump workbook into a list of
 * header-keyed rows. Subclasses implement process(), which setupAndProcess calls last, once the
 * arguments, MapGroup, writers and dshbRows are all in place. The order is parse, validate,
 * initialize, process; if validation fails, nothing is opened or read.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.command;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.dorrorix.datatools.etl.ETLException;
import org.dorrorix.datatools.etl.datafeeds.dshb.FileUtils;
import org.dorrorix.datatools.etl.datafeeds.dshb.MapGroup;
import org.dorrorix.datatools.etl.utils.ExcelUtils;

public abstract class DSHBAbstractCommand {

  private static final Log logger = LogFactory.getLog(DSHBAbstractCommand.class);

  /**
   * Set from the command line by validateParams; the path fields below are built from inDirName
   * and outDirName in setFileNames.
   */
  protected String dshbFileName;
  protected String dshbCollectionsFileName;
  protected String outDirName;
  protected String inDirName;
  protected String institutionsMap;
  protected String organismsMapText;
  protected String organismsMapStructured;
  protected String immunoblotMapStructured;
  protected String antibodyRegistryMap;
  protected String antibodyFileName;
  protected String pubsFileName;
  protected String peopleFileName;
  protected String orgFileName;
  protected String hybridomaFileName;
  protected String forManualCurationFileName;
  /**
   * Opened in append mode by initialize; subclasses write their records to these.
   */
  protected BufferedWriter antibodyOut;
  protected BufferedWriter pubsOut;
  protected BufferedWriter peopleOut;
  protected BufferedWriter orgOut;
  protected BufferedWriter hybridomaOut;
  protected BufferedWriter forManualOut;
  /**
   * One map per data row of the dump's first sheet, keyed by the trimmed, upper-cased header text
   * of the column, e.g. "DATA SHEET LINK".
   */
  protected List<Map<String, String>> dshbRows;
  protected MapGroup mapGroup;
  /**
   * Null until setupAndProcess parses the arguments; validateParams reads it.
   */
  private CommandLine command;
  private final Options options = new Options();

  /**
   * Only registers the options, each taking a value; args is not read here, and parsing happens in
   * setupAndProcess.
   */
  private void setupCommand(String[] args) throws ParseException {
    options.addOption("dshb", true, "name of excel file containing dshb dump");
    options.addOption("dshbcol", true, "name of excel file containing dshb collections dump");
    options.addOption("inputdir", true, "name of directory containing all mapping inputs");
    options.addOption("outputdir", true, "name of output directory");

  }

  /**
   * All four options are required. The first missing one, checked in the order dshb, dshbcol,
   * inputdir, outputdir, prints usage and returns false. Fields set before that point keep their
   * values.
   */
  private boolean validateParams() {
    if (command.hasOption("dshb")) {
      dshbFileName = command.getOptionValue("dshb");
      if (command.hasOption("dshbcol")) {
        dshbCollectionsFileName = command.getOptionValue("dshbcol");
        if (command.hasOption("inputdir")) {
          inDirName = command.getOptionValue("inputdir");
          if (command.hasOption("outputdir")) {
            outDirName = command.getOptionValue("outputdir");
            return true;
          } else {
            displayHelp(options);
            return false;
          }
        } else {
          displayHelp(options);
          return false;
        }
      } else {
        displayHelp(options);
        return false;
      }
    } else {
      displayHelp(options);
      return false;
    }
  }

  /**
   * setFileNames must run first, since MapGroup and every writer take the paths it builds. The
   * writers append (the second FileWriter argument is true), so a rerun adds to existing output
   * files instead of replacing them. The dump is read last, after all six writers are open.
   */
  private void initialize() throws IOException {
    setFileNames();
    mapGroup =
        new MapGroup(institutionsMap, organismsMapText, organismsMapStructured,
            immunoblotMapStructured, antibodyRegistryMap, dshbCollectionsFileName);
    FileWriter antibodyStream = new FileWriter(antibodyFileName, true);
    antibodyOut = new BufferedWriter(antibodyStream);

    FileWriter pubsStream = new FileWriter(pubsFileName, true);
    pubsOut = new BufferedWriter(pubsStream);

    FileWriter peopleStream = new FileWriter(peopleFileName, true);
    peopleOut = new BufferedWriter(peopleStream);

    FileWriter orgStream = new FileWriter(orgFileName, true);
    orgOut = new BufferedWriter(orgStream);

    FileWriter hybridomaStream = new FileWriter(hybridomaFileName, true);
    hybridomaOut = new BufferedWriter(hybridomaStream);

    FileWriter forManualStream = new FileWriter(forManualCurationFileName, true);
    forManualOut = new BufferedWriter(forManualStream);

    dshbRows = processDumpAsRows(dshbFileName);
  }

  abstract void process() throws IOException;

  /**
   * Arguments are parsed before validation. A parse error is logged and rethrown wrapped in
   * ETLException, while missing options only print help and return without opening any file.
   */
  public void setupAndProcess(String[] args) throws IOException {
    try {
      CommandLineParser parser = new GnuParser();
      setupCommand(args);
      command = parser.parse(options, args);
    } catch (ParseException e) {
      logger.error("Could not parse arguments");
      throw new ETLException("Could not parse arguments", e);
    }
    if (!validateParams()) {
      return;
    }
    initialize();
    process();
  }

  private void displayHelp(Options options) {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp("Command", options, true);
  }

  /**
   * Row 0 is taken as the header row and skipped in the loop; every other row becomes a map from
   * header text to cell text. Cell text is trimmed and inner whitespace runs are collapsed, so "
   * Mouse   IgG " becomes "Mouse IgG". POI row iteration visits only defined cells, so a blank
   * column can leave its key absent rather than mapped to an empty string. The workbook is closed
   * in the finally block even if reading fails.
   */
  private List<Map<String, String>> processDumpAsRows(String fileName) {
    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    Workbook workbook = ExcelUtils.openWorkBook(new File(fileName));
    try {
      Sheet sheet = workbook.getSheetAt(0);
      Row headers = sheet.getRow(0);
      for (Row row : sheet) {
        if (row.getRowNum() == 0)
          continue;
        HashMap<String, String> rowMap = new HashMap<String, String>();
        for (Cell cell : row) {
          String cellValue = cell.getStringCellValue();
          if (cellValue == null)
            cellValue = "";
          else
            cellValue = cellValue.trim().replaceAll("\\s+", " ");
          // Upper-casing the header lets a column titled "Data Sheet Link" match the "DATA SHEET
          // LINK" lookups in the subclasses.
          rowMap.put(headers.getCell(cell.getColumnIndex()).getStringCellValue().trim().toUpperCase(),
              cellValue);
        }
        rows.add(rowMap);
      }
    } finally {
      FileUtils.safeClose(workbook, "Workbook");
    }
    return rows;
  }

  /**
   * Mapping inputs are fixed file names under inDirName and outputs are fixed names under
   * outDirName, joined with the platform separator.
   */
  private void setFileNames() {
    institutionsMap = inDirName + File.separator + "InstitutionsMapText.txt";
    organismsMapText = inDirName + File.separator + "OrganismsMapText.txt";
    organismsMapStructured = inDirName + File.separator + "OrganismsMapStructured.txt";
    immunoblotMapStructured = inDirName + File.separator + "ImmunoblotMapStructured.txt";
    antibodyRegistryMap = inDirName + File.separator + "dshbToAbr.txt";
    antibodyFileName = outDirName + File.separator + "output-antibodies.txt";
    pubsFileName = outDirName + File.separator + "output-pubs.txt";
    peopleFileName = outDirName + File.separator + "output-people.txt";
    orgFileName = outDirName + File.separator + "output-orgs.txt";
    hybridomaFileName = outDirName + File.separator + "output-hybridomas.txt";
    forManualCurationFileName = outDirName + File.separator + "output-for-manual-curation.txt";
  }
}
