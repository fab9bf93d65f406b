// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.search;

/** One search hit. */
public class SearchResultEntry {

    private final Object id;

    private final String firstLine;

    private final String secondLine;

    public SearchResultEntry( Object id, String firstLine, String secondLine ) {
        this.id = id;
        this.firstLine = firstLine;
        this.secondLine = secondLine;
    }

    public Object getId() {
        return id;
    }

    public String getFirstResultLine() {
        return firstLine;
    }

    public String getSecondResultLine() {
        return secondLine;
    }
}
