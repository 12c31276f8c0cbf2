/*
 * Maps file extensions to input formats: each constant lists its own extensions, getFormat returns
 * the first constant in declaration order whose list holds the given extension, and
 * getSupportedExtensions merges all the lists.
 */
package org.dorrorix.datatools.etl.toolkit;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Enumeration of the file formats which can be used as input for ETL.
 */
public enum ETLFormat {
	excel(new String[] {"xls", "xlsx"}),
	csv(new String[] {"csv"}),
	xml(new String[] {"xml"}),
	unsupported(new String[] {});
	
	private final String[] extensions;
	
	ETLFormat(String[] extensions) {
		this.extensions = extensions;
	}
	
	public String[] getExtensions() {
		return extensions;
	}
	
	public boolean isSupportedExtension(String extension) {
		return Arrays.asList(extensions).contains(extension);
	}
	
	/**
	 * Matching is exact and case-sensitive, so "xlsx" gives excel but "XLSX", ".xlsx" or null give
	 * unsupported, whose empty list never matches.
	 */
	public static ETLFormat getFormat(String extension) {
		for (ETLFormat format : ETLFormat.values()) {
			if (format.isSupportedExtension(extension)) {
				return format;
			}
		}
		
		return unsupported;
	}
	
	public static String[] getSupportedExtensions() {
		// A set collapses any repeated extension, and the order of the returned array is
		// unspecified.
		Set<String> allExtensions = new HashSet<String>();
		
		for (ETLFormat format : ETLFormat.values()) {
			allExtensions.addAll(Arrays.asList(format.getExtensions()));
		}
		
		String[] allExtensionsArray = new String[allExtensions.size()];
		allExtensions.toArray(allExtensionsArray);
		return allExtensionsArray;
	}
}
