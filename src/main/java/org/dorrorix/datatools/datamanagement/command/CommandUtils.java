package org.dorrorix.datatools.datamanagement.command;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.common.util.nodeinfo.NodeConfig;
import org.dorrorix.services.nodeinfo.NewNodeRegistryProvider;
import org.dorrorix.services.repository.RepositoryProviderException;

/**
 * Runs a bulk command against one site (its -repo option) or against every site the node registry
 * lists (dorrorix.ui.search.node.registry.url), each node's repository taking the place of -repo.
 */
public class CommandUtils {

    private static final Log logger = LogFactory.getLog(CommandUtils.class);
    /** a node's repository, below the node URL (as the node registry's pings reach its SPARQL endpoint) */
    static final String REPOSITORY_PATH = "repository";

    /**
     * Set up, validate (usage on standard output when invalid), confirm, log in, change, log out.
     * @return whether the changes were made
     */
    public static boolean execute(AbstractBulkCommand cmd, String[] args) throws ParseException,
            RepositoryProviderException, IOException {
        cmd.setupCommand(args);
        if (!cmd.validateParams()) {
            new HelpFormatter().printHelp(cmd.getClass().getSimpleName(), cmd.options);
            return false;
        }
        if (!cmd.askIfContinue()) {
            logger.info("Cancelled; nothing changed at " + cmd.repo);
            return false;
        }
        // connect is outside the try, so if login fails, performChanges and disconnect are both
        // skipped. Once connected, logout runs even when performChanges throws.
        cmd.connect();
        try {
            cmd.performChanges();
        } finally {
            cmd.disconnect();
        }
        return true;
    }

    /** Runs the command at every site with the same arguments; a failing site is logged and skipped. */
    public static void executeForAllSites(AbstractBulkCommand cmd, String[] args) {
        List<NodeConfig> nodes;
        try {
            nodes = new NewNodeRegistryProvider().getAllNodeConfigs();
        } catch (Exception e) {
            logger.error("Could not read the sites from the node registry: " + e);
            return;
        }
        // A null list is logged and ends the run, just like a registry error.
        if (nodes == null) {
            logger.error("The node registry gave no list of sites");
            return;
        }
        // The same command object serves every site. Each execute parses again and reassigns its
        // fields, and the operator confirms each site separately.
        for (NodeConfig node : nodes) {
            String url = node.getNodeUrlString();
            // For example, node URL "N" and node URL "N/" both give "N/repository".
            String repo = (url.endsWith("/") ? url : url + "/") + REPOSITORY_PATH;
            try {
                execute(cmd, siteArgs(args, repo));
            } catch (Exception e) {
                logger.error("Site " + repo + " failed: " + e);
            }
        }
    }

    /** The arguments with -repo set to the site's repository. */
    static String[] siteArgs(String[] args, String repo) {
        List<String> out = new ArrayList<String>();
        // Drops "-repo" or "--repo" together with the value after it, then appends the site's
        // value. For example, "-repo R -t T" with site S gives "-t T -repo S".
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-" + AbstractBulkCommand.REPO_OPTION) || args[i].equals("--" + AbstractBulkCommand.REPO_OPTION)) {
                i++;
            } else {
                out.add(args[i]);
            }
        }
        out.add("-" + AbstractBulkCommand.REPO_OPTION);
        out.add(repo);
        return out.toArray(new String[out.size()]);
    }
}
