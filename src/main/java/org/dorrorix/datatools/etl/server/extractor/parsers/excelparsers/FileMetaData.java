/*
 * Declares an empty type for the metadata a file parser returns.
 */
package org.dorrorix.datatools.etl.server.extractor.parsers.excelparsers;

/**
 * Has no methods, so callers cast it to ExcelFileMetaData for sheet lookups.
 */
public interface FileMetaData{

}
