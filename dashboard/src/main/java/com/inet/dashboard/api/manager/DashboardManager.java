package com.inet.dashboard.api.manager;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemoryStoreMap;
import com.inet.dashboard.DashboardServerPlugin;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.dashboard.server.DashboardEvent;
import com.inet.dashboard.server.DashboardModule;
import com.inet.error.BaseErrorCode;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.DebugUtils;
import com.inet.lib.util.Scope;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.MaintenanceModeListener;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.TriConsumer;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.UserGroupEventAdapter;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class to read and store dashboards
 */
@InternalApi
public class DashboardManager
{

    /**
     * The cache is keyed by user ID for private lists and by GROUPID_ALLUSERS for the shared list.
     * Readers get deep copies from getCachedDashboards, never the cached lists themselves.
     */
    @Nonnull
    private static final MemoryStoreMap<GUID, List<@Nonnull DashboardDefinition>> dashboardCache = new MemoryStoreMap<>( 60, true );

    @Nonnull
    private static final DashboardManager instance = new DashboardManager();

    /**
     * Set when a dashboard reload was requested while maintenance mode was still in progress. The actual reload will be
     * triggered once maintenance mode finishes.
     */
    @Nonnull
    private final AtomicBoolean refreshPending = new AtomicBoolean();
    /**
     * This field and the next remember the manager instances that already carry a listener.
     */
    @Nullable
    private UserManager registeredUserManager;
    @Nullable
    private UserGroupManager registeredUserGroupManager;
    /**
     * The widget map is built lazily on the first getWidget call.
     */
    private Map<String, DashboardWidget> widgets;

    /**
     * Sessions are keyed by websocket polling ID. Every access synchronizes on this map.
     */
    private Map<String, DashboardTreeSession> clientSessions = new HashMap<>();

    private DashboardManager()
    {
        MaintenanceMode.addListener( new MaintenanceModeListener()
        {
            @Override
            public void finish()
            {
                // Listeners are registered again first, because the user and group managers may be
                // new instances after maintenance. Only then does a reload deferred during
                // maintenance run.
                registerListeners();
                if( refreshPending.getAndSet( false ) )
                {
                    reloadDashboards();
                }
            }
        } );
        WebSocketEventHandler.getInstance().addConnectionListener( new WebSocketConnectionListener()
        {
            @Override
            public void connectionOpened( @Nonnull String pollingID )
            {
            }

            @Override
            public void connectionClosed( @Nonnull String pollingID )
            {
                unregisterClient( pollingID );
            }
        } );
        registerListeners();
    }

    private synchronized void registerListeners()
    {
        UserManager uManager = UserManager.getInstance();
        // Managers are compared by identity. A manager instance replaced after maintenance gets
        // its own listener, and the same instance is never registered twice.
        if( registeredUserManager != uManager )
        {
            uManager.registerListener( new UserEventAdapter()
            {
                @Override
                public void userAccountDeleted( @Nonnull UserAccount userAccount )
                {
                    // A deleted user's private dashboards are removed as a whole tree. A failure
                    // there is only logged, and the reference cleanup still runs.
                    PersistenceEntry userEntry = getUserEntry( userAccount.getID() );
                    try
                    {
                        if( userEntry.exists() )
                        {
                            userEntry.deleteTree();
                        }
                    }
                    catch( Exception e )
                    {
                        DashboardServerPlugin.LOGGER.error( e );
                    }
                    cleanupInvalidReferences();
                }
            } );
            registeredUserManager = uManager;
        }
        UserGroupManager uGManager = UserGroupManager.getInstance();
        if( registeredUserGroupManager != uGManager )
        {
            uGManager.registerListener( new UserGroupEventAdapter()
            {
                @Override
                public void groupDeleted( @Nonnull UserGroupInfo groupInfo )
                {
                    cleanupInvalidReferences();
                }
            } );
            registeredUserGroupManager = uGManager;
        }
    }

    /**
     * Get the only instance of the dashboard manager
     *
     * @return instance
     */
    @Nonnull
    public static DashboardManager getInstance()
    {
        return instance;
    }

    public void cleanupInvalidReferences()
    {
        registerListeners();
        if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
        {
            // defer the reload until maintenance mode has finished
            refreshPending.set( true );
            return;
        }
        // The reload happens now, so a request deferred earlier is no longer needed.
        refreshPending.set( false );
        reloadDashboards();
    }

    private synchronized void reloadDashboards()
    {
        try
        {
            DashboardPermissionCleaner.clean( Persistence.getRecoveryEnabledInstance().resolve( "dashboards" ),
                                              UserManager.getRecoveryEnabledInstance(),
                                              UserGroupManager.getRecoveryEnabledInstance() );
        }
        catch( Exception e )
        {
            DashboardServerPlugin.LOGGER.error( "Failed to clean dashboard references", e );
        }
        finally
        {
            // The cache is cleared and the sessions are notified even when cleaning fails, so the
            // next read goes back to persistence.
            dashboardCache.clear();
            // Null means that only the trees are refreshed and no open dashboard view is pushed.
            notifySessions( null );
        }
    }

