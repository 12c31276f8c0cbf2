package org.dorrorix.search.provider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of search results for a request, with the total number of matches.
 */
public class SearchResultSet implements Serializable {

    public static final long serialVersionUID = 1L;

    private SearchRequest request;
    /**
     * Both stay 0 until set. For example, a page of 10 results starting at the 21st of 57 matches
     * has startIndex 20 and totalCount 57.
     */
    private int totalCount;
    private int startIndex;
    /**
     * Created here rather than in a constructor, so getResults never returns null, even after the
     * no-argument constructor.
     */
    private List<SearchResult> results = new ArrayList<SearchResult>();

    /**
     * Constructor for serialization
     */
    public SearchResultSet() {
    }

    public SearchResultSet(SearchRequest request) {
        this.request = request;
    }

    public SearchRequest getRequest() {
        return request;
    }

    /**
     * @return the number of matches, over all pages
     */
    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * @return the index of the first result of this page among all matches
     */
    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    /**
     * @return the results of this page (never null; may be added to)
     */
    public List<SearchResult> getResults() {
        return results;
    }
}
