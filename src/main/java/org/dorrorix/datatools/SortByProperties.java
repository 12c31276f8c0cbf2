package org.dorrorix.datatools;

/**
 * What a resource list is ordered by; each names the query variable that holds it.
 */
public enum SortByProperties {
    /**
     * Each variable must be one that getResourceListQuery selects.
     */
    label("l"), type("t"), status("state"), owner("own"), date("date");

    private String variable;

    private SortByProperties(String variable) {
        this.variable = variable;
    }

    public String getVariable() {
        return variable;
    }
}
