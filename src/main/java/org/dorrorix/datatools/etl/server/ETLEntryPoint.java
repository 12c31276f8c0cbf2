/*
 * Builds one shared ETL object whose repository service and annotation-form model rest on a single
 * ontology model provider and instance factory. A run parses the workbook, interprets every row of
 * each listed tab through that tab's map, and collects all the statements. It then creates their
 * instances in the repository in one step and remembers them for getLastCreated. The main method
 * drives one run, prints each statement, and reads every created instance back from the repository
 * to report what was stored. Callers obtain the object through getInstance, and getLastCreated
 * reflects only the most recent run.
 */
package org.dorrorix.datatools.etl.server;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorrorix.datatools.config.DatatoolsConfiguration;
import org.dorrorix.datatools.etl.server.extractor.parsers.Data;
import org.dorrorix.datatools.etl.server.extractor.parsers.MapFileConfiguration;
import org.dorrorix.datatools.etl.server.extractor.parsers.excelparsers.ExcelFileParser;
import org.dorrorix.datatools.etl.server.transformer.MapInterpreter;
import org.dorrorix.datatools.etl.server.transformer.MapInterpreterTracker;
import org.dorrorix.datatools.jena.RESTRepositoryProvider;
import org.dorrorix.datatools.model.AnnotationFormModel;
import org.dorrorix.datatools.model.DataToolsEIOntModel;
import org.dorrorix.model.EIInstance;
import org.dorrorix.model.jena.JenaEIInstanceFactory;
import org.dorrorix.model.jena.JenaEIModelProvider;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.util.FileManager;

/**
 * The server ETL of annotation-form workbooks: reads a workbook (its form version names the map directory
 * under the maps folder), turns each row of each configured tab into statements through the tab's map
 * and creates the resources in the repository.
 * <p>
 * Settings: the file named by -Ddatatools.config.file, else datatools.prop on the classpath.
 * Arguments: WORKBOOK [MAPS_FOLDER] (default: the annotation-maps folder on the classpath).
 */
public class ETLEntryPoint {

	/**
	 * Assigned only inside getInstance under the class lock; if construction throws, it stays null
	 * and the next call tries again.
	 */
	private static ETLEntryPoint instance;
	private final RepoService repoService;
	private final AnnotationFormModel annotationFormModel;
	private List<EIInstance> lastCreated = new ArrayList<EIInstance>();

	public static synchronized ETLEntryPoint getInstance() {
		if (instance == null) {
			try {
				instance = new ETLEntryPoint(readConfiguration());
			} catch (Exception e) {
				// Any failure, checked or not, becomes an unchecked IllegalStateException, so
				// callers of getInstance need not declare Exception.
				throw new IllegalStateException("Datatools configuration could not be read: " + e, e);
			}
		}
		return instance;
	}

	/**
	 * The same instance factory serves both the REST provider and RepoService, so statements
	 * interpreted here and instances created there use one ontology view.
	 */
	private ETLEntryPoint(DatatoolsConfiguration configuration) throws Exception {
		JenaEIModelProvider modelProvider = new JenaEIModelProvider(DataToolsEIOntModel.INSTANCE);
		JenaEIInstanceFactory instanceFactory = new JenaEIInstanceFactory(modelProvider);
		repoService = new RepoService(configuration, new RESTRepositoryProvider(configuration, instanceFactory),
				instanceFactory);
		annotationFormModel = new AnnotationFormModel(modelProvider);
	}

	private static DatatoolsConfiguration readConfiguration() throws Exception {
		// A file of that name takes priority over a classpath resource. With no property set, a
		// datatools.prop in the working directory wins over the one on the classpath.
		String name = System.getProperty("datatools.config.file", "datatools.prop");
		if (new File(name).isFile()) {
			return new DatatoolsConfiguration(new File(name));
		}
		URL url = ETLEntryPoint.class.getClassLoader().getResource(name);
		if (url == null) {
			throw new IllegalStateException("no file or classpath resource " + name);
		}
		// The resource is read as UTF-8, and the reader is closed once the configuration has been
		// built.
		try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			return new DatatoolsConfiguration(reader);
		}
	}

	public RepoService getRepoService() {
		return repoService;
	}

	/**
	 * parse → interpret → load
	 * @return the statements made from the workbook, all of them now in the repository
	 */
	public List<Statement> run(File workbook, File mapsFolder) throws Exception {
		ExcelFileParser parser = new ExcelFileParser(workbook, mapsFolder.getPath());
		File mapDirectory = parser.getMapDirectory();
		Map<String, Data> tabs = parser.parse(mapDirectory);
		List<Statement> statements = new ArrayList<Statement>();
		// Tabs are processed in the order listed in the configuration file. Listed tabs the
		// workbook lacks are skipped, and parsed tabs that are not listed are never read. The
		// lookup upper-cases the configured name to match the parser's keys.
		for (String tab : MapFileConfiguration.getOrderofMapFiles(mapDirectory.getPath())) {
			Data data = tabs.get(tab.toUpperCase());
			if (data == null) {
				continue;
			}
			// Loaded once per tab and reused for every row of that tab.
			Model map = FileManager.get().loadModel(MapFileConfiguration.getMapFile(mapDirectory.getPath(), tab).getPath());
			for (int row = 0; row < data.getRowCount(); row++) {
				Map<String, String> columnMap = new HashMap<String, String>();
				for (int column = 0; column < data.getColumnCount(); column++) {
					// Each cell is a {column name, value} pair. If two cells in a row share a
					// name, the later column's value overwrites the earlier one.
					String[] cell = (String[]) data.getValueAt(row, column);
					if (cell != null) {
						columnMap.put(cell[0], cell[1]);
					}
				}
				// resources recorded for a row's expressions stand for that row only
				MapInterpreterTracker.getInstance().getMapOfExpressionStringToResourceURI().clear();
				// A fresh interpreter is built for each row with that row's columns; its
				// statements accumulate across all rows and tabs.
				for (Statement statement : new MapInterpreter(map, columnMap, annotationFormModel, repoService).interpret()) {
					statements.add(statement);
				}
			}
		}
		// Instances are created only after every tab has been interpreted. If interpretation
		// throws, nothing reaches the repository and lastCreated keeps the previous run's list.
		lastCreated = repoService.createInstances(ModelFactory.createDefaultModel().add(statements));
		return statements;
	}

	/** @return the instances the last run created */
	public List<EIInstance> getLastCreated() {
		return lastCreated;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: ETLEntryPoint WORKBOOK [MAPS_FOLDER]");
			System.exit(1);
		}
		File mapsFolder = args.length > 1 ? new File(args[1])
				: new File(ETLEntryPoint.class.getClassLoader().getResource("annotation-maps").toURI());
		ETLEntryPoint etl = getInstance();
		for (Statement statement : etl.run(new File(args[0]), mapsFolder)) {
			System.out.println(statement.asTriple());
		}
		RepoService repo = etl.getRepoService();
		for (EIInstance created : etl.getLastCreated()) {
			// Each instance is fetched by its URI through the service's own session; a null result
			// is reported as MISSING.
			EIInstance stored = repo.getProvider().getInstance(repo.getSession(), created.getInstanceURI());
			System.out.println("in repository: " + created.getInstanceURI() + " "
					+ (stored == null ? "MISSING" : stored.getInstanceType().getLabel() + " \"" + stored.getInstanceLabel()
							+ "\", " + stored.getDatatypeProperties().size() + " datatype and "
							+ stored.getObjectProperties().size() + " object properties"));
		}
	}
}
