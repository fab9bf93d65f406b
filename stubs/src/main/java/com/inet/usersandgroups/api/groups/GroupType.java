// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.usersandgroups.api.groups;

/** Kinds of groups. */
public enum GroupType {
    Standard;

    public String getName() {
        return name();
    }
}
