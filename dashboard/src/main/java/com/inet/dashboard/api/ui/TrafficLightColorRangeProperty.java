package com.inet.dashboard.api.ui;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.lib.ui.UIProperty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Property to configure traffic light color ranges
 * 
 */
@JsonData
@PublicApi
public class TrafficLightColorRangeProperty extends UIProperty {

    /**
     * Nothing in this class reads units. The field only travels with the object's data.
     */
    @Nullable
    private List<UnitConfigProperty.@Nonnull Unit> units;

    /**
     * @param key The key of the settings property
     * @param label The name of the property
     * @param tooltip The tooltip of the property
     * @param units The units for the range
     */
    public TrafficLightColorRangeProperty(@Nonnull String key, @Nullable String label, @Nullable String tooltip,
            @Nullable List<UnitConfigProperty.@Nonnull Unit> units) {
        // The type string is fixed for this property. The units list is kept by reference, and
        // null is allowed.
        super("ui-dashboard-trafficlightcolorrange", key, label, tooltip);
        this.units = units;
    }
}
