package com.inet.dashboard;

import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;

/**
 * Adds the dashboard stylesheets to the default theme of the "theme" plugin, dashboard.css before the sprite sheet,
 * as they are added to the "defaulttheme.css" of "remotegui". Only created when "theme" is loaded.
 */
public class DefaultThemeIntegration {

    /**
     * @param spm the plugin manager to register with
     */
    public DefaultThemeIntegration( ServerPluginManager spm ) {
        FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "text/css", new URL[0] );
        combinedFile.add( getClass(), "/com/inet/dashboard/client/css/dashboard.css" );
        combinedFile.add( getClass(), "/com/inet/dashboard/client/css/dashboard-sprites.css" );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "theme", 110, "defaulttheme.css", combinedFile ) );
    }
}
