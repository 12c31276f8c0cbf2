package org.dorrorix.datatools.etl.toolkit;

import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * The per-file logs of an ETL: row errors (errorFileLogger) and the RDF loaded (outputFileLogger). Each file
 * processed gets its own log files; appending a file replaces the previous file's appender.
 */
public final class ETLLogger {

	public static final Logger errorFileLogger = Logger.getLogger("etl.errors");
	public static final Logger outputFileLogger = Logger.getLogger("etl.rdf");

	static {
		// Without additivity the per-file lines stay out of the root logger's appenders.
		errorFileLogger.setAdditivity(false);
		// Only error and above reach the error file, which is the level logRowError uses.
		errorFileLogger.setLevel(Level.ERROR);
		outputFileLogger.setAdditivity(false);
		outputFileLogger.setLevel(Level.INFO);
	}

	private ETLLogger() {
	}

	public static void appendErrorFileToLogger(String filePath) {
		setFile(errorFileLogger, filePath);
	}

	public static void appendOutputFileToLogger(String filePath) {
		setFile(outputFileLogger, filePath);
	}

	private static void setFile(Logger logger, String filePath) {
		// Each logger writes only to the file set last, so files processed in sequence never share
		// a log.
		logger.removeAllAppenders();
		try {
			// appended to the file (parent folders are made)
			logger.addAppender(new FileAppender(new PatternLayout("%m%n"), filePath, true));
		} catch (IOException e) {
			// This is not an ETLException, and ETLOneFile does not catch it, so it also stops the
			// directory loop.
			throw new IllegalStateException("Cannot write the log file " + filePath, e);
		}
	}
}
