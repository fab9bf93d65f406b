// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.field;

import java.util.List;

/** One page of choices. */
public class SelectOptionResult {

    private final int totalCount;

    private final List<SelectOption> options;

    public SelectOptionResult( int totalCount, List<SelectOption> options ) {
        this.totalCount = totalCount;
        this.options = options;
    }
}
