package org.dorrorix.solr;

/**
 * Names of the dynamic property fields of the search index. A property value is indexed in the
 * field "DTPropValue_" (datatype property) or "OBPropValue_" (object property) followed by the
 * property label, each character other than a letter or digit written as "_"
 * (e.g. "DTPropValue_Resource_Description").
 */
public final class DynamicFieldUtil {

    public static final String DATATYPE_PROPERTY_FIELD_PREFIX = "DTPropValue_";
    public static final String OBJECT_PROPERTY_FIELD_PREFIX = "OBPropValue_";

    private DynamicFieldUtil() {
    }

    /**
     * @return the property label of a dynamic property field, the underscores read as spaces
     *         (e.g. "Resource Description"), or null if the field is not a property field
     */
    public static String getPropertyLabelFromFieldName(String fieldName) {
        String encodedLabel = null;
        // A null field name yields null.
        if (fieldName == null) {
            return null;
        } else if (fieldName.startsWith(DATATYPE_PROPERTY_FIELD_PREFIX)) {
            encodedLabel = fieldName.substring(DATATYPE_PROPERTY_FIELD_PREFIX.length());
        } else if (fieldName.startsWith(OBJECT_PROPERTY_FIELD_PREFIX)) {
            encodedLabel = fieldName.substring(OBJECT_PROPERTY_FIELD_PREFIX.length());
        }
        // A field that is only a prefix, or that has no property prefix, yields null.
        if (encodedLabel == null || encodedLabel.isEmpty()) {
            return null;
        }
        // Lossy decoding: "_" stood for any character that is not a letter or digit. So
        // "Resource_Description" reads back as "Resource Description" even if the label had a
        // hyphen.
        return encodedLabel.replace('_', ' ');
    }
}
