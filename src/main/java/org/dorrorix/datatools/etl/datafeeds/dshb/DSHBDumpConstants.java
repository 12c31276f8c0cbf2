/*
 * Holds the fixed text used for a DSHB dump: the header labels of its columns, two lookup tables
 * that turn DSHB collection names into eagle-i values, and the strings DSHB writes in place of an
 * empty value. The private constructor means the class is never instantiated, so all members are
 * read through the class name. Both tables are public, mutable HashMaps filled once when the class
 * loads.
 */
package org.dorrorix.datatools.etl.datafeeds.dshb;

import java.util.HashMap;

public class DSHBDumpConstants {
    private DSHBDumpConstants() {
        //prevents instantiation
    }

    // DSHB dump labeled columns
    public static final String ID_COL = "ANTIBODY NAME";
    /**
     * Each label must equal the header text of the dump exactly, since a column is found by this
     * string.
     */
    public static final String PDF_COL = "DATA SHEET LINK";
    public static final String DEV_COL = "CONTRIBUTOR";
    public static final String PUB_COLUMN = "REFERENCES";
    public static final String URL_COL = "URL";
    public static final String HYBRIDOMA_COL = "CELLS AVAILABLE?";
    public static final String HOST_SPECIES_COL = "HOST SPECIES";
    public static final String ISOTYPE_COL = "ISOTYPE";
    public static final String ANTIGEN_COL = "ANTIGEN";
    public static final String ANTIGEN_SPECIES_COL = "ANTIGEN SPECIES";
    public static final String ADDITIONAL_INFORMATION_COL = "ADDITIONAL INFORMATION";
    public static final String ALTERNATE_CLONE_COL = "ALTERNATE CLONE NAME";
    public static final String IMMUNOBLOTTING_COL = "IMMUNOBLOTTING";

    // DSHB collection names mapped to the values used on eagle-i
    public static final HashMap<String,String> DSHB_COLLECTIONS_DISEASE_MAP = new HashMap<String,String>() {
        // Each table is an anonymous HashMap subclass filled in an instance initializer; HashMap
        // is Serializable, so the subclass declares its own serialVersionUID.
        private static final long serialVersionUID = 1L;
        {
            // HashMap lookups need an exact match, so the keys keep DSHB's own case and spacing,
            // as in "NCI- Cancer Targets".
            put("Muscular dystrophy", "Muscular Dystrophies");
            put("NCI- Cancer Targets", "Cancer");
        }
    };

    public static final HashMap<String,String> DSHB_COLLECTIONS_DESC_MAP = new HashMap<String,String>() {
        private static final long serialVersionUID = 1L;
        {
            // Each value starts with a category such as "Target function:" or "Target tissue:",
            // followed by the eagle-i term.
            put("Transcription factors", "Target function: Transcription Factor");
            put("Cell Marker", "Target function: Cell Marker");
            put("Enzymes", "Target function: Enzyme");
            put("Protein Tags", "Target function: Protein Tag");
            put("Cardiac Dev", "Related biological process: Cardiac Development");
            put("Cell Adhesion", "Related biological process: Cellular adhesion");
            put("Cell signaling", "Related biological process: Cellular signaling");
            put("Neurodevelopment", "Related biological process: Neural Development");
            put("Cytoskel elements", "Target subcellular localization: Cytoskeleton");
            put("Extracellular matrix proteins", "Target subcellular localization: Extracellular Matrix");
            put("Nucleus", "Target subcellular localization: Nucleus");
            put("Skeletal Muscle", "Target tissue: Skeletal Muscle");
            put("Stem cell", "Target celltype: Stem cell");
        }
    };

    // DSHB preferred symbols for Null values
    public static final String[] NULL_VALUES = {"n/a", "not applicable", "not certain"};
}