    @Nonnull
    private static PersistenceEntry getDashboardsRoot()
    {
        return Persistence.getInstance().resolve( "dashboards" );
    }

    @Nonnull
    private static PersistenceEntry getGlobalEntry()
    {
        // Shared dashboards live in dashboards/global.
        return getDashboardsRoot().resolve( "global" );
    }

    @Nonnull
    private static PersistenceEntry getUserEntry( @Nonnull GUID userID )
    {
        // Private dashboards live in dashboards/users/<user GUID>.
        return getDashboardsRoot().resolve( "users" ).resolve( userID.toString() );
    }

    /**
     * Serialize the object as JSON
     *
     * @param obj the object
     * @return the json data
     * @throws IOException
     */
    private static byte @Nonnull [] toJsonBytes( @Nonnull Object obj ) throws IOException
    {
        FastByteArrayOutputStream byteArrayOut = new FastByteArrayOutputStream();
        Appendable writer;
        // The written format depends on the debug flag. loadDashboard always reads through
        // EncodedReader.
        if( DebugUtils.DEBUG )
        {
            writer = new UTF8StreamWriter( byteArrayOut );
        }
        else
        {
            writer = new EncodedWriter( byteArrayOut );
        }
        new Json().toJson( obj, writer );
        ( (Writer)writer ).close();
        return byteArrayOut.toByteArray();
    }

    @Nullable
    private static DashboardDefinition loadDashboard( @Nonnull GUID dashboardID, @Nonnull PersistenceEntry file )
    {
        PersistenceEntry folder = file.getParent();
        // This is the same per-ID semaphore that save and delete use. Reading the JSON and the
        // image under it means both come from the same write.
        try (ThreadUtils.Semaphore ignore = ThreadUtils.getSemaphore( dashboardID ))
        {
            synchronized( ignore )
            {
                // exclusive access to the dashboard files
                try (InputStream gin = file.getInputStream())
                {
                    // A missing value yields a null stream, and the method then returns null.
                    if( gin != null )
                    {
                        try (Reader in = new EncodedReader( gin ))
                        {
                            DashboardDefinition dashboard = new Json().fromJson( in, DashboardDefinition.class, Json.NULL_MAP );
                            byte[] imageBytes = folder.resolve( dashboardID + ".dashboardimage" ).getBytes();
                            if( imageBytes != null )
                            {
                                dashboard.setBgImage( imageBytes );
                            }
                            return dashboard;
                        }
                    }
                }
            }
        }
        catch( JsonException | IOException e )
        {
            DashboardServerPlugin.LOGGER.error( "Failed to load dashboard file " + file, e );
        }
        return null;
    }

    @SuppressWarnings("javadoc")
    static void saveDashboardFile( @Nonnull PersistenceEntry folder, @Nonnull DashboardDefinition dashboard )
        throws IOException
    {
        GUID dashboardID = dashboard.getID();
        PersistenceEntry entryFile = folder.resolve( dashboardID + ".dashboard" );
        PersistenceEntry imageFile = folder.resolve( dashboardID + ".dashboardimage" );
        byte[] bgImage = dashboard.getBgImage();
        // Work on a copy so the caller's definition keeps its image. The JSON is written without
        // the image, which is stored in its own ".dashboardimage" entry.
        dashboard = dashboard.copy();
        dashboard.setBgImage( null );
        // encode the json outside of the semaphore
        byte[] jsonBytes = toJsonBytes( dashboard );
        try (ThreadUtils.Semaphore ignore = ThreadUtils.getSemaphore( dashboardID ))
        {
            synchronized( ignore )
            {
                // exclusive access to the dashboard files
                entryFile.setBytes( jsonBytes );
                // A null or empty image deletes any stored image, so a removed background is not
                // loaded again.
                if( bgImage != null && bgImage.length > 0 )
                {
                    imageFile.setBytes( bgImage );
                }
                else
                {
                    imageFile.deleteValue();
                }
            }
        }
    }

    @SuppressWarnings("javadoc")
    static void deleteDashboardFile( @Nonnull PersistenceEntry folder, @Nonnull GUID dashboardID )
    {
        PersistenceEntry file = folder.resolve( dashboardID + ".dashboard" );
        PersistenceEntry imageFile = folder.resolve( dashboardID + ".dashboardimage" );
        try (ThreadUtils.Semaphore ignore = ThreadUtils.getSemaphore( dashboardID ))
        {
            synchronized( ignore )
            {
                // exclusive access to the dashboard files
                file.deleteValue();
                imageFile.deleteValue();
            }
        }
    }

