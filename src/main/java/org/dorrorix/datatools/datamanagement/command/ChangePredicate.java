/*
 * Replaces one predicate by another across the triples of one site's repository, optionally only
 * for one subject and one object, as a bulk command run by CommandUtils.execute. setupCommand
 * declares and parses the options, validateParams copies them into the fields, askIfContinue logs
 * them before the confirmation, and performChanges passes them to the provider in one
 * replacePredicate call between connect and disconnect. The fields are only filled once
 * validateParams has returned true, so the later steps depend on that order.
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
 * Command-line tool that replaces the predicate -op (original) by -tp (target) in the triples
 * matching the optional -s (subject) and -o (object, a resource URI or literal text); -ic compares
 * literals ignoring case.
 */
public class ChangePredicate extends AbstractBulkCommand {

    static final Log logger = LogFactory.getLog(ChangePredicate.class);

    private EIURI subject;
    private EIURI originalPredicate;
    private EIURI targetPredicate;
    private String object;
    private boolean caseSensitive;

    @Override
    protected void setupCommand(String[] args) throws ParseException {
        // The parent runs first because the addOption calls below add to its options object, and
        // the parse must come after all of them; GnuParser rejects any option it was not given as
        // unrecognized.
        super.setupCommand(args);
        options.addOption("s", true, "subject URI (default: any)");
        options.addOption("op", true, "original predicate");
        options.addOption("tp", true, "target predicate");
        options.addOption("o", true, "object, URI or literal (default: any)");
        options.addOption("ic", false, "ignore case of literals");
        CommandLineParser parser = new GnuParser();
        command = parser.parse(options, args);
    }

    @Override
    protected boolean validateParams() {
        // Both predicates are mandatory; returning false makes CommandUtils.execute print the
        // usage and stop before anything is confirmed or changed.
        if (!super.validateParams() || !command.hasOption("op") || !command.hasOption("tp")) {
            return false;
        }
        // A null subject is shown as "any" by askIfContinue and is passed on unchanged to the
        // provider.
        subject = uriOption("s");
        originalPredicate = EIURI.create(command.getOptionValue("op"));
        targetPredicate = EIURI.create(command.getOptionValue("tp"));
        // The object stays a plain string because it may be a resource URI or literal text;
        // commons-cli returns null when -o is absent, which askIfContinue logs as "any".
        object = command.getOptionValue("o");
        // -ic is a flag without a value, so caseSensitive is true unless it is given; for example
        // "-ic" yields false.
        caseSensitive = !command.hasOption("ic");
        return true;
    }

    @Override
    protected boolean askIfContinue() throws IOException {
        logger.info("=============================================================");
        logger.info("Using the following information:");
        logger.info("Subject: " + (subject == null ? "any" : subject));
        logger.info("Original predicate: " + originalPredicate);
        logger.info("Target predicate: " + targetPredicate);
        // The case note is only appended when an object was given, since with no object there is
        // no literal to compare.
        logger.info("Object: " + (object == null ? "any" : object + (caseSensitive ? "" : " (ignoring case)")));
        return super.askIfContinue();
    }

    @Override
    protected void performChanges() throws IOException, RepositoryProviderException {
        activityLogger.info("Executing data migration at site: " + repo);
        activityLogger.info("Change: replacing predicate " + originalPredicate + " by " + targetPredicate);
        activityLogger.info("========================================================");
        // All filters go in one call with the current session; null subject or object are passed
        // as they are, and n is the count the provider returns, written to the activity log.
        int n = provider.replacePredicate(sessionId, subject, originalPredicate, targetPredicate, object, caseSensitive);
        activityLogger.info("Triples changed: " + n);
        activityLogger.info("========================================================");
    }

    public static void main(String[] args) throws ParseException, RepositoryProviderException, IOException {
        // The boolean from execute is ignored, so an invalid or cancelled run still ends main
        // normally.
        CommandUtils.execute(new ChangePredicate(), args);
    }
}
