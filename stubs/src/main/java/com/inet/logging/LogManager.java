// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.logging;

/** Creates loggers. */
public class LogManager {

    public static Logger getLogger( String name ) {
        return new Logger( name );
    }
}
