package com.inet.dashboard.api;

import com.inet.annotations.PublicApi;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.dashboard.server.data.DashboardWidgetData;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.NamedExtension;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * All kind of information that can be displayed in the dashboard must be implemented as this structure.
 */
@PublicApi
public interface DashboardWidget extends NamedExtension {

    /**
     * Key of title field in settings map
     */
    String TITLE                   = "title";

    /**
     * Key of representation field in settings map
     */
    String REPRESENTATION          = "representation";

    /**
     * Key of showlabel field in settings map
     */
    String SHOW_LABEL             = "showlabel";
    /**
     * Key of label field in settings map
     */
    String LABEL                   = "label";
    /**
     * Msg key for a gauge chart if its values should be displayed as percentages.
     */
    String GAUGE_VALUES_AS_PERCENT = "valuesaspercent";
    /**
     * Key for the SingleValueDisplay in gauge chart properties.
     */
    String SINGLE_VALUE_DISPLAY_VALUE = "single_value_display";
    /**
     * Key for the Highlights in gauge chart properties.
     */
    String HIGHLIGHTS              = "highlights";
    /**
     * Key for the Max value in gauge chart properties.
     */
    String MAX_VALUE               = "max_value";
    /**
     * Key for the SplitNumber value in gauge chart properties.
     */
    String SPLITNUMBER_GAUGE_VALUE = "splitnumber_gauge_value";
    /**
     * Key for the range in traffic light chart properties.
     */
    String TRAFFIC_LIGHT_RANGE     = "trafficlight_range";

    /**
     * Msg key to set the position of the legend.
     */
    String LEGEND_POSITION         = "legend_position";

    /**
     * Msg key to set the colors of the chart.
     */
    String CHART_COLORS            = "chart_colors";

    /**
     * Msg key to set the orientation of the chart (bar or line)
     */
    String CHART_ORIENTATION       = "chart_orientation";


    /**
     * Msg key for a table if its rows and columns should be transposed
     */
    String TABLE_TRANSPOSE         = "table_transpose";

    /**
     * Msg key for a chart if labels on the xAxis should be rotated.
     */
    String XAXIS_ROTATED           = "xaxis_rotated";

    /**
     * Msg key for a pie chart if its values should be displayed as percentages.
     */
    String PIE_PERCENTAGE          = "asPercentage";

    /**
     * The renderer used for widgets that are displaying a single value or text
     */
    String RENDERER_VALUE          = "dashboard-widget-value";

    /**
     * The renderer used for widgets that are displaying various kind of charts
     */
    String RENDERER_CHART          = "dashboard-widget-chart";

    /**
     * The renderer used for widgets that are displaying tables
     */
    String RENDERER_TABLE          = "dashboard-widget-table";

    /**
     * The renderer used for widgets that are displaying traffic light
     */
    String RENDERER_TRAFFIC_LIGHT  = "dashboard-widget-trafficlight";

    /**
     * The renderer used for widgets that are displaying progress bar
     */
    String RENDERER_PROGRESS       = "dashboard-widget-progress";

    /**
     * The renderer used for widgets that are displaying a rating
     */
    String RENDERER_RATING         = "dashboard-widget-rating";

    /**
     * The renderer used for widgets that are displaying a trend indicator
     */
    String RENDERER_TREND          = "dashboard-widget-trend";


    /**
     * Values stored under REPRESENTATION in the settings map; each base class offers only its own
     * subset of them.
     */
    String REPRESENTATION_VALUE             = "value";
    String REPRESENTATION_GAUGE_CHART       = "gauge";
    String REPRESENTATION_TRAFFIC_LIGHT     = "trafficlight";
    String REPRESENTATION_PROGRESS          = "progress";
    String REPRESENTATION_RATING            = "rating";
    String REPRESENTATION_TREND             = "trend";
    String REPRESENTATION_PIE_CHART         = "pie";
    String REPRESENTATION_DOUGHNUT_CHART    = "doughnut";
    String REPRESENTATION_BAR_CHART         = "bar";
    String REPRESENTATION_LINE_CHART        = "line";
    String REPRESENTATION_TABLE             = "table";

    String COLOR = "color";
    String NOTE = "note";

    /**
     * Gets the category of this widget.
     *
     * @return the category
     */
    @Nonnull
    String getCategory();

    /**
     * Gets the name of this widget that is displayed to the user.
     *
     * @return the display name
     */
    @Nonnull
    String getDisplayName();

