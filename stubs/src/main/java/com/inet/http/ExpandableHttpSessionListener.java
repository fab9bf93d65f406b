// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.http;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Tracks the live HTTP sessions; the host adds it to its servlet context. */
public class ExpandableHttpSessionListener implements HttpSessionListener {

    private static final Set<HttpSession> SESSIONS = ConcurrentHashMap.newKeySet();

    /** @return the live sessions; those of a stopped server are dropped */
    public static Collection<HttpSession> getActiveSessions() {
        SESSIONS.removeIf( session -> {
            try {
                session.getLastAccessedTime();
                return false;
            } catch( IllegalStateException gone ) {
                return true;
            }
        } );
        return new ArrayList<>( SESSIONS );
    }

    @Override
    public void sessionCreated( HttpSessionEvent event ) {
        SESSIONS.add( event.getSession() );
    }

    @Override
    public void sessionDestroyed( HttpSessionEvent event ) {
        SESSIONS.remove( event.getSession() );
    }
}
