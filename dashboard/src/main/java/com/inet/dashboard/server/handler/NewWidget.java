/*
 * Adds one widget to a dashboard of the logged-in user. invoke loads the dashboard, requires write
 * access, and builds a widget definition with a fresh GUID, the requested grid position and the
 * widget type's default settings. It rejects positions that collide with an existing widget, then
 * appends the widget and saves the dashboard. NewWidgetRequest carries the target dashboard, the
 * widget extension name and the grid rectangle; NewWidgetResponse returns the new widget's GUID to
 * the caller.
 */
package com.inet.dashboard.server.handler;

import com.inet.annotations.JsonData;
import com.inet.dashboard.DashboardServerPlugin;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.dashboard.api.model.DashboardWidgetPosition;
import com.inet.error.BaseErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.permissions.AccessDeniedException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Request handler used to add a new widget to a dashboard.
 */
@JsonData
public class NewWidget extends ServiceMethod<NewWidget.NewWidgetRequest, NewWidget.NewWidgetResponse>
{
    @JsonData
    public static class NewWidgetRequest
    {
        /**
         * Dashboard to extend. It is looked up with the current user's id, so a dashboard the user
         * cannot access gives the not-found message.
         */
        private GUID dashboardId;

        private String extensionName;

        /**
         * Grid coordinates and size of the new widget. Only x and y are tested against existing
         * widgets; width and height are stored as given.
         */
        private int x, y, width, height;
    }

    @Override
    public String getMethodName()
    {
        return "dashboard.newwidget";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public NewWidgetResponse invoke( @Nonnull HttpServletRequest httpServletRequest,
                                     @Nonnull HttpServletResponse httpServletResponse,
                                     NewWidgetRequest request ) throws IOException
    {
        // Anonymous requests are rejected before any dashboard lookup.
        GUID currentUserId = UserManager.getInstance().getCurrentUserAccountID();
        if( currentUserId == null )
        {
            throw new AccessDeniedException( BaseErrorCode.UserLoginRequired, "" );
        }

        DashboardManager dmg = DashboardManager.getInstance();

        DashboardDefinition existingDashboard = dmg.getDashboard( currentUserId, request.dashboardId );
        if( existingDashboard == null )
        {
            throw new ClientMessageException( DashboardServerPlugin.MSG.getMsg( "dashboard.notfound" ) );
        }

        if( !DashboardManager.userHasWriteAccess( currentUserId, existingDashboard ) )
        {
            throw new ClientMessageException(
                DashboardServerPlugin.MSG.getMsg( "dashboard.settings.usersandgroups.nowritepermissionforcurrentuser" ) );
        }

        List<DashboardWidgetDefinition> widgets = existingDashboard.getWidgets();

        // The extension name selects the registered widget type, whose settings form supplies the
        // initial settings.
        DashboardWidget widget = dmg.getWidget( request.extensionName );
        UIBuilder settingsUI = widget.getSettingsUI();
        // Stays null when the widget type has no settings form, so the new widget starts without
        // settings.
        Map<String, Object> defaultValues = null;

        if( settingsUI != null )
        {
            defaultValues = settingsUI.getDefaultValues();
            // The form defaults are run through the UI-to-server conversion, with no previous
            // settings, before they are stored as the widget's initial settings.
            settingsUI.convertUiModelToServerModel( defaultValues, null );
        }

        DashboardWidgetDefinition newWidget = new DashboardWidgetDefinition( GUID.generateNew(),
                                                                             request.extensionName,
                                                                             new DashboardWidgetPosition(
                                                                                 request.x,
                                                                                 request.y,
                                                                                 request.width,
                                                                                 request.height ),
                                                                             defaultValues );

        // check for overlaps with other widgets
        for( DashboardWidgetDefinition dwd : widgets )
        {
            // An identical top-left corner gets its own message. This also catches existing
            // widgets whose width or height is zero, which the range test below never matches.
            if( dwd.getPosition().getX() == request.x && dwd.getPosition().getY() == request.y )
            {
                throw new ClientMessageException(
                    DashboardServerPlugin.MSG.getMsg( "widget.position.already.exists" ) );
            }

            // new widget overlaps an existing widget if it starts inside an existing one
            int left = dwd.getPosition().getX();
            int top = dwd.getPosition().getY();
            int right = dwd.getPosition().getX() + dwd.getPosition().getWidth(); // out of bounds
            int bottom = dwd.getPosition().getY() + dwd.getPosition().getHeight(); // out of bounds
            // Only the new widget's top-left corner is tested against each existing rectangle,
            // with right and bottom exclusive. For an existing widget at x=0, y=0, width 2, height
            // 2, a start at (1,1) is rejected, while (2,0) passes even if the new widget then
            // extends over other cells.
            if( request.x >= left && request.x < right && request.y >= top && request.y < bottom )
            {
                throw new ClientMessageException(
                    DashboardServerPlugin.MSG.getMsg( "widget.position.overlapping" ) );
            }
        }

        // The list from the loaded dashboard is extended and set back before saving, so the saved
        // dashboard holds all previous widgets plus the new one.
        widgets.add( newWidget );
        existingDashboard.setWidgets( widgets );

        dmg.save( existingDashboard );

        return new NewWidgetResponse( newWidget.getID() );
    }

    @JsonData
    public static class NewWidgetResponse
    {
        private GUID id;

        public NewWidgetResponse( GUID id )
        {
            super();
            this.id = id;
        }
    }
}