    /**
     * Gets the description of this widget that is displayed to the user.
     *
     * @return the description
     */
    @Nonnull
    String getDescription();

    /**
     * Gets the icon of this widget.
     *
     * @return the icon
     */
    URL getIcon();

    /**
     * @return true if the widget is available to the system. This is interesting to control the availability depending on
     * machine properties. Default is true.
     */
    default boolean isAvailable() {
        // Overriding implementations can hide the widget on machines where its data cannot be
        // collected.
        return true;
    }

    /**
     * The renderer is responsible for rendering the received DashboardWidgetData from the server. Valid renderer can be
     * found in this interface.
     * 
     * @param form The widget's current source and representation settings
     * @return The renderer JS component name
     * @see #RENDERER_VALUE
     */
    @Nonnull
    String getRenderer(@Nonnull Map<String, Object> form);

    /**
     * Renderer options send to the UI
     * 
     * @param form The widget's current source and representation settings
     * @return The parameter
     */
    @Nonnull
    default Map<String, Object> getRendererOptions(@Nonnull Map<String, Object> form) {
        // A null or empty title becomes "", so the options always hold a title entry. A non-string
        // title fails with ClassCastException.
        String title = (String)form.get(TITLE);
        Map<String, Object> map = new HashMap<>();
        map.put(TITLE, StringFunctions.isEmpty(title) ? "" : title);
        return map;
    }

    /**
     * Register this widget for the form. Usually the widget needs the form to initialize some timer or connection.
     * 
     * @param clientID the websocket polling ID of the client the widget is shown to
     * @param definition the definition of the widget with its settings
     */
    void register(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition);


    /**
     * Unregister this widget for the form. Usually the widget needs to shut down timer or connections.
     * 
     * @param clientID the websocket polling ID of the client the widget was shown to
     * @param definition the definition of the widget with its settings
     */
    void unregister(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition);

    /**
     * The settings definition to use for the current widget data source. The point of change will be send to the client and the form model
     * will be updated.
     *
     * @return the settings definition
     */
    public @Nullable UIBuilder getSettingsUI();

    /**
     * Appends base settings to the given UIBuilder.
     * 
     * @param ui The builder to append base settings to.
     */
    default void appendBaseSettings(@Nonnull UIBuilder ui) {
        // Adds one group holding the title text input with a placeholder.
        ui.group("widget.title.group", null).input().text(TITLE, WidgetsUtils.MSG.getMsg("title"), null, WidgetsUtils.MSG.getMsg("title.placeholder"));
    }

    /**
     * Sends new incoming data to the client, which is responsible for properly interpreting and rendering the sent data.
     * If your data is expensive to calculate then please use {@link #sendData(ClientWidgetKey, Supplier)} to prevent calculating
     * the value when no client is connected to this DashboardWidget.
     * 
     * @param id the id of the widget to send the data for
     * @param data the new data
     * @see #sendData(ClientWidgetKey, Supplier)
     * @deprecated do not call this method directly!!!
     */
    @Deprecated
    default void sendData(@Nonnull ClientWidgetKey id, @Nonnull Object data) {
        // The value is already computed, so wrapping it in a supplier saves no work; the supplier
        // overload should be preferred.
        sendData(id, () -> data);
    }

    /**
     * Sends new incoming data to the client, which is responsible for properly interpreting and rendering the sent data.
     * The value is only calculated if the dashboard is open on at least one client.
     * 
     * @param id the id of the widget to send the data for
     * @param data the new data
     */
    default void sendData(@Nonnull ClientWidgetKey id, @Nonnull Supplier<@Nonnull Object> data) {
        // The payload is built inside the supplier handed to sendEvent, so data.get() runs only
        // when the event is created. The event name "dashboard.widgetdata" is what the client
        // listens for.
        WebSocketEventHandler.getInstance().sendEvent(id.clientID(), () -> new WebSocketEventData("dashboard.widgetdata", new DashboardWidgetData(id.widgetID(), data.get())));
    }

    /**
     * Sends an error message to the client.
     * 
     * @param id the id of the widget to send the error for
     * @param error the error message
     */
    default void sendError(@Nonnull ClientWidgetKey id, @Nonnull String error) {
        // Errors use their own event name, "dashboard.widgeterror", with the message as payload in
        // place of the widget data.
        WebSocketEventHandler.getInstance().sendEvent(id.clientID(), () -> new WebSocketEventData("dashboard.widgeterror", new DashboardWidgetData(id.widgetID(), error)));
    }
}
