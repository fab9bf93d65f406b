// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.http.websocket;

/** A message to a WebSocket client: {"event": name, "data": data}. */
public class WebSocketEventData {

    private final String event;

    private final Object data;

    public WebSocketEventData( String eventName, Object data ) {
        this.event = eventName;
        this.data = data;
    }

    public String getEventName() {
        return event;
    }

    public Object getData() {
        return data;
    }
}
