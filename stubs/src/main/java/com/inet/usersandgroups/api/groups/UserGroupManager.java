// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The groups of the users file. */
public class UserGroupManager {

    private static final UserGroupManager INSTANCE = new UserGroupManager();

    private final List<UserGroupEventAdapter> listeners = new CopyOnWriteArrayList<>();

    public static UserGroupManager getInstance() {
        return INSTANCE;
    }

    public static UserGroupManager getRecoveryEnabledInstance() {
        return INSTANCE;
    }

    /**
     * @param userID a user
     * @return the user's direct groups, and the all-users group
     */
    public Collection<UserGroupInfo> getGroupsForUser( GUID userID ) {
        List<UserGroupInfo> result = new ArrayList<>();
        UserAccount user = UsersAndGroups.users().get( userID );
        if( user != null ) {
            UsersAndGroups.groups().values().stream()
                          .filter( g -> g.getID().equals( UsersAndGroups.GROUPID_ALLUSERS ) || user.getGroupIDs().contains( g.getID() ) )
                          .forEach( result::add );
        }
        return result;
    }

    public UserGroupInfo getGroup( GUID id ) {
        return id == null ? null : UsersAndGroups.groups().get( id );
    }

    /**
     * @param group a group
     * @return its name with the names of its parents, as "Parent / Child"
     */
    public String getFullDisplayName( UserGroupInfo group ) {
        UserGroupInfo parent = getGroup( group.getParentID() );
        return parent == null ? group.getDisplayName() : getFullDisplayName( parent ) + " / " + group.getDisplayName();
    }

    public GroupSearchEngine getSearchEngine() {
        return new GroupSearchEngine();
    }

    public void registerListener( UserGroupEventAdapter listener ) {
        listeners.add( listener );
    }

    /**
     * Deletes a group and tells the listeners.
     * @param id the group
     */
    public void deleteGroup( GUID id ) {
        UserGroupInfo group = UsersAndGroups.groups().remove( id );
        if( group != null ) {
            listeners.forEach( l -> l.groupDeleted( group ) );
        }
    }
}
