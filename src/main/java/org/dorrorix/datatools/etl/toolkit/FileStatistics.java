/*
 * Holds per-file counters that start at zero and only rise through the two increment methods; the
 * file name is fixed at construction.
 */
package org.dorrorix.datatools.etl.toolkit;

/**
 * Rows loaded and rows failed of one ETL'd file.
 */
public class FileStatistics {
	private final String fileName;
	private int successCount;
	private int failureCount;

	public FileStatistics(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public int getFailureCount() {
		return failureCount;
	}

	public void incrementSucessCount() {
		successCount++;
	}

	public void incrementFailureCount() {
		failureCount++;
	}
}
