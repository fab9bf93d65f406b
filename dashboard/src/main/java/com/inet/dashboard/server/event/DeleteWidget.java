/*
 * Handles the dashboard.widget.delete websocket event. It looks up the dashboard named in the
 * request for the current user, requires write access, then removes the widget with the matching
 * id and saves the dashboard. If the lookup returns no dashboard, nothing changes and no error is
 * raised. Missing write access raises an IOException carrying a localized message.
 */
package com.inet.dashboard.server.event;

import com.inet.annotations.JsonData;
import com.inet.dashboard.DashboardServerPlugin;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

/**
 * Event to delete a widget from a dashboard. A widget is only deleted if its widget type is unknown
 * or available.
 */
public class DeleteWidget extends WebSocketEvent<DeleteWidget.DeleteWidgetRequest> {

  /**
   * Thin object to receive information for a Widget object to be deleted.
   */
  @JsonData
  public static class DeleteWidgetRequest {

    /**
     * Both ids arrive in the deserialized event payload, and this class never assigns them itself.
     */
    private GUID dashboardId;

    private GUID widgetId;

    private DeleteWidgetRequest() {
    }
  }

  public void deleteWidget(WebSocketEventHandler service, WebsocketConnection connection, DeleteWidgetRequest widget)
      throws IOException {
    DashboardManager dashboardManager = DashboardManager.getInstance();
    DashboardDefinition dashboardDef =
        dashboardManager.getDashboard(UserManager.getInstance().getCurrentUserAccountID(), widget.dashboardId);
    if (dashboardDef != null) {
      if (!DashboardManager.userHasWriteAccess(UserManager.getInstance().getCurrentUserAccountID(), dashboardDef)) {
        throw new IOException(DashboardServerPlugin.MSG.getMsg("dashboard.settings.usersandgroups.nowritepermissionforcurrentuser"));
      }
      // Every widget with a matching id is removed unless its widget key resolves to a registered
      // widget type that reports itself unavailable. A key with no registered type counts as
      // removable. removeIf returns true only when at least one entry was removed.
      if (dashboardDef.getWidgets().removeIf(i -> {
        if (i.getID().equals(widget.widgetId)) {
          DashboardWidget dashboardWidget = dashboardManager.getWidget(i.getWidgetKey());
          return dashboardWidget == null || dashboardWidget.isAvailable();
        }
        return false;
      })) {
        // save only if a widget was removed
        dashboardManager.save(dashboardDef);
      }
    }
  }

  @Override
  public String getEventName() {
    return "dashboard.widget.delete";
  }

  @Override
  public void handle(WebSocketEventHandler webSocketEventHandler, WebsocketConnection connection, Object data)
      throws IOException {
    // The payload is cast directly, so data of another type fails with a ClassCastException before
    // any lookup.
    deleteWidget(webSocketEventHandler, connection, (DeleteWidgetRequest)data);
  }
}
