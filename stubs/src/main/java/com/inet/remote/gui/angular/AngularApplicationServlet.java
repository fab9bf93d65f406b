// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.remote.gui.angular;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/** Serves the page of a module at its path. */
public abstract class AngularApplicationServlet {

    private final String path;

    protected AngularApplicationServlet( String path ) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * @param req the request
     * @param res the response
     * @param session the session ID
     * @param segments the path parts after the module path
     * @throws IOException if writing fails
     */
    public abstract void handleGet( HttpServletRequest req, HttpServletResponse res, String session, HashMap<String, String> segments ) throws IOException;
}
