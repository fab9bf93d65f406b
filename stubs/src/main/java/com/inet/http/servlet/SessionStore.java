// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.http.servlet;

/** Knows the root URL the server is reached at. */
public class SessionStore {

    private static volatile String rootURL = "/";

    /** @return the root URL, ending with "/" */
    public static String getRootURL() {
        return rootURL;
    }

    /** @param url the root URL, ending with "/"; set by the host */
    public static void setRootURL( String url ) {
        rootURL = url;
    }
}
