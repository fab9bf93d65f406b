// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.http.servlet;

import com.inet.lib.util.Scope;

import java.util.Locale;

/** The locale of the client served by the current thread. */
public class ClientLocale {

    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    /** @return the locale of this thread, the default locale if none is set */
    public static Locale getThreadLocale() {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * @param locale the locale for this thread until the scope is closed
     * @return the scope
     */
    public static Scope scope( Locale locale ) {
        Locale previous = LOCALE.get();
        LOCALE.set( locale );
        return () -> LOCALE.set( previous );
    }
}
