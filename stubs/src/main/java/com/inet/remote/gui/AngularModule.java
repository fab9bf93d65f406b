// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.remote.gui;

import com.inet.permissions.Permission;

import java.net.URL;

/** A module of the web interface. */
public abstract class AngularModule {

    public abstract String getName();

    public abstract String getPath();

    public abstract String getDescription();

    public abstract URL getBigIconUrl( int iconSize );

    public abstract boolean isInternal();

    public abstract Permission getRequiredPermission();

    public abstract String getColor();
}
