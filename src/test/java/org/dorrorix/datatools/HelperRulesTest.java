/*
 * Checks three helper rules: a header-gap sheet read by ExcelUtils.processTab, and hex-entity and
 * Unicode-escape conversions in BasicUtils, including the refusal past 255.
 */
package org.dorrorix.datatools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.dorrorix.datatools.etl.utils.BasicUtils;
import org.dorrorix.datatools.etl.utils.ExcelUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules of the helpers the conversion tools rest on. */
public class HelperRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void processTabKeepsValuesUnderTheirHeaderWhenTheHeaderRowHasAGap() throws Exception {
        // Builds every input, though only gap.xlsx is opened here.
        ConversionInputs.write(tmp.getRoot());
        Workbook wb = ExcelUtils.openWorkBook(new File(tmp.getRoot(), "gap.xlsx"));

        List<Map<String, String>> rows = ExcelUtils.processTab(wb.getSheetAt(0), 2);

        assertEquals(1, rows.size());
        assertEquals("bench", rows.get(0).get("Name"));
        // The header "Size (cm)" is expected under the key "Size", and the numeric cell 120.0 as
        // the text "120".
        assertEquals("120", rows.get(0).get("Size"));
        assertEquals(2, rows.get(0).size()); // the cell under the blank header is dropped
    }

    @Test
    public void entityAndUnicodeConversions() throws Exception {
        // The last entity has no closing semicolon and is still expected to convert.
        assertEquals("AB \u00e9", BasicUtils.hexEntityStringConvert("&#x0041;&#x0042; &#x00E9"));
        assertEquals("caf\\u00E9 ok", BasicUtils.convertStringToUnicodeString("caf\u00e9 ok"));
    }

    @Test(expected = Exception.class)
    public void unicodeConversionRefusesCharactersAbove255() throws Exception {
        // U+0100 is 256, the first code point the conversion must refuse.
        BasicUtils.convertStringToUnicodeString("\u0100");
    }
}
