/*
 * Deletes from one site's repository the triples that have the given predicate, optionally only
 * for one subject, as a bulk command run by CommandUtils.execute. setupCommand parses the options,
 * validateParams fills the two fields, askIfContinue logs them for confirmation, and
 * performChanges makes a single deleteTriples call.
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

/**
 * Command-line tool that deletes the triples with predicate -p, optionally only those of -s (subject).
 */
public class DeleteTriplesByPredicate extends AbstractBulkCommand {

    static final Log logger = LogFactory.getLog(DeleteTriplesByPredicate.class);

    private EIURI subject;
    private EIURI predicate;

    @Override
    protected void setupCommand(String[] args) throws ParseException {
        // The parent's setup comes first; the two options are added to its options object before
        // the parse, so GnuParser accepts them.
        super.setupCommand(args);
        options.addOption("s", true, "subject URI (default: any)");
        options.addOption("p", true, "predicate URI");
        CommandLineParser parser = new GnuParser();
        command = parser.parse(options, args);
    }

    @Override
    protected boolean validateParams() {
        // The predicate is mandatory; a missing -p fails validation, so only the usage is printed.
        if (!super.validateParams() || !command.hasOption("p")) {
            return false;
        }
        // An absent -s leaves subject null, which is logged as "any".
        subject = uriOption("s");
        predicate = EIURI.create(command.getOptionValue("p"));
        return true;
    }

    @Override
    protected boolean askIfContinue() throws IOException {
        logger.info("=============================================================");
        logger.info("Using the following information:");
        logger.info("Subject: " + (subject == null ? "any" : subject));
        logger.info("Predicate: " + predicate);
        return super.askIfContinue();
    }

    @Override
    protected void performChanges() throws IOException, RepositoryProviderException {
        activityLogger.info("Executing data migration at site: " + repo);
        activityLogger.info("Change: deleting triples with predicate " + predicate);
        activityLogger.info("========================================================");
        // No object filter is given (null), and the case flag is true, the same value the other
        // commands pass when -ic is absent; n is logged as the count of deleted triples.
        int n = provider.deleteTriples(sessionId, subject, predicate, null, true);
        activityLogger.info("Triples deleted: " + n);
        activityLogger.info("========================================================");
    }

    public static void main(String[] args) throws ParseException, RepositoryProviderException, IOException {
        // A cancelled or invalid run returns false from execute, which is ignored here.
        CommandUtils.execute(new DeleteTriplesByPredicate(), args);
    }
}
