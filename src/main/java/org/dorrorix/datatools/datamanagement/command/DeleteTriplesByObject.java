/*
 * Deletes from one site's repository every triple whose object is the given URI or literal,
 * optionally only for one subject and one predicate, as a bulk command run by
 * CommandUtils.execute. Options are declared and parsed in setupCommand, copied into fields by
 * validateParams, logged by askIfContinue before the confirmation, and passed in one deleteTriples
 * call by performChanges. The fields are only set after validation succeeds, so the later steps
 * depend on that order.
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
 * Command-line tool that deletes the triples whose object is -o (a resource URI or literal text),
 * optionally only those of -s (subject) and -p (predicate); -ic compares literals ignoring case.
 */
public class DeleteTriplesByObject extends AbstractBulkCommand {

    static final Log logger = LogFactory.getLog(DeleteTriplesByObject.class);

    private EIURI subject;
    private EIURI predicate;
    private String object;
    private boolean caseSensitive;

    @Override
    protected void setupCommand(String[] args) throws ParseException {
        // The parent's setup runs before this command adds its own options, and the parse comes
        // last so that all of them are known to GnuParser.
        super.setupCommand(args);
        options.addOption("s", true, "subject URI (default: any)");
        options.addOption("p", true, "predicate URI (default: any)");
        options.addOption("o", true, "object, URI or literal");
        options.addOption("ic", false, "ignore case of literals");
        CommandLineParser parser = new GnuParser();
        command = parser.parse(options, args);
    }

    @Override
    protected boolean validateParams() {
        // Only -o is mandatory here; without it validation fails and CommandUtils.execute prints
        // the usage instead of deleting anything.
        if (!super.validateParams() || !command.hasOption("o")) {
            return false;
        }
        // Subject and predicate are both optional filters; each one left null is logged as "any"
        // below.
        subject = uriOption("s");
        predicate = uriOption("p");
        object = command.getOptionValue("o");
        // Literals are compared case-sensitively unless -ic is present.
        caseSensitive = !command.hasOption("ic");
        return true;
    }

    @Override
    protected boolean askIfContinue() throws IOException {
        logger.info("=============================================================");
        logger.info("Using the following information:");
        logger.info("Subject: " + (subject == null ? "any" : subject));
        logger.info("Predicate: " + (predicate == null ? "any" : predicate));
        // No "any" case is needed here because validation guarantees an object.
        logger.info("Object: " + object + (caseSensitive ? "" : " (ignoring case)"));
        return super.askIfContinue();
    }

    @Override
    protected void performChanges() throws IOException, RepositoryProviderException {
        activityLogger.info("Executing data migration at site: " + repo);
        activityLogger.info("Change: deleting triples with object " + object);
        activityLogger.info("========================================================");
        // Null subject or predicate are passed through unchanged, and n, the count the provider
        // returns, goes to the activity log.
        int n = provider.deleteTriples(sessionId, subject, predicate, object, caseSensitive);
        activityLogger.info("Triples deleted: " + n);
        activityLogger.info("========================================================");
    }

    public static void main(String[] args) throws ParseException, RepositoryProviderException, IOException {
        // The result of execute is not checked, so an invalid or cancelled run ends main normally.
        CommandUtils.execute(new DeleteTriplesByObject(), args);
    }
}
