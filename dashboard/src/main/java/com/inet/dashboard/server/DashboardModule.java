/*
 * Registers the dashboard as a non-internal Angular module served at "/dashboard", with a
 * localized name and description, a fixed color and icons chosen by size. Access requires the
 * permission created through SystemPermissionManager.add.
 */
package com.inet.dashboard.server;

import com.inet.dashboard.DashboardServerPlugin;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.remote.gui.AngularModule;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Angular module definition for the dashboard module.
 *
 */
public class DashboardModule extends AngularModule
{

    /**
     * Permission required to use the dashboard module
     */
    @Nonnull
    public static final Permission ADMINISTRATION_PERMISSION = SystemPermissionManager.add( "dashboard", "administration",
                                                                                                  null, 5400, false,
                                                                                                  DashboardServerPlugin.class );

    @Override
    public String getName()
    {
        return DashboardServerPlugin.CLIENT_MSG.getMsg( "dashboard.module.id" );
    }

    @Override
    public String getPath()
    {
        return "/dashboard";
    }

    @Override
    public String getDescription()
    {
        return DashboardServerPlugin.CLIENT_MSG.getMsg( "dashboard.module.description" );
    }

    @Override
    public URL getBigIconUrl( int iconSize )
    {
        // Rounds the requested size up to the nearest available icon size: 40 gives 48, 200 gives
        // 256, zero or negative gives 32, and anything above 256 gives 512.
        if( iconSize <= 32 )
        {
            iconSize = 32;
        }
        else if( iconSize <= 48 )
        {
            iconSize = 48;
        }
        else if( iconSize <= 128 )
        {
            iconSize = 128;
        }
        else if( iconSize <= 256 )
        {
            iconSize = 256;
        }
        else
        {
            iconSize = 512;
        }
        // getResource returns null if no image exists at this path.
        return getClass().getResource( "/com/inet/dashboard/images/dashboard_" + iconSize + ".png" );
    }

    @Override
    public boolean isInternal()
    {
        return false;
    }

    @Override
    public Permission getRequiredPermission()
    {
        // Users without this permission cannot use the module.
        return ADMINISTRATION_PERMISSION;
    }

    @Override
    public String getColor()
    {
        return "#4c0759";
    }

}
