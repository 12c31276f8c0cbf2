/*
 * Command-line tool that reads a target and an original predicate from the options tp and op and
 * logs them for confirmation. It then passes both predicates with the session to the repository
 * provider's swapObjectAndSubject. Each overridden hook calls the AbstractBulkCommand version
 * first, so the shared options and checks still apply. main hands a new instance to
 * CommandUtils.execute.
 */
package org.dorrorix.datatools.datamanagement.command;

import java.io.IOException;

import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.model.EIURI;
import org.dorrorix.services.repository.RepositoryProviderException;

public class SwapObjectAndSubject extends AbstractBulkCommand {
    
    /**
     * Package-level logger for the console summary shown before confirmation; progress during the
     * change goes to the inherited activityLogger instead.
     */
    static final Log logger = LogFactory.getLog(SwapObjectAndSubject.class);

    /**
     * Both predicates are assigned only in validateParams, so they stay null until it has read
     * them.
     */
    private EIURI targetPredicate;
    private EIURI originalPredicate;
    
    @Override
    protected void setupCommand(String[] args) throws ParseException {
        super.setupCommand(args);
        
        // These options must be registered before the parse below, because the parser rejects an
        // unknown option with a ParseException.
        options.addOption("tp", true, "target predicate");
        options.addOption("op", true, "original predicate");
        
        CommandLineParser parser = new GnuParser();
        // Replaces any earlier parse result with one built against the full option set, including
        // tp and op.
        command = parser.parse(options, args);
    }

    @Override
    protected boolean validateParams() {
        if (!super.validateParams()) {
            return false;
        }
        
        if (command.hasOption("tp")) {
            targetPredicate = EIURI.create(command.getOptionValue("tp"));
        } else {
            // Fields are filled in order, so with tp given but op missing, targetPredicate is
            // already set when false is returned.
            return false;
        }
        if (command.hasOption("op")) {
            originalPredicate = EIURI.create(command.getOptionValue("op"));
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean askIfContinue() throws IOException {
        logger.info("=============================================================");
        logger.info("Using the following information:");
        logger.info("Target predicate: " + targetPredicate);
        logger.info("Original predicate: " + originalPredicate);
        return super.askIfContinue();
    }

    @Override
    protected void performChanges() throws IOException,
            RepositoryProviderException {
        activityLogger.info("Executing data migration at site: " + repo);
        activityLogger.info("Change: swapping subject and object");
        activityLogger.info("========================================================");
        this.provider.swapObjectAndSubject(sessionId, targetPredicate, originalPredicate);
        activityLogger.info("========================================================");
    }

    public static void main(String[] args) throws ParseException, RepositoryProviderException, IOException {
        CommandUtils.execute(new SwapObjectAndSubject(), args);
 }

}
