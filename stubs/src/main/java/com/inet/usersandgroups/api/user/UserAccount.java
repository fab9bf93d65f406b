// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

import java.util.Set;

/** A user of the users file. */
public class UserAccount {

    private final GUID id;

    private final String name;

    private final String displayName;

    private final String password;

    private final Set<GUID> groups;

    private final Set<String> permissions;

    private final long lastModified = System.currentTimeMillis();

    public UserAccount( GUID id, String name, String displayName, String password, Set<GUID> groups, Set<String> permissions ) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.password = password;
        this.groups = groups;
        this.permissions = permissions;
    }

    public GUID getID() {
        return id;
    }

    /** @return the login name */
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isActive() {
        return true;
    }

    public UserAccountType getAccountType() {
        return UserAccountType.Standard;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * @param candidate a password
     * @return true if it is this user's
     */
    public boolean checkPassword( String candidate ) {
        return password.equals( candidate );
    }

    /** @return the IDs of the user's direct groups */
    public Set<GUID> getGroupIDs() {
        return groups;
    }

    /** @return the names of the user's system permissions */
    public Set<String> getPermissions() {
        return permissions;
    }
}
