// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.plugin;

import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.help.HelpProviderImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Collects the help entries of the plug-ins. */
public class HelpProviderContainer {

    private final List<HelpProviderImpl> entries = new CopyOnWriteArrayList<>();

    public void add( HelpProviderImpl entry ) {
        entries.add( entry );
    }

    /**
     * @param user a user
     * @return the entries that user may see
     */
    public List<HelpProviderImpl> getEntries( GUID user ) {
        return entries.stream().filter( e -> e.getPermissions().length == 0
                                             || ( user != null && SystemPermissionChecker.hasAnyPermission( user, e.getPermissions() ) ) ).toList();
    }
}
