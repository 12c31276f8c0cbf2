/*
 * Checks three row mappers of the structured feed. Each test builds a row map of column names to
 * cell values with row(...), hands it to a mapper (with the shared MapGroup where the mapper takes
 * one), and reads a single OutputHeader entry from getMappedValues. The MapGroup is built once
 * before all tests from the input files that DshbInputs writes into a class-wide temporary folder,
 * so every test sees the same maps.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb.structured;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dorrorix.datatools.etl.datafeeds.dshb.DshbInputs;
import org.dorrorix.datatools.etl.datafeeds.dshb.MapGroup;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The row mappers that fill columns from the dump row and the maps. */
public class DshbMappersTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static MapGroup maps;

    @BeforeClass
    public static void setUp() throws IOException {
        DshbInputs.write(tmp.getRoot());
        // The trailing separator lets each file name be appended directly; the six names are
        // expected in the folder DshbInputs.write has just filled.
        String d = tmp.getRoot().getPath() + File.separator;
        maps = new MapGroup(d + "InstitutionsMapText.txt", d + "OrganismsMapText.txt", d + "OrganismsMapStructured.txt",
                d + "ImmunoblotMapStructured.txt", d + "dshbToAbr.txt", d + "collections.xlsx");
    }

    /**
     * Arguments alternate key then value; an odd count makes keyValues[i + 1] throw
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, String> row(String... keyValues) {
        Map<String, String> row = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put(keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    @Test
    public void immunoblotFlagIsReadIgnoringCase() {
        // "Yes" in any letter case appends immunoblot after the techniques passed in, while "NO"
        // removes immunoblot from the passed list even when it comes first.
        assertEquals("ELISA;immunoblot", new RelatedTechniqueMapper(row("IMMUNOBLOTTING", "Yes"), "ELISA", maps)
                .getMappedValues().get(OutputHeader.abTechnique));
        assertEquals("ELISA", new RelatedTechniqueMapper(row("IMMUNOBLOTTING", "NO"), "immunoblot;ELISA", maps)
                .getMappedValues().get(OutputHeader.abTechnique));
    }

    @Test
    public void descriptionComesFromCollectionsAndAdditionalInformation() {
        // With an empty ADDITIONAL INFORMATION, the description is only the text taken from the
        // collections workbook for DS-103.
        assertEquals("Target function: Transcription Factor", new ResourceDescriptionMapper(
                row("ANTIBODY NAME", "DS-103", "ADDITIONAL INFORMATION", ""), maps).getMappedValues()
                .get(OutputHeader.abDescription));
        // collections absent from the workbook are passed over
        assertEquals("Binds", new ResourceDescriptionMapper(row("ANTIBODY NAME", "DS-9", "ADDITIONAL INFORMATION",
                "Binds"), maps).getMappedValues().get(OutputHeader.abDescription));
    }

    @Test
    public void sourceOrganismIsTheHostUnlessAPlaceholder() {
        Map<OutputHeader, String> mouse = new SourceOrganismMapper(row("HOST SPECIES", "Mouse")).getMappedValues();
        assertEquals("Mouse", mouse.get(OutputHeader.abSourceOrgName));
        assertEquals("Organism", mouse.get(OutputHeader.abSourceOrgType));
        // "N/A" counts as a placeholder host, so the type is empty rather than Organism.
        assertEquals("", new SourceOrganismMapper(row("HOST SPECIES", "N/A")).getMappedValues()
                .get(OutputHeader.abSourceOrgType));
    }
}
