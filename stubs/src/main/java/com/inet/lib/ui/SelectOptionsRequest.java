// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.ui;

/** A request for a page of choices. */
public class SelectOptionsRequest {

    private String searchTerm;

    private int currentSize;

    private int chunkSize = 50;

    public String getSearchTerm() {
        return searchTerm;
    }

    public int getCurrentSize() {
        return currentSize;
    }

    public int getChunkSize() {
        return chunkSize;
    }
}