    @Nonnull
    static List<@Nonnull DashboardDefinition> loadDashboards( @Nonnull PersistenceEntry folder )
    {
        List<DashboardDefinition> result = new ArrayList<>();
        if( !folder.exists() )
        {
            return result;
        }
        for( PersistenceEntry file : folder.getChildren() )
        {
            String filename = file.getName();
            // Image files end in ".dashboardimage", so this filter skips them. They are read only
            // beside their JSON file in loadDashboard.
            if( !filename.endsWith( ".dashboard" ) )
            {
                continue;
            }
            try
            {
                // Strip the ".dashboard" suffix, which is 10 characters, to get the ID:
                // "X.dashboard" becomes "X". An unparsable name throws, and that file is logged
                // and skipped.
                GUID id = GUID.valueOf( filename.substring( 0, filename.length() - 10 ) );
                DashboardDefinition dashboard = loadDashboard( id, file );
                // A file is accepted only when the ID inside the JSON matches its file name. A
                // renamed or copied file whose content carries another ID is ignored.
                if( dashboard != null && id.equals( dashboard.getID() ) )
                {
                    result.add( dashboard );
                }
            }
            catch( Exception e )
            {
                DashboardServerPlugin.LOGGER.error( "Failed to load dashboard file " + file, e );
            }
        }
        return result;
    }

    /**
     * Create a deep copy of the dashboard list.
     *
     * @param list to copy
     * @return the copied list
     */
    @Nonnull
    private static List<@Nonnull DashboardDefinition> copyDashboards( @Nonnull List<@Nonnull DashboardDefinition> list )
    {
        List<DashboardDefinition> result = new ArrayList<>( list.size() );
        // Each dashboard is copied, so changes to the result never reach the source list.
        list.forEach( d -> result.add( d.copy() ) );
        return result;
    }

    /**
     * Return a copy of the cached dashboards for this key.
     *
     * @param userID the ID of a user for its private dashboards or {@link UsersAndGroups#GROUPID_ALLUSERS} for the
     *            global dashboards
     * @return a copy of the list of known dashboards in the cache, may be null
     */
    @Nullable
    private List<@Nonnull DashboardDefinition> getCachedDashboards( @Nonnull GUID userID )
    {
        List<DashboardDefinition> list = dashboardCache.get( userID );
        return list == null ? null : copyDashboards( list );
    }

    /**
     * Get the private dashboards of this user.
     *
     * @param userID the user
     * @return a new ArrayList safe for later add, or null if there are none
     */
    @Nullable
    private List<@Nonnull DashboardDefinition> loadUserDashboards( @Nonnull GUID userID )
    {
        List<@Nonnull DashboardDefinition> dashboards;
        dashboards = getCachedDashboards( userID );
        if( dashboards != null )
        {
            return dashboards;
        }
        try
        {
            dashboards = loadDashboards( getUserEntry( userID ) );
            // An empty result is not cached and is reported as null, so a user without private
            // dashboards is read from persistence on every call.
            if( dashboards.isEmpty() )
            {
                return null;
            }
            // The cache gets its own copy, so the returned list may be changed by the caller.
            dashboardCache.put( userID, copyDashboards( dashboards ) );
            return dashboards;
        }
        catch( Exception e )
        {
            DashboardServerPlugin.LOGGER.error( e );
            return null;
        }
    }

    /**
     * Get the shared dashboards.
     *
     * @param userID null for all shared dashboards, otherwise the ID of the user to filter permissions.
     * @return a new ArrayList safe for later add, or null if there are none
     */
    @Nullable
    private List<@Nonnull DashboardDefinition> getSharedDashboards( @Nullable GUID userID )
    {
        UserGroupManager groupManager = UserGroupManager.getInstance();
        List<DashboardDefinition> dashboards;
        dashboards = getCachedDashboards( UsersAndGroups.GROUPID_ALLUSERS );
        if( dashboards == null )
        {
            try
            {
                dashboards = loadDashboards( getGlobalEntry() );
            }
            catch( Exception e )
            {
                DashboardServerPlugin.LOGGER.error( e );
                dashboards = new ArrayList<>();
            }
            // As with private lists, an empty shared list is not cached and comes back as null.
            if( dashboards.isEmpty() )
            {
                dashboards = null;
            }
            else
            {
                dashboardCache.put( UsersAndGroups.GROUPID_ALLUSERS, copyDashboards( dashboards ) );
            }
        }
        if( dashboards != null && userID != null )
        {
            // filter all not access dashboards
            Set<GUID> groups = groupManager.getGroupsForUser( userID ).stream().map( g -> g.getID() ).collect( Collectors.toSet() );
            // The parents are collected into a copy so that the set being iterated is not
            // modified. Only one parent level is added.
            Set<GUID> allGroups = groups.stream().collect( Collectors.toSet() );
            for( GUID group : groups )
            {
                UserGroupInfo ug = groupManager.getGroup( group );
                if( ug != null && ug.getParentID() != null )
                {
                    allGroups.add( ug.getParentID() );
                }
            }
            Iterator<DashboardDefinition> iter = dashboards.iterator();
            while( iter.hasNext() )
            {
                DashboardDefinition dashboard = iter.next();
                Set<GUID> permissionIds = dashboard.getPermissions().keySet().stream().map( Hash::getId ).collect( Collectors.toSet() );
                // Visibility needs only an entry for the user, one of the user's groups or a
                // direct parent of such a group. The Boolean value of the entry is not checked, so
                // a FALSE entry still makes the dashboard visible.
                if( !permissionIds.contains( userID ) && Collections.disjoint( allGroups, permissionIds ) )
                {
                    // This removes from the copy returned by getCachedDashboards, so the cached
                    // unfiltered list keeps all dashboards.
                    iter.remove();
                }
            }
        }
        return dashboards;
    }

