package com.inet.dashboard.api.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Contains all information for a dashboard widget
 *
 */
@JsonData
public class DashboardWidgetDefinition {

    /**
     * The id of this widget
     */
    @Nonnull
    private GUID id;

    /**
     * The key of the widget in the registry
     */
    @Nonnull
    private String key;

    /**
     * The position of this widget
     */
    @Nonnull
    private DashboardWidgetPosition position;

    /**
     * the settings of the widget
     */
    private Map<String, Object> settings;

    /**
     * Empty constructor for JSON deserialization
     */
    private DashboardWidgetDefinition() {
    }

    /**
     * Creates a new dashboard widget definition with the given values
     *
     * @param id the id of the widget
     * @param key the key referencing a widget from the registry
     * @param position the position of the widget
     * @param settings the settings of the widget
     */
    public DashboardWidgetDefinition(@Nonnull GUID id,
                                     @Nonnull String key,
                                     @Nonnull DashboardWidgetPosition position,
                                     Map<String, Object> settings) {
        // settings may be null and is stored by reference. getSettings substitutes an empty map
        // for null.
        this.id = id;
        this.key = key;
        this.position = position;
        this.settings  = settings;
    }

    /**
     * @return a copy of this widget definition
     */
    public @Nonnull DashboardWidgetDefinition copy() {
        // Going through getSettings means the copy always holds a non-null map, even when this
        // widget's settings is null. The map copy is shallow, so the setting values themselves are
        // shared.
        return new DashboardWidgetDefinition(id, key, position, new HashMap<>(getSettings()));
    }

    /**
     * Returns the id of the widget
     *
     * @return the widget ID
     */
    @Nonnull
    public GUID getID() {
        return id;
    }

    /**
     * Returns the key of the widget from the widget registry
     *
     * @return the widget key
     */
    @Nonnull
    public String getWidgetKey() {
        return key;
    }

    /**
     * @return the position of the widget
     */
    @Nonnull
    public DashboardWidgetPosition getPosition() {
        return position;
    }

    /**
     * @return the widget settings
     */
    @Nonnull
    public Map<String, Object> getSettings() {
        // When settings is null, this returns a new map on every call, and anything put into it is
        // lost.
        return settings != null ? settings : new HashMap<>();
    }

    @Override
    public int hashCode() {
        // Uses the raw settings field. A null map and an empty map therefore compare unequal,
        // although getSettings returns an empty map for both.
        return Objects.hash(id, key, position, settings);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DashboardWidgetDefinition other = (DashboardWidgetDefinition) obj;
        return Objects.equals(id, other.id) && Objects.equals(key, other.key) && Objects.equals(position, other.position)
                && Objects.equals(settings, other.settings);
    }
}
