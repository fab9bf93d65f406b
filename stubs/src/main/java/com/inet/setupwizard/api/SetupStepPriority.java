// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.setupwizard.api;

/** The order of a setup step; lower runs first. */
public class SetupStepPriority {

    private final int value;

    public SetupStepPriority( int value ) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
