// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.authentication;

import com.inet.id.GUID;

/** The login of one session. */
public class LoginProcessor {

    private final GUID userAccountID;

    public LoginProcessor( GUID userAccountID ) {
        this.userAccountID = userAccountID;
    }

    public GUID getUserAccountID() {
        return userAccountID;
    }
}
