// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.util;

/** String helpers. */
public class StringFunctions {

    /**
     * @param value the text
     * @return true for null or ""
     */
    public static boolean isEmpty( String value ) {
        return value == null || value.isEmpty();
    }

    /**
     * @param error the error
     * @return the message of the error or of its first cause that has one, else the name of its type
     */
    public static String getUserFriendlyErrorMessage( Throwable error ) {
        for( Throwable t = error; t != null; t = t.getCause() ) {
            if( !isEmpty( t.getMessage() ) ) {
                return t.getMessage();
            }
        }
        return error.getClass().getSimpleName();
    }
}
