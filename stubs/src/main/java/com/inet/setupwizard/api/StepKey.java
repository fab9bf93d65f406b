// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.setupwizard.api;

/** Names a setup step. */
public class StepKey {

    private final String key;

    public StepKey( String key ) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
