/*
 * Stores new settings for one widget on a dashboard. invoke loads the dashboard for the logged-in
 * user, requires write access and finds the widget by id. When the widget type has a settings
 * form, the submitted values are converted and validated through it. The widget's settings are
 * then replaced with these values and the whole dashboard is saved. Each failing step ends with
 * its own client message: dashboard unavailable, widget not found or widget not accessible.
 */
package com.inet.dashboard.server.handler;

import com.inet.annotations.JsonData;
import com.inet.dashboard.DashboardServerPlugin;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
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
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Request handler used to save widget settings.
 */
@JsonData
public class SaveWidget extends ServiceMethod<SaveWidget.SaveWidgetRequest, Void>
{
    @JsonData
    public static class SaveWidgetRequest
    {
        GUID dashboardId;

        GUID widgetId;

        /**
         * Submitted form values become the widget's complete settings, so any keys left out are
         * dropped.
         */
        Map<String, Object> values;
    }

    @Override
    public String getMethodName()
    {
        return "dashboard.widget.save";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public Void invoke( @Nonnull HttpServletRequest httpServletRequest,
                        @Nonnull HttpServletResponse httpServletResponse,
                        SaveWidgetRequest request ) throws IOException
    {
        DashboardManager mgr = DashboardManager.getInstance();

        GUID currentUserId = UserManager.getInstance().getCurrentUserAccountID();
        if( currentUserId == null )
        {
            throw new AccessDeniedException( BaseErrorCode.UserLoginRequired, "" );
        }

        DashboardDefinition dash = mgr.getDashboard( currentUserId, request.dashboardId );
        if( dash != null )
        {
            if( !DashboardManager.userHasWriteAccess( currentUserId, dash ) )
            {
                throw new ClientMessageException( DashboardServerPlugin.MSG.getMsg(
                    "dashboard.settings.usersandgroups.nowritepermissionforcurrentuser" ) );
            }

            DashboardWidgetDefinition widgetDefinition = null;
            // Widget ids are compared with equals and the first match is used; no match leads to
            // the not-found message.
            Optional<DashboardWidgetDefinition> result = dash.getWidgets()
                                                             .stream()
                                                             .filter( definition -> definition.getID().equals( request.widgetId ) )
                                                             .findFirst();
            if( result.isPresent() )
            {
                widgetDefinition = result.get();
            }

            if( widgetDefinition != null )
            {
                DashboardWidget widget = mgr.getWidget( widgetDefinition.getWidgetKey() );

                // The widget type must still be registered and report itself available, otherwise
                // the settings cannot be changed.
                if( widget != null && widget.isAvailable() )
                {
                    Map<String, Object> settings = widgetDefinition.getSettings();

                    UIBuilder settingsUI = widget.getSettingsUI();
                    if( settingsUI != null )
                    {
                        // The stored settings are passed in before they are cleared below, so the
                        // conversion can still read the previous values. validate then checks the
                        // converted values before anything is written.
                        settingsUI.convertUiModelToServerModel( request.values, settings );
                        settingsUI.validate( request.values );
                    }

                    // The settings map of the found definition is emptied and refilled in place
                    // rather than replaced. The dashboard that holds it is then saved as a whole.
                    settings.clear();
                    settings.putAll( request.values );

                    mgr.save( dash );
                }
                else
                {
                    throw new ClientMessageException( DashboardServerPlugin.MSG.getMsg( "widget.noaccess" ) );
                }
            }
            else
            {
                throw new ClientMessageException( DashboardServerPlugin.MSG.getMsg( "widget.notfound" ) );
            }
        }
        else
        {
            throw new ClientMessageException( DashboardServerPlugin.MSG.getMsg( "dashboard.unavailable" ) );
        }
        return null;
    }
}
