package org.dorrorix.datatools.etl.toolkit.extract;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorrorix.datatools.etl.ETLException;
import org.dorrorix.datatools.etl.ETLException.ETLExceptionType;
import org.dorrorix.datatools.etl.utils.ETLUtils;

/**
 * Instances of this class represent extracted configuration (key, value) data from the template.
 * Requirements for template (used by this class - subclasses):
 * - The first row is the header row; header names identify the columns and must be unique
 * (this file supports excel and csv extract utilities)
 * - Must have 2 columns (representing template and table configuration) called "TEMPLATE_METADATA" and
 * "TABLE_METADATA"
 * - Starting at PROP_START_ROW, these columns contain key/value pairs separated by = (equal sign),
 * read until the first empty cell
 * - Requires the keys dorrorix.etl.table.startrow (starting data row), dorrorix.etl.table.roottype
 * (the type of the data rows) in the table metadata column, and dorrorix.etl.template.id 
 * (identifier of the template) in the template metadata column
 */
public abstract class TemplateConfig<T> {
	
	public final static int PROP_START_ROW = 2;
	public final static String TEMPLATE_METADATA_HEADER = "TEMPLATE_METADATA";
	public final static String TABLE_METADATA_HEADER = "TABLE_METADATA";
	
	private final Map<String, String> templateProperties = new HashMap<String, String>();
	private final Map<String, String> tableProperties = new HashMap<String, String>();
	protected final Map<Integer, String> columnsToHeaders = new HashMap<Integer, String>();
	protected final Map<String, Integer> headersToColumns = new HashMap<String, Integer>();
	
	/**
	 * This order is required. The headers must be mapped before the metadata columns can be found,
	 * and the table properties are validated before the template properties. Subclass overrides
	 * run before subclass fields are set.
	 */
	public TemplateConfig(T table) throws ETLException {
		this.populateHeaderAndColumnMaps(table);
		this.verifyMetadataColumns();
		this.processTableProperties(this.extractTableMetadata(table));
		this.processTemplateProperties(this.extractTemplateMetadata(table));
	}
	
	public String getTemplateIdentifier() {
		return templateProperties.get(TemplateConfigPropertyKeys.TEMPLATE_ID.getKey());
	}
	
	public Integer getStartRow() {
		try {
			// Validated in the constructor, so NumberFormatException is not expected after
			// construction. The property is required, so the default of "5" in
			// TemplateConfigPropertyKeys is never applied.
			return Integer.valueOf(tableProperties.get(TemplateConfigPropertyKeys.TABLE_STARTROW.getKey()));
		} catch (NumberFormatException e) {
			throw new ETLException(ETLExceptionType.templateMisconfiguration, "start row must be an integer. ");
		}
	}
	
	public String getRootType() {
		return tableProperties.get(TemplateConfigPropertyKeys.TABLE_ROOT_TYPE.getKey());
	}
	
	public boolean hasHeader(String header) {
		// Lookups normalize the name given, so callers may pass it in any form that normalizes the
		// same way.
		return this.headersToColumns.keySet().contains(ETLUtils.normalizeHeader(header));
	}

	public String getHeader(int columnNumber) {
		return this.columnsToHeaders.get(columnNumber);
	}
	
	public Set<String> getHeaders() {
		return this.headersToColumns.keySet();
	}
	
	/**
	 * Also true for columns beyond the header row's last filled cell.
	 */
	public boolean isColumnHeaderEmpty(int columnNumber) {
		return !this.columnsToHeaders.containsKey(columnNumber);
	}
	
	public Integer getColumnNumber(String header) {
		return this.headersToColumns.get(ETLUtils.normalizeHeader(header));
	}
	
	/**
	 * retrieves the property value set in the template
	 * @param propertyName
	 * @return
	 */
	public String getPropertyValue (String propertyName) {
		// Reads only the template metadata, never the table metadata.
		return templateProperties.get(propertyName);
	} 

	/**
	 * returns the metadata for the template to which the document belongs
	 * @param table
	 * @return
	 */
	protected abstract List<String> extractTemplateMetadata(T table);
	
	/**
	 * loads maps which show correspondence between columns and header row values
	 * @param table
	 */
	protected abstract void populateHeaderAndColumnMaps(T table);

