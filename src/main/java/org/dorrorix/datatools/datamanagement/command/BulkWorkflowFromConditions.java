/*
 * Runs one workflow transition over matching resources from the command line. main hands a new
 * instance to CommandUtils. validateParams stores the options, and askIfContinue logs the filters
 * before the base confirmation prompt. performChanges asks the provider to transition everything
 * in a single call and logs each URI it returns.
 */
package org.dorrorix.datatools.datamanagement.command;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.repository.RepositoryProviderException;

/**
 * Command-line tool that moves along the workflow transition -t every resource in the transition's
 * initial state that meets the conditions: of type -type, having predicate -p with object -o (each
 * optional; an absent one matches any).
 */
public class BulkWorkflowFromConditions extends AbstractBulkCommand {

    static final Log logger = LogFactory.getLog(BulkWorkflowFromConditions.class);

    private EIURI type;
    private EIURI predicate;
    private String object;
    private EIURI transition;

    @Override
    protected void setupCommand(String[] args) throws ParseException {
        // The base registers -repo, -user and -password first; parsing must come after all options
        // are added, or GnuParser rejects -t and the others as unrecognised.
        super.setupCommand(args);
        options.addOption("t", true, "workflow transition URI");
        options.addOption("type", true, "type (class URI) of the resources (default: any)");
        options.addOption("p", true, "predicate URI the resources have (default: any)");
        options.addOption("o", true, "object of that predicate, URI or literal (default: any)");
        CommandLineParser parser = new GnuParser();
        command = parser.parse(options, args);
    }

    @Override
    protected boolean validateParams() {
        // -t is the only option this command requires; without it, or without a base option, the
        // command is rejected.
        if (!super.validateParams() || !command.hasOption("t")) {
            return false;
        }
        transition = EIURI.create(command.getOptionValue("t"));
        // uriOption leaves type and predicate null when absent; the log shows such a value as
        // "any", and the provider receives null.
        type = uriOption("type");
        predicate = uriOption("p");
        // The object stays a raw String because it may be a URI or a literal; it is null when -o
        // is absent.
        object = command.getOptionValue("o");
        return true;
    }

    @Override
    protected boolean askIfContinue() throws IOException {
        logger.info("=============================================================");
        logger.info("Using the following information:");
        logger.info("Transition: " + transition);
        logger.info("Type: " + (type == null ? "any" : type));
        logger.info("Predicate: " + (predicate == null ? "any" : predicate));
        logger.info("Object: " + (object == null ? "any" : object));
        return super.askIfContinue();
    }

    @Override
    protected void performChanges() throws IOException, RepositoryProviderException {
        activityLogger.info("Executing data migration at site: " + repo);
        activityLogger.info("Change: workflow transition " + transition);
        activityLogger.info("========================================================");
        // The transition is wrapped as an entity with an empty label, so only its URI comes from
        // the command line.
        List<EIURI> moved = provider.transitionByConditions(sessionId, type, predicate, object,
                EIEntity.create(transition, ""));
        for (EIURI uri : moved) {
            activityLogger.info("Moved: " + uri);
        }
        // The count is the size of the returned list, e.g. three "Moved:" lines are followed by
        // "Resources moved: 3".
        activityLogger.info("Resources moved: " + moved.size());
        activityLogger.info("========================================================");
    }

    public static void main(String[] args) throws ParseException, RepositoryProviderException, IOException {
        CommandUtils.execute(new BulkWorkflowFromConditions(), args);
    }
}