    /**
     * Get widgets by key
     *
     * @param key the widget key
     * @return widget or null
     */
    public DashboardWidget getWidget( String key )
    {
        // Read the field once so that the null check and the lookup use the same map.
        Map<String, DashboardWidget> widgetMap = widgets;
        if( widgetMap == null )
        {
            // Collectors.toMap throws IllegalStateException if two widgets share an extension
            // name.
            widgetMap = ServerPluginManager.getInstance()
                    .get( DashboardWidget.class )
                    .stream()
                    .collect( Collectors.toMap( DashboardWidget::getExtensionName, Function.identity() ) );
            widgets = widgetMap;
        }
        return widgetMap.get( key );
    }

    /**
     * Update (save/delete) a global dashboard.
     *
     * @param dashboards the updated list of dashboards (will be the new cache entry)
     * @param dashboard != null the dashboard to save
     * @param remove != null the dashboard to remove
     */
    private void updateGlobalCache( @Nonnull List<@Nonnull DashboardDefinition> dashboards, @Nullable DashboardDefinition dashboard, @Nullable GUID remove )
    {
        // The cache is updated before persistence. If the write fails, the error is only logged
        // and the cache keeps the new state until it is cleared.
        dashboardCache.put( UsersAndGroups.GROUPID_ALLUSERS, dashboards );
        try
        {
            PersistenceEntry folder = getGlobalEntry();
            if( dashboard != null )
            {
                saveDashboardFile( folder, dashboard );
            }
            if( remove != null )
            {
                deleteDashboardFile( folder, remove );
            }
        }
        catch( Exception e )
        {
            DashboardServerPlugin.LOGGER.error( e );
        }
    }

    /**
     * Update (save/delete) a private dashboard.
     *
     * @param userID the user for the private dashboard
     * @param dashboards the updated list of dashboards (will be the new cache entry)
     * @param dashboard != null the dashboard to save
     * @param remove != null the dashboard to remove
     */
    private void updateUserCache( @Nonnull GUID userID, @Nonnull List<@Nonnull DashboardDefinition> dashboards, @Nullable DashboardDefinition dashboard,
                                  @Nullable GUID remove )
    {
        // The cache is updated before persistence. If the write fails, the error is only logged
        // and the cache keeps the new state until it is cleared.
        dashboardCache.put( userID, dashboards );
        try
        {
            PersistenceEntry folder = getUserEntry( userID );
            if( dashboard != null )
            {
                saveDashboardFile( folder, dashboard );
            }
            if( remove != null )
            {
                deleteDashboardFile( folder, remove );
            }
        }
        catch( Exception e )
        {
            DashboardServerPlugin.LOGGER.error( e );
        }
    }

    /**
     * Save the given definitions
     *
     * @param dashboard to store
     */
    public void save( @Nonnull DashboardDefinition dashboard )
    {
        registerListeners();
        GUID currentUserID = UserManager.getInstance().getCurrentUserAccountID();
        if( currentUserID == null )
        {
            throw new AccessDeniedException( BaseErrorCode.UserLoginRequired, "" );
        }
        Map<Hash, Boolean> permissions = dashboard.getPermissions();
        // A dashboard is private only when its single permission is the current user with TRUE.
        // For example, {user: TRUE} is private, while {user: TRUE, group: FALSE} or {user: FALSE}
        // goes to the shared list.
        boolean isPrivate = permissions.size() == 1 && permissions.get( Hash.forUser( currentUserID ) ) == Boolean.TRUE;
        if( currentUserID == UserManager.PRIVILEGED_ACCOUNT_ID )
        {
            // the privileged account always stores shared dashboards
            isPrivate = false;
        }
        else
        {
            // The change is applied to both lists, kept in one and removed from the other. A
            // dashboard that switches between private and shared is therefore deleted from its old
            // place. The privileged account never touches a private list.
            applyDashboardChange( dashboard, loadUserDashboards( currentUserID ), isPrivate,
                                  ( l, d, r ) -> updateUserCache( currentUserID, l, d, r ) );
        }

        applyDashboardChange( dashboard, getSharedDashboards( null ), !isPrivate,
                              ( l, d, r ) -> updateGlobalCache( l, d, r ) );

        // This is called after both lists are persisted, so sessions refreshing asynchronously
        // read the new state.
        notifySessions( dashboard );
    }

