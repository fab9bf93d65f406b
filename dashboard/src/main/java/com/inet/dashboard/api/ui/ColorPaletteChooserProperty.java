package com.inet.dashboard.api.ui;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.lib.ui.UIProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Property to select a color from a palette
 * 
 */
@JsonData
@PublicApi
public class ColorPaletteChooserProperty extends UIProperty {

    /**
     * @param key The key of the settings property
     * @param label The name of the property
     * @param tooltip The tooltip of the property
     */
    public ColorPaletteChooserProperty(@Nonnull String key, @Nullable String label, @Nullable String tooltip) {
        // Every instance passes the same fixed type string, so only key, label and tooltip differ
        // between palette choosers.
        super("ui-dashboard-colorpalettechooser", key, label, tooltip);
    }
}
