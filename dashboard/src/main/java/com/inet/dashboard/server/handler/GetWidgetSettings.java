/*
 * Loads the settings form for one widget placed on a dashboard the current user can open. The
 * dashboard is looked up for the current user account and the placed widget is found by its ID.
 * Its widget key leads to the widget implementation, which supplies the UI groups and default
 * values. The values the widget has stored are then laid over the defaults and converted to the UI
 * model. The response holds the widget's display name, the merged values and the UI groups.
 */
package com.inet.dashboard.server.handler;

import com.inet.annotations.JsonData;
import com.inet.dashboard.DashboardServerPlugin;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Get the settings for the widget that is connected to the given widget id
 */
@SuppressWarnings({"serial"})
@JsonData
public class GetWidgetSettings extends ServiceMethod<GetWidgetSettings.GetWidgetSettingsRequest, GetWidgetSettings.GetWidgetSettingsResponse>
{

    @Override
    public GetWidgetSettingsResponse invoke( @Nonnull HttpServletRequest req,
                                             @Nonnull HttpServletResponse resp,
                                             GetWidgetSettingsRequest data ) throws IOException // NOSONAR
    {
        // The lookup goes through the current user account ID, so a dashboard that this user
        // cannot get yields null and ends in the not-found error.
        DashboardDefinition board = DashboardManager.getInstance( ).getDashboard( UserManager.getInstance( ).getCurrentUserAccountID( ), data.dashboardId );
        DashboardWidgetDefinition widget = null;
        if ( board != null )
        {
            @SuppressWarnings("resource")
            Optional<DashboardWidgetDefinition> widgetOpt = board.getWidgets( ).stream( ).filter( w -> w.getID( ).equals( data.widgetId ) ).findFirst( );
            widget = widgetOpt.orElse( null );
        }

        UIBuilder ui = null;
        Map<String, Object> values = new HashMap<>( );
        // Stays null when the widget has no settings UI, and is sent to the client as null.
        List<@Nonnull UIGroup> groups = null;
        if ( widget != null )
        {
            String widgetKey = widget.getWidgetKey( );
            @SuppressWarnings("resource")
            DashboardWidget dashboardWidget = DashboardManager.getInstance( ).getWidget( widgetKey );
            if ( dashboardWidget != null && dashboardWidget.isAvailable( ) )
            {
                ui = dashboardWidget.getSettingsUI( );
                if ( ui != null )
                {
                    groups = ui.getGroups( );
                    // Defaults go in first so that the stored settings put in next override them
                    // key by key, for example a default "rows"=5 and a stored "rows"=10 give 10.
                    values.putAll( ui.getDefaultValues( ) );
                }

                if ( widget.getSettings( ) != null )
                {
                    values.putAll( widget.getSettings( ) );
                }
                if ( ui != null )
                {
                    // Converts the merged map in place, after all values are present, so the
                    // stored values are converted too.
                    ui.convertServerModelToUiModel( values );
                }
                return new GetWidgetSettingsResponse( dashboardWidget.getDisplayName( ), values, groups );
            }
            // Reached when the widget implementation is missing or not available.
            throw new ClientMessageException( DashboardServerPlugin.MSG.getMsg( "widget.noaccess" ) );
        }
        // Reached when the dashboard or the placed widget could not be found.
        throw new ClientMessageException( DashboardServerPlugin.MSG.getMsg( "widget.notfound" ) );
    }

    @Override
    public String getMethodName()
    {
        return "dashboard.getwidgetsettings";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * The response that will be sent to the client
     */
    @SuppressWarnings({"serial"})
    @JsonData
    public static class GetWidgetSettingsResponse
    {

        private Map<String, Object> values;

        // Null when the widget has no settings UI.
        private List<@Nonnull UIGroup> uiGroups;

        private String widgetName;

        /**
         * @param widgetName the name of the widget that is edited
         * @param values the default values for the UI
         * @param uiGroups the groups/tabs/elements for the UI
         */
        public GetWidgetSettingsResponse( String widgetName, Map<String, Object> values, List<@Nonnull UIGroup> uiGroups )
        {
            this.widgetName = widgetName;
            this.values = values;
            this.uiGroups = uiGroups;
        }

    }

    /**
     * The request from the client
     */
    @SuppressWarnings({"serial", "unused"})
    @JsonData
    public static class GetWidgetSettingsRequest
    {

        /** The id of the dashboard */
        private GUID dashboardId;

        /** The id of the connected widget */
        private GUID widgetId;

    }

}
