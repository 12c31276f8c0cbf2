/*
 * Loads six lookup tables from files when a MapGroup is built and then serves them through
 * getters. Four tables come from text files read line by line with FileUtils, and one comes from
 * the first sheet of a spreadsheet. If a file cannot be found, the ETLException from
 * FileUtils.openFile escapes the constructor, so no MapGroup is made. The fields are final, but
 * each getter returns the live map, so a change made by one caller is seen by every other.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.dorrorix.datatools.etl.datafeeds.dshb.text.MapUtils;
import org.dorrorix.datatools.etl.utils.ExcelUtils;

public class MapGroup {
    private final Map<String,Map<String, String>> organismMapText;
    private final Map<String, Map<String, String>> institutionMap;
    private final Map<String, String> antibodyRegistryMap;
    private final Map<String, Set<String>> dshbCollectionsMap;
    private final Map<String, String> organismMapStructured;
    private final Map<String, String> immunoblotMapStructured;

    public Map<String, Map<String, String>> getInstitutionMap() {
        return institutionMap;
    }

    public Map<String, Map<String, String>> getOrganismMapText() {
        return organismMapText;
    }

    public Map<String,String> getABRMap() {
        return antibodyRegistryMap;
    }

    public Map<String, Set<String>> getDshbCollectionMap() {
        return dshbCollectionsMap;
    }

    public Map<String, String> getOrganismMapStructured() {
        return organismMapStructured;
    }

    public Map<String, String> getImmunoblotMapStructured() {
        return immunoblotMapStructured;
    }


    /**
     * Constructs a MapGroup object from 6 files.
     * 
     * @param institutionsMapName
     * @param organismsMapTextName
     * @param organismsMapStructuredName
     * @param immunoblotMapStructuredName
     * @param antibodyRegistryMapName
     * @param collectionsFileName
     */
    public MapGroup(String institutionsMapName
            , String organismsMapTextName
            , String organismsMapStructuredName
            , String immunoblotMapStructuredName
            , String antibodyRegistryMapName
            , String collectionsFileName) {

        // The institution and organism text tables use the nested line format parsed by
        // MapUtils.arrayListToMap.
        this.institutionMap = fileToMap(institutionsMapName);
        this.organismMapText = fileToMap(organismsMapTextName);
        // The antibody registry keys keep their case from the file; the organism and immunoblot
        // keys are lowercased, so lookups in those two must lowercase too.
        this.antibodyRegistryMap = fileToSimpleMap(antibodyRegistryMapName, false);
        this.dshbCollectionsMap = processDshbCollections(collectionsFileName);
        this.organismMapStructured = fileToSimpleMap(organismsMapStructuredName, true);
        this.immunoblotMapStructured = fileToSimpleMap(immunoblotMapStructuredName, true);

    }

    /**
     * Parses each line as key|value, with the split taking "|" literally. For example "Mouse|Mus
     * musculus" is kept, while "a|b|c" and "a" are skipped. Because split drops trailing empty
     * fields, "a|" gives one field and is skipped. "|b" gives an empty key and is kept. Values are
     * not trimmed, and when a key repeats the later line wins.
     */
    private Map<String, String> fileToSimpleMap (String mapFileName, boolean lowerCaseKeys) {

        ArrayList<String> lines = FileUtils.fileToArrayList(mapFileName);
        Map<String, String> map = new HashMap<>();

        String[] tokens;
        for (String line : lines) {
            tokens = line.split("\\|");
            if (tokens.length != 2) {
                continue;
            }

            if (lowerCaseKeys) {
                map.put(tokens[0].toLowerCase(), tokens[1]);
            } else {
                map.put(tokens[0], tokens[1]);
            }
        }

        return map;
    }

    private Map<String, Map<String, String>> fileToMap (String mapFileName) {

        ArrayList<String> lines = FileUtils.fileToArrayList(mapFileName);
        return MapUtils.arrayListToMap(lines);
    }

    // Collects the values of each column of the first sheet, keyed by the header row
    private Map<String, Set<String>> processDshbCollections(String fileName) {

        Map<String, Set<String>> columns = new HashMap<>();
        // The workbook is closed in the finally block, even when reading a cell throws.
        Workbook workbook = ExcelUtils.openWorkBook(new File(fileName));
        try {
            Sheet sheet = workbook.getSheetAt(0);

            Row headers = sheet.getRow(0);

            // Header text is trimmed, so two headers that differ only in spaces share one set.
            for (Cell cell : headers) {
                String key = cell.getStringCellValue().trim();
                columns.put(key, new HashSet<>());
            }

            for (Row row : sheet) {
                if (row.getRowNum() == 0) {
                    continue; // we won't process the header row
                }

                // Iterating a Row visits only cells that exist, so blank gaps in a row add
                // nothing.
                for (Cell cell : row) {
                    String cellValue = cell.getStringCellValue();
                    // A null value becomes "", so a set can hold the empty string.
                    if (cellValue == null) {
                        cellValue = "";
                    } else {
                        cellValue = cellValue.trim();
                    }

                    int cellIndex = cell.getColumnIndex();
                    // The cell is filed under its column's header text. Because the values go into
                    // a set, a repeated value is stored once.
                    Cell headerCell = headers.getCell(cellIndex);
                    String key = headerCell.getStringCellValue().trim();

                    columns.get(key).add(cellValue);

                }
            }
        } finally {
            FileUtils.safeClose(workbook, "Workbook");
        }

        return columns;

    }
}
