/*
 * Launcher whose main builds one SwapObjectAndSubject command and hands it, with the unparsed
 * arguments, to CommandUtils.executeForAllSites.
 */
package org.dorrorix.datatools.datamanagement.command.allsites;

import java.io.IOException;

import org.apache.commons.cli.ParseException;
import org.dorrorix.datatools.datamanagement.command.CommandUtils;
import org.dorrorix.datatools.datamanagement.command.SwapObjectAndSubject;
import org.dorrorix.services.repository.RepositoryProviderException;

public class SwapObjectAndSubjectAllSites {

    /**
     * The tp and op options are read by SwapObjectAndSubject, not by this class.
     */
    public static void main(String[] args) throws ParseException, RepositoryProviderException, IOException {
        CommandUtils.executeForAllSites(new SwapObjectAndSubject(), args);
    }
    
}
