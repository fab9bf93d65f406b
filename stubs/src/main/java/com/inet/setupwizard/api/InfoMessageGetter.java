// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.setupwizard.api;

/** Gives a message when asked. */
@FunctionalInterface
public interface InfoMessageGetter {

    String getMessage();
}
