// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.search.command;

/** Search conditions. */
public class SearchCondition {

    /** How a term is matched. */
    public enum SearchTermOperator {
        Equals, Contains
    }
}
