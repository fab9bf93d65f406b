package com.inet.dashboard.server;

import com.inet.dashboard.DashboardServerPlugin;
import com.inet.logging.EventLog;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event log for Dashboard events
 *
 */
public enum DashboardEvent
{
    DashboardAdded,
    DashboardDeleted,
    DashboardChanged,
    WidgetAdded,
    WidgetRemoved,
    WidgetChanged,
    PermissionChanged,
    PermissionAdded,
    PermissionRemoved;

    /**
     * Registered under "dashboard", the same name DashboardEventLogDescription returns from
     * getExtensionName().
     */
    private static EventLog<DashboardEvent> eventLog = EventLog.register( "dashboard" );

    /**
     * Gets the message key for the enum type
     *
     * @return the message key
     */
    private @Nonnull String getMessageKey()
    {
        // Every constant needs a case here. A constant without one makes each log call for it
        // throw IllegalStateException.
        switch( this )
        {
            case DashboardAdded:
                return "dashboard.event.added";
            case DashboardDeleted:
                return "dashboard.event.delete";
            case DashboardChanged:
                return "dashboard.event.changed";
            case WidgetAdded:
                return "dashboard.event.widget.added";
            case WidgetRemoved:
                return "dashboard.event.widget.removed";
            case WidgetChanged:
                return "dashboard.event.widget.changed";
            case PermissionChanged:
                return "dashboard.event.permission.changed";
            case PermissionAdded:
                return "dashboard.event.permission.added";
            case PermissionRemoved:
                return "dashboard.event.permission.removed";
            default:
                throw new IllegalStateException( "Unknown event type: " + this );
        }
    }

    /**
     * Log the permission changes
     *
     * @param userAccount the user account
     * @param instanceID the dashboard id or null
     * @param userDisplayName the display name of the user
     * @param target the name of the target dashboard or widget
     * @param writePermission the type of permission
     */
    public void logPermissionChange( @Nullable UserAccount userAccount, @Nullable String instanceID,
                                     String userDisplayName, String target, Boolean writePermission )
    {
        // Both start empty so the message always gets four arguments, even when writePermission is
        // null.
        String addedPermission = "";
        String removedPermission = "";
        if( writePermission != null )
        {
            // For PermissionAdded and PermissionRemoved only this string is filled. For
            // PermissionChanged the removed one gets the opposite value, e.g. true gives added
            // "write" and removed "read".
            String msgPermission = Boolean.TRUE.equals( writePermission )
                                                                          ? "dashboard.event.permission.changed.write"
                                                                          : "dashboard.event.permission.changed.read";
            // Log texts use the server default locale, not the client locale.
            addedPermission = DashboardServerPlugin.MSG.getMsg( Locale.getDefault(), msgPermission );
            if( equals( DashboardEvent.PermissionChanged ) )
            {
                msgPermission = Boolean.FALSE.equals( writePermission )
                                                                        ? "dashboard.event.permission.changed.write"
                                                                        : "dashboard.event.permission.changed.read";
                removedPermission = DashboardServerPlugin.MSG.getMsg( Locale.getDefault(), msgPermission );
            }
        }
        String permissionInfo = DashboardServerPlugin.MSG.getMsg( Locale.getDefault(), getMessageKey(),
                                                                  userDisplayName, target, addedPermission, removedPermission );
        // The second data slot stays empty because a permission change is not tied to a widget.
        eventLog.log( this, userAccount, permissionInfo, null, new Object[]{ instanceID, "" } );
    }

    /**
     * Log the rename action
     *
     * @param userAccount the user account
     * @param instanceID the dashboard id or null
     * @param oldname old name
     * @param newName new name
     */
    public void logRename( @Nullable UserAccount userAccount, @Nullable String instanceID, String oldname,
                           String newName )
    {
        // Rename always uses its own key, whatever constant it is called on.
        String renameInfo = DashboardServerPlugin.MSG.getMsg( Locale.getDefault(), "dashboard.event.rename", oldname,
                                                              newName );
        eventLog.log( this, userAccount, renameInfo, null, new Object[]{ instanceID, "" } );
    }

    /**
     * Log an event for the dashboard and widgets
     *
     * @param userAccount the user account
     * @param instanceID the dashboard id or null
     * @param objectName the id of a widget or null
     * @param name the name of the dashboard
     * @param desc a description or null
     */
    public void logEvent( @Nullable UserAccount userAccount, @Nullable String instanceID, @Nullable String objectName,
                          @Nullable String name, @Nullable String desc )
    {
        String description;
        // A description takes priority and then needs two arguments, so a null name becomes "".
        // With only a name there is one argument, and with neither there are none.
        if( desc != null && !desc.isEmpty() )
        {
            description = DashboardServerPlugin.MSG.getMsg( Locale.getDefault(), getMessageKey(),
                                                            name != null ? name : "", desc );
        }
        else if( name != null && !name.isEmpty() )
        {
            description = DashboardServerPlugin.MSG.getMsg( Locale.getDefault(), getMessageKey(), name );
        }
        else
        {
            description = DashboardServerPlugin.MSG.getMsg( Locale.getDefault(), getMessageKey() );
        }
        // A null or empty widget id is stored as "" so the second slot is never null.
        if( objectName == null || objectName.isEmpty() )
        {
            eventLog.log( this, userAccount, description, null, new Object[]{ instanceID, "" } );
        }
        else
        {
            eventLog.log( this, userAccount, description, null, new Object[]{ instanceID, objectName } );
        }
    }
}
