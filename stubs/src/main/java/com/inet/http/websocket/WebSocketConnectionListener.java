// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.http.websocket;

/** Hears of WebSocket connections opening and closing. */
public interface WebSocketConnectionListener {

    void connectionOpened( String pollingID );

    void connectionClosed( String pollingID );
}
