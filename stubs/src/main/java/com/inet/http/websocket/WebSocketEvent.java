// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.http.websocket;

import java.io.IOException;

/**
 * A WebSocket message handler, found by its event name.
 * @param <T> the type the message data is read as
 */
public abstract class WebSocketEvent<T> {

    /** @return the event name this handler takes */
    public abstract String getEventName();

    /**
     * @param handler the WebSocket handler
     * @param connection the sending client
     * @param data the message data, read as T
     * @throws IOException if handling fails
     */
    public abstract void handle( WebSocketEventHandler handler, WebsocketConnection connection, Object data ) throws IOException;
}
