/*
 * Validates and holds the directories and options an ETL run needs. The constructor rejects null
 * data or map paths, resolves each directory through validateDirectory, and stores the promote
 * state and external identifier property as given. An empty data path means no data directory,
 * which callers check with hasDataDirectory. Failures surface as ETLException, which is unchecked
 * because validateDirectory throws it without declaring it.
 */
package org.dorrorix.datatools.etl.toolkit;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.dorrorix.datatools.etl.ETLException;
import org.dorrorix.datatools.etl.toolkit.load.Loader;
import org.dorrorix.model.EIURI;

/**
 * Contains the essential inputs for all ETL operations.
 */
public final class ETLInputs {
	private final File mapDirectory;
	private final File dataDirectory;
	private final Loader.Promote promoteParameter;
	private final File logDirectory;
	private final boolean hasDataDirectory;
	private final EIURI externalIDProperty;
	
	public ETLInputs(String dataDirectory, String mapDirectory, String logDirectory,
			Loader.Promote promoteParameter, EIURI externalIDProperty) throws ETLException {
		
		if (dataDirectory == null) {
			throw new ETLException(ETLException.ETLExceptionType.mandatoryInput, "Data directory");
		}
		
		if (mapDirectory == null) {
			throw new ETLException(ETLException.ETLExceptionType.mandatoryInput, "Map directory");
		}
		
		// An empty data path is allowed and marks the inputs as having no data directory; the
		// placeholder File("") is never validated.
		if (dataDirectory.isEmpty()) {
			hasDataDirectory = false;
			this.dataDirectory = new File("");
		} else {
			hasDataDirectory = true;
			this.dataDirectory = validateDirectory(new File(dataDirectory), false);
		}
		// The map directory must already exist, while a missing log directory is created; a null
		// log path falls back to "logs", resolved like any relative path.
		this.mapDirectory = validateDirectory(new File(mapDirectory), false);
		this.logDirectory = validateDirectory((logDirectory == null ? new File("logs") : new File(logDirectory)), true);
		this.promoteParameter = promoteParameter;
		
		this.externalIDProperty = externalIDProperty;
	}
	
	/**
	 * Builds inputs without a data directory, for runs that name a single file;
	 * ETLOrchestrator.doETL() without arguments rejects such inputs.
	 */
	public ETLInputs(String mapDirectory, String logDirectory,
			Loader.Promote promoteParameter, EIURI externalIDProperty) throws ETLException {
		
		this("", mapDirectory, logDirectory, promoteParameter, externalIDProperty);
	}
	
	public boolean hasDataDirectory() {
		return hasDataDirectory;
	}
	
	public File getDataDirectory() {
		return dataDirectory;
	}

	public File getMapDirectory() {
		return mapDirectory;
	}

	public Loader.Promote getPromoteParameter() {
		return promoteParameter;
	}

	public File getLogDirectory() {
		return logDirectory;
	}

	/**
	 * Both null and NULL_EIURI count as no external identifier property, which sends primary rows
	 * to the loader's create instead of replaceOrCreate.
	 */
	public boolean useExternalIDProperty() {
		return (externalIDProperty != null) && !EIURI.NULL_EIURI.equals(externalIDProperty);
	}

	public EIURI getExternalIDProperty() {
		return externalIDProperty;
	}

	/**
	 * Resolves an absolute path directly and a relative path from the classpath or the current
	 * directory, optionally creating it. On error, throws ETLException.
	 */
	private File validateDirectory(File directory, boolean create) {
		
		// Absolute paths are used as given: a missing one is created only when create is true, and
		// an existing non-directory, or a missing one with create false, throws.
		if (directory.isAbsolute()) {
			if (!directory.exists() && create) {
				try {
					FileUtils.forceMkdir(directory);
					return directory;
				} catch (IOException e) {
					throw new ETLException(ETLException.ETLExceptionType.invalidDirectory,
		        			"could not create " + directory.getName(), e);
				}
			} else if (directory.isDirectory()) {
	    		if (directory.canRead()) {
	    			return directory;
	        	} else {
		        	throw new ETLException(ETLException.ETLExceptionType.invalidDirectory,
		        			directory.getName() + " cannot be read");
		        }
	        } else {
	        	throw new ETLException(ETLException.ETLExceptionType.invalidDirectory,
	        			directory.getName() + " does not exist or is not a directory");
	        }
	    } else {
	    	// Relative paths are looked up only on the classpath, so a relative map directory that
	    	// is not there throws even if it exists in the working directory.
	    	URL directoryURL = getClass().getClassLoader().getResource(directory.getPath());
	    	if (directoryURL != null) {
		    	File directoryFromClasspath = FileUtils.toFile(directoryURL);
		        if (directoryFromClasspath.canRead()) {
		        	return directoryFromClasspath;
		        } else {
		        	throw new ETLException(ETLException.ETLExceptionType.invalidDirectory,
		        			directory.getName() + " cannot be read");
		        }
	         } else {
	        	 // When creating, only the last name element is made under the working directory,
	        	 // so "out/logs" creates "./logs"; forceMkdir does nothing if that directory
	        	 // already exists.
	        	 if (create) {
	        		 try {
	        			 String currentDirectory = (new File(".")).getAbsolutePath();
	        			 FileUtils.forceMkdir(new File(currentDirectory + File.separator + directory.getName()));
	        			 return directory;
	        		 } catch (IOException e) {
	        			 throw new ETLException(ETLException.ETLExceptionType.invalidDirectory,
	     		        			"could not create " + directory.getName(), e);
	        		 }
	        	 } else {
	        		 throw new ETLException(ETLException.ETLExceptionType.invalidDirectory,
    	        			directory.getName() + " does not exist or is not a directory");
	        	 }
	         }
	    }
	}
	    
    @Override
    public String toString() {
    	// The data line appears only when a data directory was given, and a null external
    	// identifier property prints as "null".
    	StringBuilder builder = new StringBuilder();
    	
    	if (hasDataDirectory) {
    		builder.append("Data directory: ").append(dataDirectory.getAbsolutePath()).append("\n");
    	}
    	
    	builder.append("Maps directory: ").append(mapDirectory.getAbsolutePath()).append("\n");
    	builder.append("Workflow state: ").append(promoteParameter.toString()).append("\n");
    	builder.append("Log directory: ").append(logDirectory.getAbsolutePath()).append("\n");
    	// promoteParameter must be non-null here, or toString throws NullPointerException.
    	builder.append("External identifier property URI: ").append(externalIDProperty).append("\n");
    	
    	return builder.toString();
    }
}
