// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.logging;

import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named event log kept in memory. Each row holds six standard columns (time, event, user name, user id, text,
 * detail) followed by the caller's data.
 */
public class EventLog<E> {

    private static final Map<String, EventLog<?>> LOGS = new ConcurrentHashMap<>();

    private final List<String[]> rows = new ArrayList<>();

    /**
     * @param name the log name
     * @return the log of that name
     */
    @SuppressWarnings( "unchecked" )
    public static <E> EventLog<E> register( String name ) {
        return (EventLog<E>)LOGS.computeIfAbsent( name, n -> new EventLog<>() );
    }

    /**
     * Stores a row.
     * @param event the event
     * @param user who did it, may be null
     * @param description the text
     * @param detail extra detail, may be null
     * @param data the caller's columns
     */
    public void log( E event, UserAccount user, String description, Object detail, Object[] data ) {
        String[] row = new String[6 + data.length];
        row[0] = String.valueOf( System.currentTimeMillis() );
        row[1] = String.valueOf( event );
        row[2] = user == null ? "" : user.getDisplayName();
        row[3] = user == null ? "" : String.valueOf( user.getID() );
        row[4] = description;
        row[5] = detail == null ? "" : detail.toString();
        for( int i = 0; i < data.length; i++ ) {
            row[6 + i] = data[i] == null ? "" : data[i].toString();
        }
        synchronized( rows ) {
            rows.add( row );
        }
    }

    /** @return a copy of all rows, oldest first */
    public List<String[]> getRows() {
        synchronized( rows ) {
            return new ArrayList<>( rows );
        }
    }
}
