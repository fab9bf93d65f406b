// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

/** Runs the current thread as another user until closed. */
public class UserAccountScope implements AutoCloseable {

    private final GUID previous;

    private UserAccountScope( GUID user ) {
        previous = UserManager.getInstance().getCurrentUserAccountID();
        UserManager.setCurrentUserAccountID( user );
    }

    public static UserAccountScope create( GUID user ) {
        return new UserAccountScope( user );
    }

    public static UserAccountScope createPrivileged() {
        return new UserAccountScope( UserManager.PRIVILEGED_ACCOUNT_ID );
    }

    @Override
    public void close() {
        UserManager.setCurrentUserAccountID( previous );
    }
}
