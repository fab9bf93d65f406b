// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.search.command;

/** One search: a field, an operator and a term. */
public class SearchCommand {

    private final String term;

    public SearchCommand( String field, SearchCondition.SearchTermOperator operator, String term ) {
        this.term = term;
    }

    public String getTerm() {
        return term;
    }
}
