package com.inet.dashboard.api;

import com.inet.annotations.PublicApi;
import com.inet.classloader.I18nMessages;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This abstract class is intended to be used for implementing widgets that record a single values.
 */
@PublicApi
public abstract class AbstractSingleValueDashboardWidget extends AbstractDashboardWidget implements DashboardWidget {

    /**
     * Creates a new abstract single value widget with the given key and optionally a translation support with messages and string keys prefix.
     * 
     * @param key the internal key of this widget
     * @param messages the messages used to translate the name and description of the widget, if null the category is always translated by this plugin
     * @param stringKeysPrefix the prefix that is used to get the translations of the name and description, if null the key with ".title" and ".description" is used as translation key
     */
    public AbstractSingleValueDashboardWidget(@Nonnull String key, @Nullable I18nMessages messages, @Nullable String stringKeysPrefix) {
        super(key, messages, stringKeysPrefix);
    }

    @Override
    protected @Nonnull List<@Nonnull String> getRepresentations() {
        // Single value data offers value, gauge, progress, traffic light and rating; the trend
        // representation is not among them.
        return Stream.of(REPRESENTATION_VALUE, REPRESENTATION_GAUGE_CHART, REPRESENTATION_PROGRESS, REPRESENTATION_TRAFFIC_LIGHT, REPRESENTATION_RATING).collect(Collectors.toList());
    }

    /**
     * Sends new incoming data to the client, which is responsible for properly interpreting and rendering the sent data. No Formatting is set.
     * 
     * @param id the id of the widget to send the data for
     * @param value the new value as object
     * @param form The widget's current source and representation format settings, including unit for number formatting
     * @see DashboardWidget#sendData(ClientWidgetKey, java.util.function.Supplier)
     */
    protected void sendValue(@Nonnull ClientWidgetKey id, @Nullable Object value, @Nonnull Map<String, Object> form) {
        // Without a format both suppliers return null, so the client gets neither a long nor a
        // short format.
        sendValue(id, value, () -> null, () -> null, form);
    }

    /**
     * Sends new incoming data to the client. Uses the given format as short and long format.
     *
     * @param id the id of the widget to send the data for
     * @param value the new value as object
     * @param format the format to use on client side
     * @param form The widget's current source and representation format settings, including unit for number formatting
     * @see DashboardWidget#sendData(ClientWidgetKey, java.util.function.Supplier)
     */
    protected void sendValue(@Nonnull ClientWidgetKey id, @Nullable Object value, @Nullable String format, @Nonnull Map<String, Object> form) {
        // The one format is used both as the long and the short format.
        sendValue(id, value, () -> format, form);
    }

    /**
     * Sends new incoming data to the client. Allows exact control of format and shortFormat in the ValuePatchData payload.
     *
     * @param id the id of the widget to send the data for
     * @param value the new value as object
     * @param format the format to use on client side
     * @param shortFormat the shorter format to use on client side if the widget is configured to be small
     * @param form The widget's current source and representation format settings, including unit for number formatting
     * @see DashboardWidget#sendData(ClientWidgetKey, java.util.function.Supplier)
     */
    protected void sendValue(@Nonnull ClientWidgetKey id, @Nullable Object value, @Nullable String format, @Nullable String shortFormat, @Nonnull Map<String, Object> form) {
        // The fixed formats are wrapped in suppliers that return them unchanged, so this delegates
        // to the supplier-based overload.
        sendValue(id, value, () -> format, () -> shortFormat, form);
    }
}
