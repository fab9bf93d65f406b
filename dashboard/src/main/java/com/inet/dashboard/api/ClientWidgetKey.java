package com.inet.dashboard.api;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * Addresses one widget on one client: the websocket polling ID of the client and the ID of the widget.
 *
 * @param clientID the websocket polling ID of the client
 * @param widgetID the ID of the widget definition
 */
@PublicApi
public record ClientWidgetKey( @Nonnull String clientID, @Nonnull GUID widgetID ) {
}
