package org.dorrorix.search.provider;

import java.io.IOException;

/**
 * A source of search results and counts for {@link SearchRequest}s.
 */
public interface SearchProvider {

    /**
     * @return one page of the resources matching the request
     */
    SearchResultSet query(SearchRequest request) throws IOException;

    /**
     * @return the number of matching resources per resource type: top-level types, and for a
     *         request bound to a type its superclasses and subclasses
     */
    ClassCountResult getResourceCount(SearchRequest request);

    /**
     * @return the number of matching resources per resource provider type (lab, core, ...)
     */
    ClassCountResult getProviderTypeCount(SearchRequest request);
}
