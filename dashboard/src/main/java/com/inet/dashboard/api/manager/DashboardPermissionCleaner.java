/*
 * Walks the stored dashboards below a service entry, first the "global" folder and then each child
 * folder of "users", and drops permission entries whose user or group no longer resolves through
 * the user and group managers. A dashboard left with no permission granted as true is deleted.
 * Otherwise it is rewritten only when its permissions or owner changed, and an owner without a
 * user account is cleared to null. Failures are logged per dashboard and per child folder, so one
 * error does not stop the others.
 */
package com.inet.dashboard.api.manager;

import com.inet.dashboard.DashboardServerPlugin;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.id.GUID;
import com.inet.persistence.PersistenceEntry;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Removes invalid user and group references from stored dashboard permissions.
 */
final class DashboardPermissionCleaner
{
    @Nonnull
    private final UserManager userManager;

    @Nonnull
    private final UserGroupManager userGroupManager;

    private DashboardPermissionCleaner( @Nonnull UserManager userManager, @Nonnull UserGroupManager userGroupManager )
    {
        this.userManager = userManager;
        this.userGroupManager = userGroupManager;
    }

    /**
     * Cleans all persisted dashboard definitions below the provided service entry.
     *
     * @param serviceEntry the root persistence entry of the dashboard manager
     * @param userManager the user manager used to validate users and owners
     * @param userGroupManager the user group manager used to validate groups
     */
    static void clean( @Nonnull PersistenceEntry serviceEntry, @Nonnull UserManager userManager,
                       @Nonnull UserGroupManager userGroupManager )
    {
        // The static entry point builds an instance so both managers are available as fields to
        // every lookup below.
        DashboardPermissionCleaner cleaner = new DashboardPermissionCleaner( userManager, userGroupManager );
        // Dashboards sit directly in "global", while "users" is cleaned one level deeper, one
        // child folder at a time.
        cleaner.cleanDashboards( serviceEntry.resolve( "global" ) );
        cleaner.cleanChildren( serviceEntry.resolve( "users" ) );
    }

    private void cleanChildren( @Nonnull PersistenceEntry folder )
    {
        if ( !folder.exists() )
        {
            return;
        }

        for ( PersistenceEntry child : folder.getChildren() )
        {
            try
            {
                cleanDashboards( child );
                // This is checked after cleaning, so a child folder whose dashboards were all
                // deleted is removed as well.
                if ( child.getChildren().isEmpty() )
                {
                    child.deleteTree();
                }
            }
            catch ( Exception e )
            {
                // The exception is caught per child, so the remaining folders are still cleaned.
                DashboardServerPlugin.LOGGER.error( "Failed to clean dashboard directory " + child, e );
            }
        }
    }

    private void cleanDashboards( @Nonnull PersistenceEntry folder )
    {
        for ( DashboardDefinition dashboard : DashboardManager.loadDashboards( folder ) )
        {
            try
            {
                cleanDashboard( folder, dashboard );
            }
            catch ( Exception e )
            {
                DashboardServerPlugin.LOGGER.error( "Failed to clean dashboard " + dashboard.getID(), e );
            }
        }
    }

    private void cleanDashboard( @Nonnull PersistenceEntry folder, @Nonnull DashboardDefinition dashboard )
            throws IOException
    {
        Map<Hash, Boolean> currentPermissions = dashboard.getPermissions();
        Map<Hash, Boolean> validPermissions = filterValidPermissions( currentPermissions );
        // For example, {deleted user: true, existing group: false} filters to {existing group:
        // false}, which grants nothing, so the file is deleted; a null or empty permission map
        // ends here too.
        if ( !hasGrantedPermission( validPermissions ) )
        {
            DashboardManager.deleteDashboardFile( folder, dashboard.getID() );
            return;
        }

        GUID currentOwner = dashboard.getOwnerId();
        GUID validOwner = checkOwner( currentOwner );
        // Map equality compares the entries, so a dashboard whose references and owner are all
        // still valid is not rewritten.
        if ( !Objects.equals( currentPermissions, validPermissions ) || !Objects.equals( currentOwner, validOwner ) )
        {
            DashboardManager.saveDashboardFile( folder, withPermissions( dashboard, validPermissions, validOwner ) );
        }
    }

    @Nonnull
    private Map<Hash, Boolean> filterValidPermissions( @Nullable Map<Hash, Boolean> permissions )
    {
        Map<Hash, Boolean> cleaned = new HashMap<>();
        if ( permissions != null )
        {
            for ( Map.Entry<Hash, Boolean> entry : permissions.entrySet() )
            {
                // Only the key is validated; the stored value, false included, is kept unchanged.
                if ( hashExists( entry.getKey() ) )
                {
                    cleaned.put( entry.getKey(), entry.getValue() );
                }
            }
        }
        return cleaned;
    }

    private static boolean hasGrantedPermission( @Nonnull Map<Hash, Boolean> permissions )
    {
        return permissions.values().stream().anyMatch( Boolean.TRUE::equals );
    }

    private boolean hashExists( @Nullable Hash hash )
    {
        // A hash missing its type or id counts as invalid, so its entry is dropped.
        if ( hash == null || hash.getType() == null || hash.getId() == null )
        {
            return false;
        }

        // A reference is valid only when the matching manager returns a non-null account or group
        // for the id.
        return switch ( hash.getType() )
        {
            case user -> userManager.getUserAccount( hash.getId() ) != null;
            case group -> userGroupManager.getGroup( hash.getId() ) != null;
        };
    }

    @Nullable
    private GUID checkOwner( @Nullable GUID ownerId )
    {
        // A null owner stays null and so does not count as a change; only an owner with no user
        // account is cleared.
        if ( ownerId == null || userManager.getUserAccount( ownerId ) != null )
        {
            return ownerId;
        }
        return null;
    }

    @Nonnull
    private static DashboardDefinition withPermissions( @Nonnull DashboardDefinition dashboard,
                                                         @Nonnull Map<Hash, Boolean> permissions, @Nullable GUID ownerId )
    {
        DashboardDefinition cleaned = new DashboardDefinition( dashboard.getID(),
                                                               dashboard.getName(),
                                                               dashboard.getDescription(),
                                                               dashboard.getGroup(),
                                                               dashboard.getBgColor(),
                                                               dashboard.getFgColor(),
                                                               dashboard.getWidgets(),
                                                               permissions,
                                                               ownerId,
                                                               dashboard.getActiveIntegrations() );
        // The background image and its hash code are not constructor arguments, so they are copied
        // separately to keep them in the saved definition.
        cleaned.setBgImage( dashboard.getBgImage(), dashboard.getBgHashCode() );
        return cleaned;
    }
}
