/*
 * Runs one of three modes chosen by command-line options. Generating a class's map file needs no
 * repository; the other two modes log in to the repository first and then either delete the
 * resources loaded from a file or ETL a directory or a single file. Options that fit no mode print
 * the usage and end. The repository modes build a Spring context for the ontology's model provider
 * and wrap a REST repository provider in a RepoService. Logout and context close run last whatever
 * happens inside.
 */
package org.dorrorix.datatools.etl.toolkit;

import java.io.File;
import java.io.StringReader;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.datatools.config.DatatoolsConfiguration;
import org.dorrorix.datatools.etl.ETLConfig;
import org.dorrorix.datatools.etl.toolkit.input.EIClassInspector;
import org.dorrorix.datatools.etl.toolkit.input.MapGenerator;
import org.dorrorix.datatools.etl.toolkit.load.Loader;
import org.dorrorix.datatools.jena.RESTRepositoryProvider;
import org.dorrorix.model.EIModelProvider;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.jena.JenaEIInstanceFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The ETL toolkit's command: ETL the data directory (or one -file) into the repository, de-ETL a file
 * (-deetl), or generate the map of a class (-mapclass) into the map directory.
 */
public class ETLCommand {
	private static final Log logger = LogFactory.getLog(ETLCommand.class);

	public static void main(String[] args) throws Exception {
		Options options = new Options();
		options.addOption("url", true, "repository URL");
		options.addOption("user", true, "repository user");
		options.addOption("password", true, "repository password");
		options.addOption("datadir", true, "directory of the template files to ETL");
		options.addOption("mapdir", true, "directory of the map files");
		options.addOption("logdir", true, "log directory (default logs)");
		options.addOption("state", true, "workflow state of new resources: draft, curation or publish (default draft)");
		options.addOption("externalid", true, "URI of the external identifier property");
		options.addOption("file", true, "ETL only this file");
		options.addOption("deetl", true, "delete the resources loaded from this file (its name)");
		options.addOption("mapclass", true, "generate the map of this class URI into the map directory");
		CommandLine cmd = new GnuParser().parse(options, args);

		// -mapclass with -mapdir wins over every other option, and the map is written as
		// <mapdir>/<class identifier>.rdf.
		if (cmd.hasOption("mapclass") && cmd.hasOption("mapdir")) {
			EIClassInspector inspector = new EIClassInspector(EIURI.create(cmd.getOptionValue("mapclass")));
			MapGenerator generator = new MapGenerator();
			inspector.addGenerator(generator);
			inspector.generate();
			String mapFile = cmd.getOptionValue("mapdir") + File.separator + inspector.getIdentifier() + ".rdf";
			generator.serialize(mapFile);
			logger.info("Map written to " + mapFile);
			return;
		}
		// ETL needs -mapdir plus -datadir or -file; -deetl alone also passes, as long as -url,
		// -user and -password are all given.
		boolean etl = cmd.hasOption("mapdir") && (cmd.hasOption("datadir") || cmd.hasOption("file"));
		if (!cmd.hasOption("url") || !cmd.hasOption("user") || !cmd.hasOption("password")
				|| !(etl || cmd.hasOption("deetl"))) {
			new HelpFormatter().printHelp("ETLCommand", options, true);
			return;
		}

		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ETLConfig.class);
		EIModelProvider modelProvider = context.getBean(EIModelProvider.class);
		// The URL reaches the provider as one properties line: -url X gives the text
		// "datatools.network.url=X" ending in a newline.
		DatatoolsConfiguration config = new DatatoolsConfiguration(
				new StringReader("datatools.network.url=" + cmd.getOptionValue("url") + "\n"));
		RepoService repo = new RepoService(new RESTRepositoryProvider(config, new JenaEIInstanceFactory(modelProvider)),
				modelProvider);
		repo.login(cmd.getOptionValue("user"), cmd.getOptionValue("password"));
		try {
			// -deetl takes precedence over ETL when both are given, and its return still runs the
			// finally block.
			if (cmd.hasOption("deetl")) {
				new DeETLOrchestrator(repo, cmd.getOptionValue("deetl")).doDeETL();
				return;
			}
			// With -file the data directory is passed as an empty string, so -datadir is ignored.
			// The state defaults to draft, and a missing -externalid becomes EIURI.NULL_EIURI.
			ETLInputs inputs = new ETLInputs(cmd.getOptionValue("file") != null ? "" : cmd.getOptionValue("datadir"),
					cmd.getOptionValue("mapdir"), cmd.getOptionValue("logdir"),
					Loader.Promote.getPromote(cmd.getOptionValue("state", "draft")),
					cmd.hasOption("externalid") ? EIURI.create(cmd.getOptionValue("externalid")) : EIURI.NULL_EIURI);
			logger.info("ETL inputs:\n" + inputs);
			ETLOrchestrator orchestrator = new ETLOrchestrator(repo, inputs);
			if (cmd.hasOption("file")) {
				orchestrator.doETL(cmd.getOptionValue("file"));
			} else {
				orchestrator.doETL();
			}
			// Statistics are printed only for ETL runs.
			orchestrator.printStatistics();
		} finally {
			repo.logout();
			context.close();
		}
	}
}
