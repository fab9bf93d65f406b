package com.inet.dashboard.server.event;

import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;

import java.io.IOException;

/**
 * This event should be fired for a websocket from the client where a dashboard is currently opened.
 * This event sends the id of the currently opened dashboard to the server, which registers it for the
 * polling id of the connection. If no id is sent, the dashboard of the connection is unregistered.
 */
public class DashboardConnectEvent extends WebSocketEvent<GUID> {

    /**
     * Binds the dashboard a client has open to the polling id of its connection. A null payload
     * unregisters that polling id instead of registering anything.
     */
    public void connectDashboard(WebSocketEventHandler service, WebsocketConnection connection, GUID dashboardId)
            throws IOException {
        if (dashboardId != null){
            DashboardManager.getInstance().registerDashboard(connection.getPollingID(), dashboardId);
        } else {
            DashboardManager.getInstance().unregisterDashboard(connection.getPollingID());
        }
    }

    @Override
    public String getEventName() {
        return "dashboard.connect";
    }

    @Override
    public void handle(WebSocketEventHandler webSocketEventHandler, WebsocketConnection connection, Object data)
            throws IOException {
        // The payload is cast directly, so anything other than a GUID or null fails with a
        // ClassCastException.
        connectDashboard(webSocketEventHandler, connection, (GUID)data);
    }
}
