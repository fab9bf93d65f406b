// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** The users of the users file, and the user the current thread runs as. */
public class UserManager {

    /** The account that setup and system tasks run as. */
    public static final GUID PRIVILEGED_ACCOUNT_ID = new GUID( "privilegedaccount" );

    private static final UserManager INSTANCE = new UserManager();

    private static final ThreadLocal<GUID> CURRENT = new ThreadLocal<>();

    private final List<UserEventAdapter> listeners = new CopyOnWriteArrayList<>();

    public static UserManager getInstance() {
        return INSTANCE;
    }

    public static UserManager getRecoveryEnabledInstance() {
        return INSTANCE;
    }

    /** @param user the user this thread runs as, null for nobody */
    public static void setCurrentUserAccountID( GUID user ) {
        CURRENT.set( user );
    }

    public GUID getCurrentUserAccountID() {
        return CURRENT.get();
    }

    public UserAccount getCurrentUserAccount() {
        GUID id = CURRENT.get();
        return id == null ? null : getUserAccount( id );
    }

    public UserAccount getUserAccount( GUID id ) {
        return UsersAndGroups.users().get( id );
    }

    /**
     * @param login a login name
     * @return that user or null
     */
    public UserAccount getUserAccountByName( String login ) {
        return UsersAndGroups.users().values().stream().filter( u -> u.getName().equals( login ) ).findFirst().orElse( null );
    }

    public void registerListener( UserEventAdapter listener ) {
        listeners.add( listener );
    }

    /**
     * Deletes a user and tells the listeners.
     * @param id the user
     */
    public void deleteUserAccount( GUID id ) {
        UserAccount account = UsersAndGroups.users().remove( id );
        if( account != null ) {
            listeners.forEach( l -> l.userAccountDeleted( account ) );
        }
    }

    /**
     * @param term part of a login or display name, "" for all
     * @param filters unused
     * @param fields unused
     * @param max the most entries returned
     * @param searchID the search
     * @return the matching users by display name
     */
    public SearchResult searchAsUser( String term, List<?> filters, List<?> fields, int max, SearchID searchID ) {
        String lower = term.toLowerCase( Locale.ROOT );
        return new SearchResult( UsersAndGroups.users().values().stream()
                    .filter( u -> u.getName().toLowerCase( Locale.ROOT ).contains( lower ) || u.getDisplayName().toLowerCase( Locale.ROOT ).contains( lower ) )
                    .sorted( Comparator.comparing( UserAccount::getDisplayName, String.CASE_INSENSITIVE_ORDER ) ).limit( max )
                    .map( u -> new SearchResultEntry( u.getID(), u.getDisplayName(), u.getName() ) ).toList() );
    }
}
