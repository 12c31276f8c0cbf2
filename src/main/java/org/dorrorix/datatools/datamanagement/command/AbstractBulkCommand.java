package org.dorrorix.datatools.datamanagement.command;

import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.datatools.User;
import org.dorrorix.datatools.config.DatatoolsConfiguration;
import org.dorrorix.datatools.jena.RESTRepositoryProvider;
import org.dorrorix.datatools.model.DataToolsEIOntModel;
import org.dorrorix.datatools.provider.RepositoryProvider;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.jena.JenaEIInstanceFactory;
import org.dorrorix.model.jena.JenaEIModelProvider;
import org.dorrorix.security.Session;
import org.dorrorix.services.repository.RepositoryProviderException;

/**
 * A bulk change of the triples of one repository (site), run by {@link CommandUtils}: setupCommand
 * registers the options (a subclass adds its own and parses), validateParams reads them,
 * askIfContinue shows the plan and asks the operator to confirm on standard input, then the
 * command logs in and performChanges writes through the provider.
 * Base options: -repo (repository URL), -user, -password.
 */
public abstract class AbstractBulkCommand {

    static final String REPO_OPTION = "repo";

    private static final Log logger = LogFactory.getLog(AbstractBulkCommand.class);

    protected Options options;
    protected CommandLine command;
    protected final Log activityLogger = LogFactory.getLog("activity");
    /** the repository URL of the site */
    protected String repo;
    protected RepositoryProvider provider;
    protected String sessionId;

    private String user;
    private String password;
    private Session session;

    /** Registers the base options; does not parse (the subclass parses after adding its own). */
    protected void setupCommand(String[] args) throws ParseException {
        options = new Options();
        options.addOption(REPO_OPTION, true, "repository URL");
        options.addOption("user", true, "repository user");
        options.addOption("password", true, "password of the user");
    }

    /** @return false when a base option is missing */
    protected boolean validateParams() {
        // command must already have been parsed by the subclass's setupCommand; while it is null,
        // this throws NullPointerException.
        repo = command.getOptionValue(REPO_OPTION);
        user = command.getOptionValue("user");
        password = command.getOptionValue("password");
        return repo != null && user != null && password != null;
    }

    /** Shows the site and user, then asks on standard input; only "y" or "yes" continues. */
    protected boolean askIfContinue() throws IOException {
        logger.info("Repository: " + repo);
        logger.info("User: " + user);
        logger.info("=============================================================");
        System.out.print("Apply these changes at " + repo + "? (yes/no): ");
        System.out.flush();
        // readLine stops at '\n' or at end of input, and trim also drops a trailing '\r'. Closed
        // input gives "", which cancels.
        String answer = readLine().trim();
        return answer.equalsIgnoreCase("y") || answer.equalsIgnoreCase("yes");
    }

    /** @return the URI an optional option gives, null when it is absent */
    protected EIURI uriOption(String name) {
        // In the subclasses' filters, null stands for "any".
        return command.hasOption(name) ? EIURI.create(command.getOptionValue(name)) : null;
    }

    protected abstract void performChanges() throws IOException, RepositoryProviderException;

    /** Logs in to the repository through the provider. */
    protected void connect() throws IOException {
        // The configuration is read from an empty reader, and only the network URL is set, to
        // repo.
        DatatoolsConfiguration config = new DatatoolsConfiguration(new StringReader(""));
        config.getProperties().setProperty("datatools.network.url", repo);
        provider = new RESTRepositoryProvider(config,
                new JenaEIInstanceFactory(new JenaEIModelProvider(DataToolsEIOntModel.INSTANCE)));
        // If login fails with an exception, session stays null, so disconnect makes no logout
        // call.
        User u = provider.login(user, password);
        sessionId = u.getSessionId();
        session = new Session(sessionId, null, u.getUserName(), u.getUserURI().toString());
    }

    protected void disconnect() {
        // session is cleared after logout, so a second call does nothing.
        if (session != null) {
            provider.logout(session);
            session = null;
        }
    }

    /** One line of standard input, read byte by byte so nothing after it is consumed. */
    private static String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = System.in.read()) != -1 && c != '\n') {
            line.append((char) c);
        }
        return line.toString();
    }
}
