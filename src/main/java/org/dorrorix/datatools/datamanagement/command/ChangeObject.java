/*
 * Runs a single object replacement over matching triples from the command line. setupCommand adds
 * its own options after the base ones and parses, and validateParams requires -oo and -to.
 * askIfContinue logs the filters before the base confirmation, and performChanges makes one
 * provider call and logs how many triples it changed.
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
 * Command-line tool that replaces the object -oo (a resource URI or literal text) by -to in the
 * triples matching the optional -s (subject) and -p (predicate); -ic compares literals ignoring case.
 */
public class ChangeObject extends AbstractBulkCommand {

    static final Log logger = LogFactory.getLog(ChangeObject.class);

    private EIURI subject;
    private EIURI predicate;
    private String originalObject;
    private String targetObject;
    private boolean caseSensitive;

    @Override
    protected void setupCommand(String[] args) throws ParseException {
        super.setupCommand(args);
        options.addOption("s", true, "subject URI (default: any)");
        options.addOption("p", true, "predicate URI (default: any)");
        options.addOption("oo", true, "original object (URI or literal)");
        options.addOption("to", true, "target object");
        // -ic takes no argument; only its presence counts.
        options.addOption("ic", false, "ignore case of literals");
        CommandLineParser parser = new GnuParser();
        command = parser.parse(options, args);
    }

    @Override
    protected boolean validateParams() {
        if (!super.validateParams() || !command.hasOption("oo") || !command.hasOption("to")) {
            return false;
        }
        // Subject and predicate stay null when absent, which the log shows as "any".
        subject = uriOption("s");
        predicate = uriOption("p");
        originalObject = command.getOptionValue("oo");
        targetObject = command.getOptionValue("to");
        // caseSensitive is the inverse of -ic: without the flag literals compare exactly, and with
        // it case is ignored.
        caseSensitive = !command.hasOption("ic");
        return true;
    }

    @Override
    protected boolean askIfContinue() throws IOException {
        logger.info("=============================================================");
        logger.info("Using the following information:");
        logger.info("Subject: " + (subject == null ? "any" : subject));
        logger.info("Predicate: " + (predicate == null ? "any" : predicate));
        // The "(ignoring case)" suffix appears only when -ic was given.
        logger.info("Original object: " + originalObject + (caseSensitive ? "" : " (ignoring case)"));
        logger.info("Target object: " + targetObject);
        return super.askIfContinue();
    }

    @Override
    protected void performChanges() throws IOException, RepositoryProviderException {
        activityLogger.info("Executing data migration at site: " + repo);
        activityLogger.info("Change: replacing object " + originalObject + " by " + targetObject);
        activityLogger.info("========================================================");
        // n is the number of changed triples the provider reports, and it is logged as is.
        int n = provider.replaceObject(sessionId, subject, predicate, originalObject, targetObject, caseSensitive);
        activityLogger.info("Triples changed: " + n);
        activityLogger.info("========================================================");
    }

    public static void main(String[] args) throws ParseException, RepositoryProviderException, IOException {
        CommandUtils.execute(new ChangeObject(), args);
    }
}
