package com.inet.dashboard.api.manager;

import com.inet.dashboard.DashboardServerPlugin;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.dashboard.server.data.DashboardStructureData;
import com.inet.dashboard.server.data.DashboardTreeData;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A session that handles websocket calls for a dashboard tree.
 */
class DashboardTreeSession implements Closeable
{
    @Nonnull
    private final String sessionKey;

    @Nonnull
    private final GUID userId;

    @Nullable
    private final String integrationFilter;

    /**
     * The currently active dashboard whose widgets are registered.
     */
    @Nullable
    private DashboardDefinition currentDashboard;

    /**
     * The dashboards last sent to the client as tree.
     */
    private List<DashboardDefinition> dashboards;

    /**
     * Contains widget IDs that are updated concurrently with a dashboard re-sync.
     * <p>
     * Needs to be initialized with null. That leads to register all widgets of a dashboard that is initialized. If one
     * update is done the list contains all updated widget ids. If the dashboard is re-synced only the widgets whose id
     * is in the list are registered.
     */
    private List<GUID> pendingWidgetIds;

    /**
     * Creates a new session and sends the dashboard tree to the client.
     *
     * @param sessionKey       of the session this tree session is made for.
     * @param userId           of the user this tree session is made for.
     * @param integrationFilter filter for dashboards that has the given integration enabled or all.
     */
    public DashboardTreeSession( @Nonnull String sessionKey, @Nonnull GUID userId, @Nullable String integrationFilter )
    {
        this.sessionKey = sessionKey;
        this.userId = userId;
        this.integrationFilter = integrationFilter;

        // The tree is loaded and sent as soon as the session is created.
        List<DashboardDefinition> loadedDashboards = loadDashboards();
        this.dashboards = loadedDashboards;
        sendTree(loadedDashboards);
    }

    /**
     * Ensures the tree is loaded.
     */
    void ensureLoaded()
    {
        // Loads and sends only when no tree is cached.
        if (dashboards == null)
        {
            List<DashboardDefinition> loadedDashboards = loadDashboards();
            dashboards = loadedDashboards;
            sendTree(loadedDashboards);
        }
    }

