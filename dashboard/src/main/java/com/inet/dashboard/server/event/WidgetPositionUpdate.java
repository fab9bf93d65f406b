/*
 * Handles the dashboard.widgetposition.update websocket event. It looks up the dashboard for the
 * current user and checks write access. The first widget with a matching id gets the new position
 * and keeps its id, widget key and settings. The dashboard is saved right after that single
 * replacement. If no widget matches, or the lookup returns nothing, nothing is saved and no error
 * is raised.
 */
package com.inet.dashboard.server.event;

import com.inet.annotations.JsonData;
import com.inet.dashboard.DashboardServerPlugin;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.dashboard.api.model.DashboardWidgetPosition;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;

/**
 * WebSocket event to update the position of a widget on a dashboard and save it via the Dashboard manager.
 */
public class WidgetPositionUpdate extends WebSocketEvent<WidgetPositionUpdate.WidgetPositionUpdateRequest>  {

    /**
     * Thin object to receive information about which widget in which dashboard has to be updated to which position.
     */
    @JsonData
    public static class WidgetPositionUpdateRequest {

        private GUID dashboardId;

        private GUID widgetId;

        /**
         * The target position is stored as given, with no range or overlap check.
         */
        private DashboardWidgetPosition pos;

        private WidgetPositionUpdateRequest() {
        }
    }

    public void updatePosition(WebSocketEventHandler service, WebsocketConnection connection, WidgetPositionUpdateRequest widgetPos)
        throws IOException {
        DashboardDefinition dashboard =
            DashboardManager.getInstance().getDashboard(UserManager.getInstance().getCurrentUserAccountID(), widgetPos.dashboardId);
        if (dashboard != null) {
            if (!DashboardManager.userHasWriteAccess(UserManager.getInstance().getCurrentUserAccountID(), dashboard)) {
                throw new IOException(DashboardServerPlugin.MSG.getMsg("dashboard.settings.usersandgroups.nowritepermissionforcurrentuser"));
            }
            // The list is changed in place, so the save below stores the replacement through the
            // same DashboardDefinition object.
            List<DashboardWidgetDefinition> widgets = dashboard.getWidgets();
            for (int i = 0; i < widgets.size(); i++) {
                DashboardWidgetDefinition widget = widgets.get(i);
                if (widget.getID().equals(widgetPos.widgetId)) {

                    // The widget is replaced by a new definition rather than modified, and every
                    // value except the position is copied from the old one.
                    widgets.set(i, new DashboardWidgetDefinition(widget.getID(), widget.getWidgetKey(), widgetPos.pos,
                            widget.getSettings()));
                    DashboardManager.getInstance().save(dashboard);
                    // Returning here means at most one widget is updated, even if several share
                    // the id.
                    return;
                }
            }
        }
    }

    @Override
    public String getEventName() {
        return "dashboard.widgetposition.update";
    }

    @Override
    public void handle(WebSocketEventHandler webSocketEventHandler, WebsocketConnection connection, Object data) throws IOException {
        // The payload is cast directly, so a payload of another type throws a ClassCastException.
        updatePosition(webSocketEventHandler, connection, (WidgetPositionUpdateRequest)data);
    }
}