	/**
	 * returns the metadata for the specific tab being processed
	 * @param table
	 * @return
	 */
	protected abstract List<String> extractTableMetadata(T table);
	
	private void verifyMetadataColumns() {
		if (!hasHeader(TEMPLATE_METADATA_HEADER)) {
			throw new ETLException(ETLException.ETLExceptionType.templateMisconfiguration,  "template must have a template metadata column.");
		}
		if (!hasHeader(TABLE_METADATA_HEADER)) {
			throw new ETLException(ETLException.ETLExceptionType.templateMisconfiguration,  "template must have a table metadata column.");
		}
	}
	
	
	private void processTemplateProperties(List<String> properties) {
		for (String property : properties) {
			if (this.isSyntaxValid(property)) {
				// isSyntaxValid guarantees exactly two parts here. A repeated key keeps its last
				// value.
				String[] parts = property.split("=");
				templateProperties.put(parts[0].trim(), parts[1].trim());
			} 
		}
		// Keys are compared after trimming, so " dorrorix.etl.template.id = x" is accepted.
		if (!templateProperties.containsKey(TemplateConfigPropertyKeys.TEMPLATE_ID.getKey())) {
			throw new ETLException(ETLExceptionType.templateMisconfiguration, "template must have an identifier.");
		}
	}
	
	
	private void processTableProperties(List<String> properties) {
		for (String property : properties) {
			if (this.isSyntaxValid(property)) {
				String[] parts = property.split("=");
				tableProperties.put(parts[0].trim(), parts[1].trim());
			} 
		}
		// Lines with bad syntax were skipped silently, so a malformed required line surfaces as a
		// missing key.
		if (!tableProperties.containsKey(TemplateConfigPropertyKeys.TABLE_ROOT_TYPE.getKey())) {
			throw new ETLException(ETLExceptionType.templateMisconfiguration, "root type is not properly set.");
		} 
		if (!tableProperties.containsKey(TemplateConfigPropertyKeys.TABLE_STARTROW.getKey())) {
			throw new ETLException(ETLExceptionType.templateMisconfiguration, "row information is not properly set.");
		}
		try {
			Integer.valueOf(tableProperties.get(TemplateConfigPropertyKeys.TABLE_STARTROW.getKey()));
		} catch (NumberFormatException e) {
			throw new ETLException(ETLExceptionType.templateMisconfiguration, "Tab start row must be an integer.");
		}
	}

	private boolean isSyntaxValid(String property) {
		// Only a single "=" is allowed. "k=a=b" splits into three parts and is rejected, and "=v"
		// passes with an empty key.
		if (!property.contains("=") || property.endsWith("=")) {
			//improper format
			return false;
		} else {
			//proper format, but doesn't have terms
			String[] parts = property.split("=");
			// Each value must be non-blank after trimming. "k= " splits into two parts and is
			// rejected.
			return (parts.length == 2 && parts[1].trim().length() > 0);
		}
	}
	
	public enum TemplateConfigPropertyKeys {
		TEMPLATE_ID("dorrorix.etl.template.id"),
		/**
		 * The "5" is only reachable through getDefaultValue. TemplateConfig itself never applies
		 * it.
		 */
		TABLE_STARTROW("dorrorix.etl.table.startrow", "5"),
		TABLE_ROOT_TYPE("dorrorix.etl.table.roottype");
		
		private final String key;
		private final String defaultValue;
		
		private TemplateConfigPropertyKeys(String key) {
			this(key, null);
		}
		
		private TemplateConfigPropertyKeys(String key, String defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}
		
		@Override
		public String toString() {
			return key;
		}
		
		/**
		 * @return the key
		 */
		public String getKey() {
			return key;
		}
		
		/**
		 * @return true if keyword has a default value
		 */
		public boolean hasDefaultValue() {
			return defaultValue != null;
		}
		
		/**
		 * @return the default value
		 */
		public String getDefaultValue() {
			return defaultValue;
		}
		
		/**
		 * Return property syntax string
		 * 
		 * @param value to use for value in k, v pair
		 * @return string representing property in template
		 */
		public String getPropertyString(String value) {
			// For example, TEMPLATE_ID with "t1" gives "dorrorix.etl.template.id=t1".
			return this.key + "=" + value;
		}
	}
}
