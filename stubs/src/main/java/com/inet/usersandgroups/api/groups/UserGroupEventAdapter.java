// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.usersandgroups.api.groups;

/** Hears of group changes; override what is needed. */
public class UserGroupEventAdapter {

    public void groupDeleted( UserGroupInfo groupInfo ) {
    }
}
