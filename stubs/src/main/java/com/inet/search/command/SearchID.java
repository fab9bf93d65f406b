// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.search.command;

/** Names a search. */
public class SearchID {

    private final String id;

    public SearchID( String id ) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
