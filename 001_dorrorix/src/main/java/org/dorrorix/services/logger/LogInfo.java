package org.dorrorix.services.logger;

import org.dorrorix.model.EIURI;
import org.dorrorix.services.util.CommonServicesUtil;

/**
 * Base type for the entries the loggers of this package queue; the record itself (checkForNull,
 * the XML columns) is the search logging one.
 */
public abstract class LogInfo extends org.dorrorix.search.logging.LogInfo {

    /**
     * A user id is the user's URI in the repository of the user's institution, so the node URL
     * of that URI names the institution; "null" when there is no user or the id is not a URI.
     */
    protected String institutionOf(String userId) {
        return checkForNull(userId == null ? null : CommonServicesUtil.getHostUrlFromInstanceURI(EIURI.create(userId)));
    }
}
