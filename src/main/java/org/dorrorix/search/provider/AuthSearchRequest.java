package org.dorrorix.search.provider;

import org.dorrorix.model.EIURI;

/**
 * A search request of a logged-in user against the repository itself: besides the type binding and
 * the page (start index, max results) of {@link SearchRequest}, it can restrict the resources to a
 * workflow state and to those referring to a lab.
 */
public class AuthSearchRequest extends SearchRequest {

    public static final long serialVersionUID = 1L;

    /**
     * The inherited equals, hashCode and toURLParams ignore workflowState and lab, so requests
     * differing only in them compare equal and print alike.
     */
    private EIURI workflowState;
    private EIURI lab;

    public AuthSearchRequest() {
    }

    public EIURI getWorkflowState() {
        return workflowState;
    }

    public void setWorkflowState(EIURI workflowState) {
        this.workflowState = workflowState;
    }

    public EIURI getLab() {
        return lab;
    }

    public void setLab(EIURI lab) {
        this.lab = lab;
    }
}
