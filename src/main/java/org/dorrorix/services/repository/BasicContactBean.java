package org.dorrorix.services.repository;

import org.dorrorix.services.tributary.Person;

/**
 * A plain contact message: the request description (or the text template with the common
 * placeholders filled in) is the body.
 */
public class BasicContactBean extends ContactBean {
    private static final long serialVersionUID = 1L;

    public BasicContactBean(Person fromInfo, ContactRequestDetailInfo requestDetailInfo,
            String subject, ResourceFacet facet) {
        // Passing false means this kind of message never sends a copy to the sender.
        super(fromInfo, requestDetailInfo, subject, facet, false);
    }
}
