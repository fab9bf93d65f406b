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
 * This abstract class is intended to be used for implementing widgets that record multiple values.
 */
@PublicApi
public abstract class AbstractMultiValueDashboardWidget extends AbstractDashboardWidget implements DashboardWidget {

    /**
     * Creates a new abstract multi value widget with the given key and optionally a translation support with messages and string keys prefix.
     * 
     * @param key the internal key of this widget
     * @param messages the messages used to translate the name and description of the widget, if null the category is always translated by this plugin
     * @param stringKeysPrefix the prefix that is used to get the translations of the name and description, if null the key with ".title" and ".description" is used as translation key
     */
    public AbstractMultiValueDashboardWidget(@Nonnull String key, @Nullable I18nMessages messages, @Nullable String stringKeysPrefix) {
        super(key, messages, stringKeysPrefix);
    }

    @Override
    protected @Nonnull List<@Nonnull String> getRepresentations() {
        // Multi value data offers pie, doughnut, bar and line charts and a table.
        return Stream.of(REPRESENTATION_PIE_CHART, REPRESENTATION_DOUGHNUT_CHART, REPRESENTATION_BAR_CHART, REPRESENTATION_LINE_CHART, REPRESENTATION_TABLE).collect(Collectors.toList());
    }

    @Override
    protected @Nonnull String getDefaultLabel(@Nonnull Map<String, Object> settings) {
        // No default label is shown for multi value widgets.
        return "";
    }

}