    @Nonnull
    private List<DashboardDefinition> loadDashboards()
    {
        Stream<DashboardDefinition> stream = DashboardManager.getInstance().getDashboards(userId).stream();
        if (integrationFilter != null)
        {
            // When a filter is given, dashboards with no active integrations set are excluded.
            stream = stream.filter(dashboard -> {
                Set<String> active = dashboard.getActiveIntegrations();
                return active != null && active.contains(integrationFilter);
            });
        }

        // sort by group, then by name
        final Comparator<String> greaterThanEmpty = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);
        // Empty and null groups both map to null and sort first. Groups, then names, compare
        // case-insensitively, with null names first. refreshTree compares the tree position by
        // position and relies on this order.
        return stream.sorted(Comparator.<DashboardDefinition, String>comparing(dashboard -> {
            String group = dashboard.getGroup();
            return group != null && !group.isEmpty() ? group : null;
        }, greaterThanEmpty).thenComparing(Comparator.comparing(DashboardDefinition::getName, greaterThanEmpty)))
                .collect(Collectors.toList());
    }

    /**
     * Refresh the dashboard tree.
     *
     * @param dashboards all dashboards the user has access to.
     */
    private void sendTree(@Nonnull List<DashboardDefinition> dashboards )
    {
        WebSocketEventHandler.getInstance().sendEvent( sessionKey, () -> {
            return new WebSocketEventData( "dashboard.tree", dashboards.stream()
                    .map( d -> new DashboardTreeData( d ) ).collect( Collectors.toList() ) );
        } );
    }

    /**
     * Updated the dashboard of the currently registered dashboard if the dashboard ID equals the given dashboard.
     *
     * @param dashboard with the new settings.
     */
    void updateDashboard( @Nonnull DashboardDefinition dashboard )
    {
        DashboardDefinition current = this.currentDashboard;
        // Only the dashboard currently open in this session is handled. Updates to other
        // dashboards are ignored.
        if( current == null || !current.getID().equals( dashboard.getID() ) )
            return;

        // Widgets are handled in the owner's scope, or in the session user's scope if the
        // dashboard has no owner.
        GUID ownerId = current.getOwnerId();
        if( ownerId == null )
            ownerId = this.userId;
        try( UserAccountScope scope = UserAccountScope.create( ownerId ) )
        {
            Map<GUID, DashboardWidgetDefinition> oldWidgetMap = mapWidgetsById( current.getWidgets() );
            Map<GUID, DashboardWidgetDefinition> widgetMap = mapWidgetsById( dashboard.getWidgets() );

            // These IDs were present before but are absent now, so their widgets are unregistered
            // straight away.
            HashSet<GUID> removedWidgets = new HashSet<>( oldWidgetMap.keySet() );
            removedWidgets.removeAll( widgetMap.keySet() );

            for( GUID id : removedWidgets )
            {
                unregisterWidget( oldWidgetMap.get( id ) );
            }
            List<GUID> updatedWidgetIds = new ArrayList<>();

            // collect all widgets that are new or changed; changed widgets are unregistered
            for ( DashboardWidgetDefinition widget : dashboard.getWidgets() )
            {
                GUID widgetID = widget.getID();
                DashboardWidgetDefinition oldWidget = oldWidgetMap.get( widgetID );
                if( oldWidget == null )
                {
                    // new widget, add to updated next re-syncs
                    updatedWidgetIds.add( widgetID );
                }
                else if( !widget.equals( oldWidget ) )
                {
                    // changed widget, add to updated next re-syncs
                    updatedWidgetIds.add( widgetID );
                    unregisterWidget( oldWidget );
                }
            }

            // currentDashboard is left unchanged here. When refreshTree later finds the changed
            // version, it calls activate, which registers only the widget IDs queued here and
            // leaves unchanged widgets in place on the client.
            if( !updatedWidgetIds.isEmpty() )
            {
                // Synchronized because openDashboard and activate reset or consume the list.
                // Merging keeps IDs from several updates until the next activate.
                synchronized( this )
                {
                    // update the list of widget ids that are updated and have to avoid a re-sync and re-create too many widgets
                    if( this.pendingWidgetIds == null )
                    {
                        this.pendingWidgetIds = updatedWidgetIds;
                    }
                    else
                    {
                        this.pendingWidgetIds.addAll( updatedWidgetIds );
                    }
                }
            }
        }
    }

    /**
     * Reloads the tree by reading the dashboard list.
     * <p>
     * If the currently displayed dashboard is removed from the tree, deactivate widgets with notifications.
     */
    void refreshTree()
    {
        List<DashboardDefinition> newDashboards = loadDashboards();

        int newSize = newDashboards.size();
        DashboardDefinition current = this.currentDashboard;
        if( current != null )
        {
            GUID currentId = current.getID();
            DashboardDefinition newVersion = DashboardManager.findDashboard( newDashboards, currentId );
            // The open dashboard is no longer in this user's list, so its widgets are removed and
            // the client is told.
            if( newVersion == null )
            {
                deactivate();
                WebSocketEventHandler.getInstance().sendEvent( sessionKey, () -> new WebSocketEventData(
                        "dashboard.notfound", currentId ) );
            }
            else if( !current.equals( newVersion ) )
            {
                // active dashboard was modified - re-activate it
                activate( newVersion );
            }
        }

        List<DashboardDefinition> oldDashboards = this.dashboards;
        if( oldDashboards == null )
        {
            // tree was never loaded, no need to update
            return;
        }

        int oldSize = oldDashboards.size();

        // The tree is resent when the count differs, or when name, group, description or ID differ
        // at any position. Other changes, such as widgets or colors, do not resend it.
        if( oldSize != newSize )
        {
            this.dashboards = newDashboards;
            sendTree( newDashboards );
        }
        else
        {
            for( int i = 0; i < newSize; i++ )
            {
                DashboardDefinition oldDashboard = oldDashboards.get( i );
                DashboardDefinition newDashboard = newDashboards.get( i );

                if( !Objects.equals( oldDashboard.getName(), newDashboard.getName() )
                    || !Objects.equals( oldDashboard.getGroup(), newDashboard.getGroup() )
                    || !Objects.equals( oldDashboard.getDescription(), newDashboard.getDescription() )
                    || !Objects.equals( oldDashboard.getID(), newDashboard.getID() ) )
                {
                    this.dashboards = newDashboards;
                    sendTree( newDashboards );
                    return;
                }
            }
        }
    }

    /**
     * Open a dashboard.
     *
     * @param id of the dashboard.
     */
    void openDashboard( @Nonnull GUID id )
    {
        synchronized( this )
        {
            // Clearing the queue makes activate remove all widgets of the previous dashboard and
            // register every widget of this one.
            this.pendingWidgetIds = null;
        }
        // Null when the dashboard is missing or not accessible to this user. The client then gets
        // dashboard.notfound.
        DashboardDefinition dashboard = DashboardManager.getInstance().getDashboard( this.userId, id );
        if( dashboard == null )
        {
            WebSocketEventHandler.getInstance().sendEvent( sessionKey, () -> new WebSocketEventData(
                    "dashboard.notfound", id ) );
        }
        else
        {
            activate( dashboard );
        }
    }

    /**
     * Activates a dashboard definition by creating client data and registering widgets.
     *
     * @param dashboard The dashboard to activate.
     */
    private void activate( @Nonnull DashboardDefinition dashboard )
    {
        GUID ownerId = dashboard.getOwnerId();
        if( ownerId == null )
            ownerId = this.userId;

        // Owner scope is needed for widget loading
        try( UserAccountScope scope = UserAccountScope.create( ownerId ) )
        {
            // send dashboard structure to client
            DashboardStructureData data = new DashboardStructureData( dashboard, this.userId );
            // The structure is sent before any widget registers.
            WebSocketEventHandler.getInstance().sendEvent( sessionKey, () -> new WebSocketEventData( "dashboard.structure", data ) );

            // get the list of new widgets added during re-create. null if re-create was ordered by client
            List<GUID> updatedWidgets;
            // The list is read and cleared together, so a concurrent update is either consumed now
            // or kept for the next activation.
            synchronized( this )
            {
                updatedWidgets = this.pendingWidgetIds;
                this.pendingWidgetIds = null;
            }

            // deactivate unregisters the widgets of the previously active dashboard, which may be
            // a different one, in that dashboard's owner scope.
            if( updatedWidgets == null )
            {
                // re-create was done by client - remove all existing widgets from client and re-create them
                deactivate();
            }

            // Set after deactivate, which would otherwise clear it again.
            this.currentDashboard = dashboard;
            for( @Nonnull
            DashboardWidgetDefinition w : dashboard.getWidgets() )
            {
                if( updatedWidgets != null && !updatedWidgets.contains( w.getID() ) )
                    // widget already exists on client - skip it
                    continue;

                registerWidget( w );
            }
        }
    }

    /**
     * Registers a widget definition by ensuring it is available and creating client data.
     *
     * @param widget The widget definition to register.
     */
    private void registerWidget( @Nonnull DashboardWidgetDefinition widget )
    {
        DashboardWidget dashboardWidget = DashboardManager.getInstance().getWidget( widget.getWidgetKey() );
        // Unknown widget keys are skipped without an error.
        if( dashboardWidget == null )
            return;

        // Any failure is logged and shown in that widget's slot, so the remaining widgets still
        // register.
        try
        {
            // Unavailable widgets get a no-access message instead of data.
            if( dashboardWidget.isAvailable() )
                // register a copy of the widget definition
                dashboardWidget.register( this.sessionKey, widget.copy() );
            else
                dashboardWidget.sendError( new ClientWidgetKey( this.sessionKey, widget.getID() ),
                        DashboardServerPlugin.MSG.getMsg( "widget.noaccess" ) );
        }
        catch( Throwable ex )
        {
            DashboardServerPlugin.LOGGER.error( ex );
            dashboardWidget.sendError( new ClientWidgetKey( this.sessionKey, widget.getID() ),
                    StringFunctions.getUserFriendlyErrorMessage( ex ) );
        }
    }

    /**
     * Unregisters all widgets of the currently active dashboard and then clears the {@link #currentDashboard}.
     */
    void deactivate()
    {
        DashboardDefinition dashboard = this.currentDashboard;
        if( dashboard != null )
        {
            GUID ownerId = dashboard.getOwnerId();
            if( ownerId == null )
                ownerId = this.userId;

            // Owner scope is needed for widget loading
            try( UserAccountScope scope = UserAccountScope.create( ownerId ) )
            {
                for( DashboardWidgetDefinition w : dashboard.getWidgets() )
                {
                    unregisterWidget( w );
                }
                // Cleared only after every widget was unregistered. unregisterWidget catches its
                // own failures, so the loop always finishes.
                this.currentDashboard = null;
            }
        }
    }

    /**
     * Unregisters a specific widget.
     *
     * @param widget The widget definition to unregister.
     */
    private void unregisterWidget( @Nonnull DashboardWidgetDefinition widget )
    {
        DashboardWidget dashboardWidget = DashboardManager.getInstance().getWidget( widget.getWidgetKey() );
        if( dashboardWidget == null )
            return;

        try
        {
            dashboardWidget.unregister( this.sessionKey, widget );
        }
        catch( Throwable ex )
        {
            DashboardServerPlugin.LOGGER.error( ex );
            dashboardWidget.sendError( new ClientWidgetKey( this.sessionKey, widget.getID() ),
                    StringFunctions.getUserFriendlyErrorMessage( ex ) );
        }
    }

    /**
     * Once a session is closed, the close method will be called. Remove all widgets of the active dashboard.
     */
    @Override
    public void close()
    {
        deactivate();
    }

    @Nonnull
    private static Map<@Nonnull GUID, @Nonnull DashboardWidgetDefinition> mapWidgetsById(
            List<@Nonnull DashboardWidgetDefinition> widgets )
    {
        // Duplicate IDs keep the last definition.
        return widgets.stream().collect( Collectors.toMap( DashboardWidgetDefinition::getID, Function.identity(), ( a, b ) -> b ) );
    }
}