    /**
     * Apply a change to the list of dashboards.
     * 
     * @param dashboard to change
     * @param cachedList known object of the cache, will be modified and send to the consumer
     * @param keep true, if the current dashboard is still in this cache list
     * @param consumer who is managing the cache and the persistence
     */
    private void applyDashboardChange( @Nonnull DashboardDefinition dashboard,
                                       List<@Nonnull DashboardDefinition> cachedList,
                                       boolean keep,
                                       TriConsumer<@Nonnull List<@Nonnull DashboardDefinition>, @Nullable DashboardDefinition, @Nullable GUID> consumer )
    {
        // A null list means nothing is cached for this key. An empty list is started, which
        // becomes the cache entry if the dashboard is added.
        List<@Nonnull DashboardDefinition> dashboards = cachedList;
        if( dashboards == null )
        {
            dashboards = new ArrayList<>();
        }
        boolean updatedExisting = false;
        for( int i = 0; i < dashboards.size(); i++ )
        {
            DashboardDefinition old = dashboards.get( i );
            if( old.getID().equals( dashboard.getID() ) )
            {
                // Only the first entry with a matching ID is replaced or removed. A removal from
                // the list that no longer holds the dashboard is not logged as an event.
                if( keep )
                {
                    dashboards.set( i, dashboard );
                    logDashboardChanges( dashboard, old );
                    consumer.accept( dashboards, dashboard, null );
                }
                else
                {
                    dashboards.remove( i );
                    consumer.accept( dashboards, null, dashboard.getID() );
                }
                updatedExisting = true;
                break;
            }
        }
        if( !updatedExisting )
        {
            // A dashboard that is neither kept nor present needs no change, and the consumer is
            // not called.
            if( keep )
            {
                dashboards.add( dashboard );
                DashboardEvent.DashboardAdded.logEvent( UserManager.getInstance().getCurrentUserAccount(), dashboard.getID().toString(), null,
                                                        dashboard.getName(), null );
                consumer.accept( dashboards, dashboard, null );
            }
        }
    }

    /**
     * Compare definitions and generate log events for detected changes
     *
     * @param dashboard the dashboard to save
     * @param old the old persisted dashboard
     */
    private void logDashboardChanges( @Nonnull DashboardDefinition dashboard, @Nonnull DashboardDefinition old )
    {
        UserAccount currentAcc = UserManager.getInstance().getCurrentUserAccount();
        String dashboardId = dashboard.getID().toString();
        String dashboardName = dashboard.getName();

        // permissions - added permissions
        Map<Hash, Boolean> newPermissions = dashboard.getPermissions();
        Map<Hash, Boolean> oldPermissions = old.getPermissions();
        for( Hash permission : newPermissions.keySet() )
        {
            if( !oldPermissions.containsKey( permission ) )
            {
                DashboardEvent.PermissionAdded.logPermissionChange( currentAcc, dashboardId, dashboardName, getPrincipalName( permission ),
                                                                    newPermissions.get( permission ) );
            }
        }
        // permissions - removed permissions
        for( Hash permission : oldPermissions.keySet() )
        {
            if( !newPermissions.containsKey( permission ) )
            {
                DashboardEvent.PermissionRemoved.logPermissionChange( currentAcc, dashboardId, dashboardName, getPrincipalName( permission ),
                                                                      null );
            }
        }
        // permissions - changed permissions
        for( Hash permission : newPermissions.keySet() )
        {
            if( oldPermissions.containsKey( permission ) )
            {
                Boolean newValue = newPermissions.get( permission );
                Boolean oldValue = oldPermissions.get( permission );
                if( !Objects.equals( newValue, oldValue ) )
                {
                    DashboardEvent.PermissionChanged.logPermissionChange( currentAcc, dashboardId, dashboardName, getPrincipalName( permission ),
                                                                          newValue );
                }
            }
        }

        // widgets - added widgets
        List<DashboardWidgetDefinition> newWidgets = dashboard.getWidgets();
        List<DashboardWidgetDefinition> oldWidgets = old.getWidgets();
        Map<GUID, DashboardWidgetDefinition> newWidgetMap = new HashMap<>();
        // Widgets are keyed by ID, so with duplicate IDs only the last one counts. Only settings
        // changes are logged for widgets kept in the dashboard.
        for( DashboardWidgetDefinition widget : newWidgets )
        {
            newWidgetMap.put( widget.getID(), widget );
        }
        Map<GUID, DashboardWidgetDefinition> oldWidgetMap = new HashMap<>();
        for( DashboardWidgetDefinition widget : oldWidgets )
        {
            oldWidgetMap.put( widget.getID(), widget );
        }
        for( GUID widgetId : newWidgetMap.keySet() )
        {
            if( !oldWidgetMap.containsKey( widgetId ) )
            {
                String widgetName = getWidgetTitle( newWidgetMap.get( widgetId ) );
                DashboardEvent.WidgetAdded.logEvent( currentAcc, dashboardId, widgetId.toString(), dashboardName, widgetName );
            }
        }
        // widgets - removed widgets
        for( GUID widgetId : oldWidgetMap.keySet() )
        {
            if( !newWidgetMap.containsKey( widgetId ) )
            {
                String widgetName = getWidgetTitle( oldWidgetMap.get( widgetId ) );
                DashboardEvent.WidgetRemoved.logEvent( currentAcc, dashboardId, widgetId.toString(), dashboardName, widgetName );
            }
        }
        // widgets - changed widgets
        for( GUID widgetId : newWidgetMap.keySet() )
        {
            DashboardWidgetDefinition newWidget = newWidgetMap.get( widgetId );
            DashboardWidgetDefinition oldWidget = oldWidgetMap.get( widgetId );
            if( oldWidget != null )
            {
                Map<String, Object> newSettings = newWidget.getSettings();
                Map<String, Object> oldSettings = oldWidget.getSettings();
                if( !Objects.equals( newSettings, oldSettings ) )
                {
                    String widgetName = getWidgetTitle( newWidget );
                    DashboardEvent.WidgetChanged.logEvent( currentAcc, dashboardId, widgetId.toString(), dashboardName, widgetName );
                }
            }
        }

        // other dashboard properties
        boolean hasChanges = false;

        // A rename is logged as its own event and does not count toward the generic change event
        // below.
        if( !Objects.equals( dashboard.getName(), old.getName() ) )
        {
            DashboardEvent.DashboardChanged.logRename( currentAcc, dashboardId, old.getName(), dashboard.getName() );
        }

        if( !Objects.equals( dashboard.getDescription(), old.getDescription() ) )
        {
            hasChanges = true;
        }
        if( !Objects.equals( dashboard.getGroup(), old.getGroup() ) )
        {
            hasChanges = true;
        }
        if( !Objects.equals( dashboard.getBgColor(), old.getBgColor() ) )
        {
            hasChanges = true;
        }
        // The background image is compared only by its hash code.
        if( dashboard.getBgHashCode() != old.getBgHashCode() )
        {
            hasChanges = true;
        }
        if( !Objects.equals( dashboard.getFgColor(), old.getFgColor() ) )
        {
            hasChanges = true;
        }
        if( !Objects.equals( dashboard.getOwnerId(), old.getOwnerId() ) )
        {
            hasChanges = true;
        }
        if( !Objects.equals( dashboard.getActiveIntegrations(), old.getActiveIntegrations() ) )
        {
            hasChanges = true;
        }

        if( hasChanges )
        {
            DashboardEvent.DashboardChanged.logEvent( currentAcc, dashboardId, null, dashboardName, null );
        }
    }

