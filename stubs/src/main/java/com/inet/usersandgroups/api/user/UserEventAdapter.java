// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.usersandgroups.api.user;

/** Hears of user changes; override what is needed. */
public class UserEventAdapter {

    public void userAccountDeleted( UserAccount userAccount ) {
    }
}
