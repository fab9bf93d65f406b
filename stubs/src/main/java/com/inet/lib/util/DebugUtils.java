// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.util;

/** Debug switch, set by the system property "debug". */
public class DebugUtils {

    public static boolean DEBUG = Boolean.getBoolean( "debug" );
}
