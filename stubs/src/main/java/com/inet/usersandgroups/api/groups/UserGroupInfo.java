// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.Collection;

/** A group of the users file. */
public class UserGroupInfo {

    private final GUID id;

    private final GUID parentID;

    private final String displayName;

    private final long lastModified = System.currentTimeMillis();

    public UserGroupInfo( GUID id, GUID parentID, String displayName ) {
        this.id = id;
        this.parentID = parentID;
        this.displayName = displayName;
    }

    public GUID getID() {
        return id;
    }

    public GUID getParentID() {
        return parentID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isActive() {
        return true;
    }

    public long getLastModified() {
        return lastModified;
    }

    public GroupType getType() {
        return GroupType.Standard;
    }

    /** @return the users that are direct members; every user is a member of the all-users group */
    public Collection<GUID> getMemberIDs() {
        return UsersAndGroups.users().values().stream()
                             .filter( u -> id.equals( UsersAndGroups.GROUPID_ALLUSERS ) || u.getGroupIDs().contains( id ) )
                             .map( u -> u.getID() ).toList();
    }
}
