/*
 * Launcher whose main builds one DeleteTriplesByObject command and hands it, with the unparsed
 * arguments, to CommandUtils.executeForAllSites.
 */
package org.dorrorix.datatools.datamanagement.command.allsites;

import java.io.IOException;

import org.apache.commons.cli.ParseException;
import org.dorrorix.datatools.datamanagement.command.CommandUtils;
import org.dorrorix.datatools.datamanagement.command.DeleteTriplesByObject;
import org.dorrorix.services.repository.RepositoryProviderException;

public class DeleteTriplesByObjectAllSites {

    /**
     * The arguments pass through untouched, and this class reads no options itself.
     */
    public static void main(String[] args) throws ParseException, RepositoryProviderException, IOException {
        CommandUtils.executeForAllSites(new DeleteTriplesByObject(), args);
    }

}