    /**
     * Get the title of the given widget.
     *
     * @param widget the widget.
     * @return the title of the widget or the key
     */
    @Nonnull
    private String getWidgetTitle( @Nonnull DashboardWidgetDefinition widget )
    {
        // A title setting that is not a String throws ClassCastException here. Otherwise the
        // fallback is the widget's display name, then its key.
        String title = (String)widget.getSettings().get( "title" );
        if( !StringFunctions.isEmpty( title ) )
        {
            return title;
        }
        DashboardWidget w = getWidget( widget.getWidgetKey() );
        if( w != null )
        {
            return w.getDisplayName();
        }
        return widget.getWidgetKey();
    }

    /**
     * Get the name for a Hash (user or group).
     *
     * @param principal the hash to find the display name
     * @return the display name or GUID, never null
     */
    @Nonnull
    private String getPrincipalName( @Nonnull Hash principal )
    {
        try
        {
            // Types other than user and group, unknown IDs and lookup errors all fall back to the
            // GUID text.
            if( principal.getType() == Type.user )
            {
                UserAccount userAccount = UserManager.getInstance().getUserAccount( principal.getId() );
                if( userAccount != null )
                {
                    return userAccount.getDisplayName();
                }
            }
            else if( principal.getType() == Type.group )
            {
                UserGroupInfo groupAccount = UserGroupManager.getInstance().getGroup( principal.getId() );
                if( groupAccount != null )
                {
                    return groupAccount.getDisplayName();
                }
            }
        }
        catch( Exception e )
        {
            // ignore, just use the GUID
        }
        return principal.getId().toString();
    }

    /**
     * Delete the given dashboard.
     *
     * @param dashboardID id
     */
    public void delete( @Nonnull GUID dashboardID )
    {
        UserManager userManager = UserManager.getInstance();
        GUID currentUserID = userManager.getCurrentUserAccountID();
        if( currentUserID == null )
        {
            throw new AccessDeniedException( BaseErrorCode.UserLoginRequired, "" );
        }

        // Get the dashboard name before deleting it
        DashboardDefinition dashboard = getDashboard( currentUserID, dashboardID );
        String dashboardName = dashboardID.toString();
        if( dashboard != null && !StringFunctions.isEmpty( dashboard.getName() ) )
        {
            dashboardName = dashboard.getName();
        }

        // Both lists are tried, since the caller need not know where the dashboard lives. The
        // delete event is logged even when neither list held it.
        removeDashboard( dashboardID, loadUserDashboards( currentUserID ), ( l, d, r ) -> updateUserCache( currentUserID, l, d, r ) );
        removeDashboard( dashboardID, getSharedDashboards( null ), ( l, d, r ) -> updateGlobalCache( l, d, r ) );

        DashboardEvent.DashboardDeleted.logEvent( userManager.getCurrentUserAccount(), dashboardID.toString(), null, dashboardName, null );
        notifySessions( null );
    }

