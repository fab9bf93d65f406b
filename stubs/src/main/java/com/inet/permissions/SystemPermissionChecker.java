// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.permissions;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/** Checks the permissions of users. */
public class SystemPermissionChecker {

    /**
     * @param permission the permission
     * @return true if the current user holds it
     */
    public static boolean checkAccess( Permission permission ) {
        GUID user = UserManager.getInstance().getCurrentUserAccountID();
        return user != null && hasAnyPermission( user, permission );
    }

    /**
     * @param userID the user
     * @param permissions the permissions
     * @return true if the user holds any of them; the privileged account holds all
     */
    public static boolean hasAnyPermission( GUID userID, Permission... permissions ) {
        if( userID == UserManager.PRIVILEGED_ACCOUNT_ID ) {
            return true;
        }
        UserAccount account = UserManager.getInstance().getUserAccount( userID );
        if( account == null ) {
            return false;
        }
        for( Permission permission : permissions ) {
            if( account.getPermissions().contains( permission.getName() ) ) {
                return true;
            }
        }
        return false;
    }
}
