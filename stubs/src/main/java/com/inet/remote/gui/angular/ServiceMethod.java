// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.remote.gui.angular;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * A method the client calls by name. Type 1 takes a JSON body as I and answers O as JSON; type 2 writes the
 * response itself.
 */
public abstract class ServiceMethod<I, O> {

    public abstract String getMethodName();

    public abstract short getMethodType();

    public abstract O invoke( HttpServletRequest req, HttpServletResponse resp, I data ) throws IOException;
}
