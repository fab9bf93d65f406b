package com.inet.dashboard.server.event;

import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * This event should be fired for a websocket from the dashboard plugin. It registers the client
 * by the polling id of its connection.
 */
public class DashboardInitEvent extends WebSocketEvent<Void> {

    /**
     * Registers the client under the polling id of its connection. The request carries no data and
     * is ignored, so only the connection decides what gets registered.
     */
    public void initClient(WebSocketEventHandler service, WebsocketConnection connection, Void request)
            throws IOException {
        DashboardManager.getInstance().registerClient(connection.getPollingID());
    }

    @Override
    public String getEventName() {
        return "dashboard.init";
    }

    @Override
    public void handle(WebSocketEventHandler webSocketEventHandler, WebsocketConnection connection, Object data)
            throws IOException {
        initClient(webSocketEventHandler, connection, (Void)data);
    }
}