    /**
     * Remove a dashboard from the cached list.
     * 
     * @param dashboardID to delete
     * @param dashboards the cached list of dashboards, will be modified
     * @param cache modifies the database
     */
    private void removeDashboard( @Nonnull GUID dashboardID,
                                  @Nullable List<@Nonnull DashboardDefinition> dashboards,
                                  TriConsumer<@Nonnull List<@Nonnull DashboardDefinition>, @Nullable DashboardDefinition, @Nullable GUID> cache )
    {
        // A null list means there are no dashboards for this key, so there is nothing to remove.
        if( dashboards == null )
        {
            return;
        }

        for( int i = 0; i < dashboards.size(); i++ )
        {
            DashboardDefinition cachedDash = dashboards.get( i );
            if( cachedDash.getID().equals( dashboardID ) )
            {
                dashboards.remove( i );
                cache.accept( dashboards, null, dashboardID );
                return;
            }
        }
    }

    /**
     * Get the shared dashboards visible for a user and the private dashboards of this user.
     *
     * @param accountID the user, null for all shared dashboards without permission filter
     * @return all dashboards of this user
     */
    @Nonnull
    public List<@Nonnull DashboardDefinition> getDashboards( @Nullable GUID accountID )
    {
        // The shared list is a fresh copy, so appending the private dashboards does not touch the
        // cache. Shared dashboards come first, then private ones.
        List<@Nonnull DashboardDefinition> globalDashboards = getSharedDashboards( accountID );
        // A null account gets only the unfiltered shared dashboards and no private ones.
        List<@Nonnull DashboardDefinition> userDashboards = accountID == null ? null : loadUserDashboards( accountID );
        if( globalDashboards == null || globalDashboards.isEmpty() )
        {
            if( userDashboards == null || userDashboards.isEmpty() )
            {
                return new ArrayList<>();
            }
            else
            {
                return userDashboards;
            }
        }
        if( userDashboards != null && !userDashboards.isEmpty() )
        {
            globalDashboards.addAll( userDashboards );
        }
        return globalDashboards;
    }

    /**
     * Get all shared dashboards and the private dashboards of all users.
     *
     * @return all dashboards
     */
    @Nonnull
    public List<@Nonnull DashboardDefinition> getAllDashboards()
    {
        List<@Nonnull DashboardDefinition> globalDashboards = getSharedDashboards( null );
        List<@Nonnull DashboardDefinition> result = new ArrayList<>();
        if( globalDashboards != null )
        {
            result.addAll( globalDashboards );
        }
        PersistenceEntry usersFolder = getDashboardsRoot().resolve( "users" );
        if( !usersFolder.exists() )
        {
            return result;
        }

        for( PersistenceEntry userFolder : usersFolder.getChildren() )
        {
            try
            {
                // A folder name that is not a GUID throws here and is logged and skipped.
                GUID userID = GUID.valueOf( userFolder.getName() );
                List<@Nonnull DashboardDefinition> currentUserDashboards = loadUserDashboards( userID );
                if( currentUserDashboards != null )
                {
                    result.addAll( currentUserDashboards );
                }
            }
            catch( Exception e )
            {
                DashboardServerPlugin.LOGGER.error( "Failed to load private dashboards from " + userFolder, e );
            }
        }
        return result;
    }

    /**
     * Get the given dashboard from the dashboards of a user.
     *
     * @param accountID the user, null for all shared dashboards
     * @param dashboardID the requested dashboard
     * @return the dashboard or null
     */
    @Nullable
    public DashboardDefinition getDashboard( @Nullable GUID accountID, @Nonnull GUID dashboardID )
    {
        List<@Nonnull DashboardDefinition> dashboards = getDashboards( accountID );
        return findDashboard( dashboards, dashboardID );
    }

    @Nonnull
    private DashboardTreeSession getOrCreateSession( @Nonnull String clientID, @Nullable String integrationID )
    {
        GUID currentUserID = UserManager.getInstance().getCurrentUserAccountID();
        // A login is required even when a session for this client already exists.
        if( currentUserID == null )
        {
            throw new AccessDeniedException( BaseErrorCode.UserLoginRequired, "" );
        }
        DashboardTreeSession clientSession;
        synchronized( clientSessions )
        {
            clientSession = clientSessions.get( clientID );
            if( clientSession == null )
            {
                // The integration ID is used only when the session is created. A later call, such
                // as registerDashboard passing null, does not change it.
                clientSession = new DashboardTreeSession( clientID, currentUserID, integrationID );
                clientSessions.put( clientID, clientSession );
            }
        }
        return clientSession;
    }

    /**
     * Register a new client and send to this client an update for the tree.
     *
     * @param clientID for this websocket
     */
    public void registerClient( @Nonnull String clientID )
    {
        registerClient( clientID, null );
    }

