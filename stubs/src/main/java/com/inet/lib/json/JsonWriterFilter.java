// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.json;

/** Options for writing JSON. */
public enum JsonWriterFilter {
    /** null values are left out */
    EXCLUDE_NULL
}
