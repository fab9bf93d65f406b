// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.search;

import java.util.List;

/** The entries a search found. */
public class SearchResult {

    private final List<SearchResultEntry> entries;

    public SearchResult( List<SearchResultEntry> entries ) {
        this.entries = entries;
    }

    public List<SearchResultEntry> getEntries() {
        return entries;
    }
}
