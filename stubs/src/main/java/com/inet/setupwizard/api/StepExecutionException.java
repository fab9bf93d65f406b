// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.setupwizard.api;

/** A setup step failed. */
public class StepExecutionException extends Exception {

    public StepExecutionException( String message, Throwable cause ) {
        super( message, cause );
    }
}
