// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.ui;

/** Checks settings; throws ClientMessageException for a bad value. */
@FunctionalInterface
public interface UIValidator {

    void validate( UIValues values );
}
