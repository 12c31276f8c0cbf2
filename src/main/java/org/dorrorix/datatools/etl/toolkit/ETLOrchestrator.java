/*
 * Runs extract, transform and load over input files against one repository session. For each file,
 * ETLOneFile records a FileStatistics entry, points the error and RDF output loggers at per-file
 * logs, extracts the rows and locates the map named by the template identifier. ETLOneTab then
 * turns each row into RDF with that map and loads it, through replaceEmbeddeds for embedded root
 * types and otherwise through create or replaceOrCreate. Row failures are logged and counted
 * without stopping the file, and the statistics list grows across calls until printStatistics
 * reports it.
 */
package org.dorrorix.datatools.etl.toolkit;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.datatools.etl.ETLException;
import org.dorrorix.datatools.etl.toolkit.extract.ExtractedData;
import org.dorrorix.datatools.etl.toolkit.extract.Extractor;
import org.dorrorix.datatools.etl.toolkit.extract.ExtractorFactory;
import org.dorrorix.datatools.etl.toolkit.extract.PropertyValues;
import org.dorrorix.datatools.etl.toolkit.load.Loader;
import org.dorrorix.datatools.etl.toolkit.transform.PrimaryInstanceTransformer;
import org.dorrorix.datatools.etl.utils.ETLUtils;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIURI;

/**
 * Implements methods for ETL process.
 */
public class ETLOrchestrator {

    private static final Log logger = LogFactory.getLog(ETLOrchestrator.class);

	private RepoService targetRepoService;
    private final ETLInputs etlInputs;
    /**
     * One entry per processed file, added before the file is read and never cleared, so repeated
     * doETL calls accumulate entries.
     */
    private List<FileStatistics> fileStatisticsList;
    /**
     * Fetched once here; each tab checks its root class against this group to decide how its rows
     * are loaded.
     */
    private final List<EIClass> embeddedClasses;

    /**
     * Create an orchestrator for a connection to a repo.
     * 
     * @param targetRepoService
     *            input repository
     */
    public ETLOrchestrator(final RepoService targetRepoService, final ETLInputs etlInputs) {

        this.fileStatisticsList = new ArrayList<FileStatistics>();

        if ((targetRepoService == null) || targetRepoService.getSessionId() == null) {
            throw new ETLException("Invalid repository connection or session ID.");
        }
        
        if (etlInputs == null) {
        	throw new ETLException("Invalid ETLInputs object.");
        }

        this.targetRepoService = targetRepoService;
        this.etlInputs = etlInputs;
        
        this.embeddedClasses = targetRepoService.getModelProvider().getClassesInGroup(EIOntConstants.CG_EMBEDDED_RESOURCE_TYPE);
    }

    /**
     * Do ETL on each file in the input directory.
     */
    public void doETL() {

    	// Needs inputs built with a data directory; inputs from the four-argument ETLInputs
    	// constructor only work with doETL(String).
    	if (!etlInputs.hasDataDirectory()) {
    		throw new ETLException("This ETL option requires a data file directory name");
    	}
    	
        // Walks the data directory recursively and keeps files whose extension exactly matches one
        // from ETLFormat, so "DATA.XLSX" is skipped.
        Collection<File> files = FileUtils.listFiles(etlInputs.getDataDirectory(),
        		ETLFormat.getSupportedExtensions(), true);
        for (File file : files) {
            // Row failures are caught inside, but a failure before the rows, such as a missing map
            // file, propagates and stops the remaining files.
            new ETLOneFile(file).doETL();
        }
    }

    /**
     * Do ETL on the specific input file.
     * 
     * @param fileName
     */
    public void doETL(String fileName) {

        // Unlike doETL(), this needs no data directory; a relative fileName resolves against the
        // working directory.
        new ETLOneFile(new File(fileName)).doETL();
    }

    /**
     * Get the repo service associated with this orchestrator.
     * 
     * @return
     */
    public RepoService getRepoService() {
        return targetRepoService;
    }

    /**
     * Print out ETL statistics (how many file entries succeed/fail).
     */
    public void printStatistics() {

        logger.info(" ==== ETL statistics ==== ");
        logger.info("File Name\tSuccessRows\tFailureRows");
        for (FileStatistics stats : fileStatisticsList) {
            logger.info(stats.getFileName() + "\t" + stats.getSuccessCount() + "\t" + stats.getFailureCount());
        }
    }
    
    /**
     * Used exclusively to log rows in a file that have errors.
     */
    private void logRowError(Throwable e, String msg) {
        // The main log gets the stack trace, while the per-file error log gets only the message
        // texts and a separator line.
        logger.error(msg, e);
        logger.error("Continuing onto next row");
        ETLLogger.errorFileLogger.error(msg);
        ETLLogger.errorFileLogger.error(e.getMessage());
        ETLLogger.errorFileLogger.error("==========================================");
    }
    
    /**
     * Get the map file (as a disk resource in the filesystem) from the maps directory.
     * 
     * @param templateIdentifier
     *            file name minus extension
     * @return File object corresponding to that file name
     */
    private File getMapFile(String templateIdentifier, File mapsParentDirectory) {
        // Example: identifier "journal_v1" and maps directory "maps" give "maps/journal_v1.rdf" on
        // Unix; existence is not checked here, so a missing file fails when getMapModel opens it.
        return new File(mapsParentDirectory.getPath() + File.separator + templateIdentifier + ".rdf");
    }

