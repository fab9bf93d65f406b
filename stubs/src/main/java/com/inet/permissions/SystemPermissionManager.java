// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.permissions;

/** Creates permissions. */
public class SystemPermissionManager {

    /**
     * @param group the permission group
     * @param name the permission name
     * @param parent the parent permission name, may be null
     * @param priority the sort order
     * @param internal whether it is hidden
     * @param anchor the plug-in class
     * @return the permission "group.name"
     */
    public static Permission add( String group, String name, String parent, int priority, boolean internal, Class<?> anchor ) {
        return new Permission( group + "." + name );
    }
}
