// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.logging;

import java.util.logging.Level;

/** A logger, handed on to java.util.logging. */
public class Logger {

    private final java.util.logging.Logger logger;

    Logger( String name ) {
        logger = java.util.logging.Logger.getLogger( name );
    }

    public void error( Throwable error ) {
        logger.log( Level.SEVERE, String.valueOf( error ), error );
    }

    public void error( String message, Throwable error ) {
        logger.log( Level.SEVERE, message, error );
    }

    public void debug( Throwable error ) {
        logger.log( Level.FINE, String.valueOf( error ), error );
    }
}