    /**
     * Get the map as an RDF model.
     * 
     * @param mapFile
     *            map file
     * @return model version of map file
     */
    private Model getMapModel(File mapFile) {
        if (mapFile == null) {
            throw new ETLException(ETLErrorMessages.NO_MAP_NAME);
        }

        FileInputStream mapStream;
        try {
            mapStream = new FileInputStream(mapFile);
        } catch (FileNotFoundException e) {
            throw new ETLException(ETLErrorMessages.NO_MAP_FILE + mapFile.getName(), e);
        }

        Model model = ModelFactory.createDefaultModel();
        // The map must be RDF/XML; a parse failure propagates out of the ETLOneTab constructor
        // before any row is processed.
        model.read(mapStream, "RDF/XML");

        // Strip out the default namespace - keep just the prefixed namespaces.
        model.removeNsPrefix("");

        return model;
    }

    /**
     * ETL logic for a single file: its extracted sheet is transformed and loaded, with embedding
     * decisions based on the root type reported by the extractor.
     */
    private class ETLOneFile {

        private File fileToETL;

        private ETLOneFile(File file) {

            this.fileToETL = file;
        }

        private void doETL() throws ETLException {

            logger.info("==========================================");
            logger.info(" ==== Processing file " + fileToETL.getName() + " ==== ");
            // The entry is registered before extraction, so a file that fails early still appears
            // in printStatistics with zero counts.
            FileStatistics statistics = new FileStatistics(fileToETL.getName());
            fileStatisticsList.add(statistics);

            // The regex removes everything from the first dot, so "data.v2.xlsx" logs to
            // "errors/data.txt" and "rdf/data.txt" under the log directory; files differing only
            // after their first dot share log files.
            ETLLogger.appendErrorFileToLogger(etlInputs.getLogDirectory() + File.separator + "errors"
                    + File.separator
                    + fileToETL.getName().replaceAll("\\..*$", ".txt"));

            ETLLogger.appendOutputFileToLogger(etlInputs.getLogDirectory() + File.separator + "rdf"
                    + File.separator
                    + fileToETL.getName().replaceAll("\\..*$", ".txt"));

            Extractor extractor = ExtractorFactory.getExtractor(fileToETL);
            ExtractedData extractedData = extractor.getData();
            File mapFile = getMapFile(extractor.getTemplateIdentifier(), etlInputs.getMapDirectory());

            ETLOneTab sheetETL = new ETLOneTab(extractor.getRootType(), extractedData, mapFile, fileToETL.getName(), statistics);
            sheetETL.doTransformAndLoad();

            logger.info(" ==== Finished processing file " + fileToETL.getName() + " ==== ");
        }
    }

    private class ETLOneTab {

        private final ExtractedData table;
        private final Model mapModel;
        private final String sourceFileName;
        private final FileStatistics statistics;
        private final boolean isEmbedded;
        private final Loader loader;

        private ETLOneTab(String tabRootType, ExtractedData table, File mapFile, String sourceFileName, FileStatistics statistics) {

            this.table = table;
            this.sourceFileName = sourceFileName;
            this.statistics = statistics;
            // The map is read once per file and reused for every row.
            this.mapModel = getMapModel(mapFile);

            EIClass rootClass = targetRepoService.getModelProvider().getEIClass(EIURI.create(tabRootType));
            // Embedding is decided once from the root type: if its class or a superclass is in the
            // embedded-resource group, every row goes through replaceEmbeddeds.
            this.isEmbedded = ETLUtils.isClassOrSuperClassInGroup(targetRepoService.getModelProvider(), rootClass, embeddedClasses);
            this.loader = new Loader(targetRepoService);
        }

        private void doTransformAndLoad() {

            // i counts every row, failed or not, so ten rows log as "row 0/9" through "row 9/9"
            // and error messages use the same zero-based index.
            int i = 0;
            int tableSize = table.size();
            for (Map<String, PropertyValues> row : table) {
                logger.info("\tProcessing row " + i + "/" + (tableSize - 1));
                try {
                    Model rdf = doTransform(row);
                    doLoad(rdf);
                    statistics.incrementSucessCount();
                    i++;
                } catch (Throwable e) {
                    logRowError(e, "Error when transforming/loading row " + i);

                    statistics.incrementFailureCount();
                    i++;
                }
            }
        }

        private Model doTransform(Map<String, PropertyValues> row) {

            // The map needs the NEWINSTANCE expression as the subject of some statement; otherwise
            // every row fails with this exception and is counted.
            if (mapModel.contains(mapModel.getResource(ExpressionToken.NEWINSTANCE.getValue()), null, (RDFNode) null)) {

                if (etlInputs.useExternalIDProperty()) {
                	Property externalIDProperty = mapModel.createProperty(etlInputs.getExternalIDProperty().toString());
                    return new PrimaryInstanceTransformer(targetRepoService, externalIDProperty, mapModel, row).transform();
                } else {
                    return new PrimaryInstanceTransformer(targetRepoService, mapModel, row).transform();
                }

            } else {
                throw new ETLException("Map misconfiguration: cannot find either Ex:e+$NEW_INSTANCE or Ex:e+$NEW_EMBEDDED_INSTANCE subject");
            }
        }

        private void doLoad(Model model) {

            // Embedded rows ignore the promote parameter; primary rows go to replaceOrCreate when
            // an external identifier property is set and to create otherwise, both with the
            // promote state from the inputs.
            if (isEmbedded) {
                loader.replaceEmbeddeds(model, sourceFileName);
            } else {
            	if (etlInputs.useExternalIDProperty()) {
            		loader.replaceOrCreate(model, sourceFileName, etlInputs.getPromoteParameter());
            	} else {
            		loader.create(model, sourceFileName, etlInputs.getPromoteParameter());
            	}
            }
        }
    }
}
