/*
 * Adds to the shared constants the date pattern that NodeConfig.updateNodeStatus uses to stamp
 * lastHeardFrom on a running report.
 */
package org.dorrorix.common.util.nodeinfo;

import java.io.Serializable;
import java.text.SimpleDateFormat;

public class NodeInfoConstants extends NodeInfoConstantsGwt implements Serializable {

    private static final long serialVersionUID = -7622181096131747194L;

    public static final SimpleDateFormat CONFIG_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss.SSS zzz");
    
}
