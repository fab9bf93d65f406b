// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.http.websocket;

import java.io.IOException;

/** One WebSocket client; the host implements it over its WebSocket session. */
public interface WebsocketConnection {

    /** @return the ID of this connection */
    String getPollingID();

    /**
     * @param text the message to send to this client
     * @throws IOException if sending fails
     */
    void send( String text ) throws IOException;
}
