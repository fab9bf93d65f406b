// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.plugin.help;

import com.inet.permissions.Permission;

/** A help entry of a plug-in, shown to users with one of its permissions. */
public class HelpProviderImpl {

    private final String pluginId;

    private final int helpId;

    private final Permission[] permissions;

    public HelpProviderImpl( String pluginId, int helpId, boolean internal, Permission[] permissions ) {
        this.pluginId = pluginId;
        this.helpId = helpId;
        this.permissions = permissions;
    }

    public String getPluginId() {
        return pluginId;
    }

    public int getHelpId() {
        return helpId;
    }

    public Permission[] getPermissions() {
        return permissions;
    }
}