    /**
     * Register a new client and send to this client an update for the tree.
     *
     * @param clientID for this websocket
     * @param integrationKey the dashboard view integration name (may be null for global dashboards)
     */
    public void registerClient( @Nonnull String clientID, @Nullable String integrationKey )
    {
        DashboardTreeSession clientSession = getOrCreateSession( clientID, integrationKey );
        clientSession.ensureLoaded();
    }

    /**
     * The client is no longer used.
     *
     * @param clientID for this websocket
     */
    public void unregisterClient( @Nonnull String clientID )
    {
        DashboardTreeSession dashboardTreeSession;
        synchronized( clientSessions )
        {
            // The session is removed under the lock but closed outside it.
            dashboardTreeSession = clientSessions.remove( clientID );
        }
        if( dashboardTreeSession != null )
        {
            dashboardTreeSession.close();
        }
    }

    /**
     * Register a new dashboard view. To this client may get updates for the tab.
     *
     * @param clientID for this websocket
     * @param dashboardID the dashboard that must be send on update
     */
    public void registerDashboard( @Nonnull String clientID, @Nonnull GUID dashboardID )
    {
        DashboardTreeSession clientSession = getOrCreateSession( clientID, null );
        clientSession.openDashboard( dashboardID );
    }

    /**
     * The dashboard is no longer active. To this client may get updates for the tab.
     *
     * @param clientID for this websocket
     */
    public void unregisterDashboard( @Nonnull String clientID )
    {
        DashboardTreeSession clientSession;
        synchronized( clientSessions )
        {
            clientSession = clientSessions.get( clientID );
        }
        if( clientSession != null )
        {
            clientSession.deactivate();
        }
    }

    /**
     * A tree update or dashboard update is required. Either because of a change or just because the cache was cleared.
     * 
     * @param dashboard changed dashboard to update all connected views (may be null)
     */
    private void notifySessions( @Nullable DashboardDefinition dashboard )
    {
        // capture the current locale of this thread
        // and run the notification on another thread.
        Locale locale = ClientLocale.getThreadLocale();
        ForkJoinPool.commonPool().execute( () -> {
            try (Scope scope = ClientLocale.scope( locale ))
            {
                // work on a copy of the sessions
                Collection<DashboardTreeSession> changeClients;
                synchronized( clientSessions )
                {
                    // This takes a snapshot under the lock. The session calls below run without
                    // holding it, so sessions may register or unregister meanwhile.
                    changeClients = new ArrayList<>( this.clientSessions.values() );
                }
                // Every open view is sent the changed dashboard before any tree refresh starts.
                if( dashboard != null )
                {
                    for( DashboardTreeSession clientSession : changeClients )
                    {
                        clientSession.updateDashboard( dashboard );
                    }
                }
                for( DashboardTreeSession clientSession : changeClients )
                {
                    clientSession.refreshTree();
                }
            }
        } );
    }

    /**
     * Find the given dashboard in a list.
     *
     * @param dashboards all available
     * @param dashboardID the requested dashboard
     * @return the dashboard or null
     */
    @Nullable
    static DashboardDefinition findDashboard( @Nonnull List<@Nonnull DashboardDefinition> dashboards, @Nonnull GUID dashboardID )
    {
        for( DashboardDefinition dashboard : dashboards )
        {
            // Only the first dashboard with this ID is returned.
            if( dashboardID.equals( dashboard.getID() ) )
            {
                return dashboard;
            }
        }
        return null;
    }

    /**
     * Check if this user is allowed to save this dashboard
     *
     * @param accountID the user
     * @param dashboard the existing dashboard
     * @return true if allowed
     */
    public static boolean userHasWriteAccess( @Nonnull GUID accountID, @Nonnull DashboardDefinition dashboard )
    {
        // Without the dashboard administration permission, write access is denied whatever the
        // dashboard's own permissions say.
        if( !SystemPermissionChecker.hasAnyPermission( accountID, DashboardModule.ADMINISTRATION_PERMISSION ) )
        {
            return false;
        }
        Map<Hash, Boolean> permissions = dashboard.getPermissions();
        // first check direct user permission
        if( Boolean.TRUE.equals( permissions.get( Hash.forUser( accountID ) ) ) )
        {
            return true;
        }
        // then check the groups of the user and their parent groups
        UserGroupManager grManager = UserGroupManager.getInstance();
        Set<GUID> userGroups = grManager.getGroupsForUser( accountID ).stream().map( g -> g.getID() ).collect( Collectors.toSet() );
        Set<GUID> allGroups = userGroups.stream().collect( Collectors.toSet() );
        for( GUID group : userGroups )
        {
            UserGroupInfo ug = grManager.getGroup( group );
            if( ug != null && ug.getParentID() != null )
            {
                allGroups.add( ug.getParentID() );
            }
        }
        // Groups and their direct parents are checked; a parent's own parent is not.
        return allGroups.stream().anyMatch( group -> Boolean.TRUE.equals( permissions.get( Hash.forGroup( group ) ) ) );
    }
}
