// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.authentication.base;

import com.inet.authentication.LoginProcessor;

import jakarta.servlet.http.HttpSession;

/** Finds the login of a session. */
public class LoginManager {

    /** The session attribute the host keeps the login in. */
    public static final String SESSION_ATTRIBUTE = "loginProcessor";

    /**
     * @param session an HTTP session
     * @return its login, null if nobody is logged in
     */
    public static LoginProcessor getLoginProcessor( HttpSession session ) {
        try {
            return (LoginProcessor)session.getAttribute( SESSION_ATTRIBUTE );
        } catch( IllegalStateException invalidated ) {
            return null;
        }
    }
}
