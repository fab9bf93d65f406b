// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.authentication;

import com.inet.usersandgroups.api.user.UserAccount;

/** Hears of logins and logouts. */
public interface LoginListener {

    void userLoggedIn( UserAccount user, LoginProcessor loginProcessor );

    void userLoggedOut( UserAccount user );
}
