package com.inet.dashboard.api;

import com.inet.annotations.PublicApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.dashboard.api.ui.ColorPaletteChooserProperty;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This abstract class is intended to be used for implementing widgets that record data as a heatmap.
 */
@PublicApi
public abstract class AbstractHeatMapWidget extends AbstractDashboardWidget {

    /**
     * Representation key for a heat map
     */
    protected static final String  HEATMAP                 = "heatmap";

    /**
     * Msg key for be able to choose to show the value as text in the cells.
     */
    protected static final String  SHOW_TEXT               = "show.text";

    /**
     * Default colors of the heat map, from low to high values
     */
    protected static final List<String> HEATMAP_DEFAULT_COLORS = List.of("#f1f1f1", "#5588ff");

    /**
     * Creates a new abstract heat map widget with the given key and optionally a translation support with messages and string keys prefix.
     *
     * @param key the internal key of this widget
     * @param messages the messages used to translate the name and description of the widget, if null the category is always translated by this plugin
     * @param stringKeysPrefix the prefix that is used to get the translations of the name and description, if null the key with ".title" and ".description" is used as translation key
     */
    public AbstractHeatMapWidget(@Nonnull String key, @Nullable I18nMessages messages, @Nullable String stringKeysPrefix) {
        super(key, messages, stringKeysPrefix);
    }

    @Override
    protected @Nonnull List<@Nonnull String> getRepresentations() {
        // A heat map widget offers only the heat map representation.
        return List.of(HEATMAP);
    }

    @Override
    public boolean isMultiValueRepresentation(@Nonnull String representation) {
        // The heat map counts as a multi value representation.
        return HEATMAP.equals(representation);
    }

    @Override
    protected @Nonnull String getDefaultLabel(@Nonnull Map<String, Object> settings) {
        return "";
    }

    @Override
    public @Nonnull String getRenderer(@Nonnull Map<String, Object> settings) {
        // A missing representation is treated as heat map; any other value fails with
        // IllegalArgumentException.
        String representation = (String) settings.getOrDefault(REPRESENTATION, HEATMAP);
        if (!HEATMAP.equals(representation)) {
            throw new IllegalArgumentException("Representation must be set to '" + HEATMAP + "' for AbstractHeatMapWidget.");
        }
        return RENDERER_CHART;
    }

    /**
     * Sends the matrix cell values of the heat map to the client.
     *
     * @param id The id of the widget to send the data for.
     * @param data Supplier that returns the new data as a MultiValue object.
     * @param settings The widget's current settings, not null.
     */
    @Override
    protected void sendValues(@Nonnull ClientWidgetKey id, @Nonnull Supplier<@Nonnull MultiValue> data, @Nonnull Map<String, Object> settings) {
        // The check runs inside the supplier, so a wrong representation fails only when the data
        // is actually computed.
        sendData(id, () -> {
            MultiValue values = data.get();
            String representation = (String) settings.getOrDefault(REPRESENTATION, HEATMAP);
            if (!HEATMAP.equals(representation)) {
                throw new IllegalArgumentException("Representation must be set to '" + HEATMAP + "' for AbstractHeatMapWidget.");
            }
            return buildHeatMapData(values, settings);
        });
    }

    /**
     * Creates the JSON payload for ECharts heatmap. The categories correspond to the XAxis and the rows correspond to the YAxis.
     * Value cells are cell coordinates with the numeric value.
     *
     * @param multiValue All data that was defined as widget source.
     * @param settings The widget's current settings.
     * @return {@link Map} of the ECharts configuration.
     */
    protected @Nonnull Map<String, Object> buildHeatMapData(@Nonnull MultiValue multiValue, @Nonnull Map<String, Object> settings) {
        // Rows with a null name still get an empty axis label, so the y index of each cell matches
        // its row.
        Map<String, Object> echartsConfig = new HashMap<>();

        List<Object> xValues = multiValue.getCategory();
        List<MultiValue.Row> rows = multiValue.getRows();

        // X and Y axis logic
        Map<String, Object> xAxis = new HashMap<>();
        xAxis.put("type", "category");
        // The category list is copied into the payload.
        xAxis.put("data", new ArrayList<>(xValues));
        xAxis.put("splitArea", Map.of("show", true));
        echartsConfig.put("xAxis", xAxis);

        Map<String, Object> yAxis = new HashMap<>();
        List<String> yValues = new ArrayList<>();
        for (MultiValue.Row row : rows) {
            yValues.add(row.getName() != null ? row.getName() : "");
        }

        yAxis.put("type", "category");
        yAxis.put("data", yValues);
        yAxis.put("splitArea", Map.of("show", true));
        echartsConfig.put("yAxis", yAxis);

        // maxVal stays negative infinity until a finite cell is found; with no finite cell the
        // range maximum is sent as 0.
        double maxVal = Double.NEGATIVE_INFINITY;
        boolean hasFiniteCellValue = false;
        List<List<Object>> flatData = new ArrayList<>();

        // Map each finite cell value to its matrix coordinates
        for (int yIndex = 0; yIndex < rows.size(); yIndex++) {
            MultiValue.Row row = rows.get(yIndex);
            List<MultiValue.Cell> rowValues = row.getValues();

            // Cells past the last category are ignored, and short rows leave gaps; with 3
            // categories and 5 cells only the first 3 are used.
            for (int xIndex = 0; xIndex < Math.min(xValues.size(), rowValues.size()); xIndex++) {
                // Cells that are null, "-", unparseable, NaN or infinite produce no entry at all.
                Double val = parseFiniteDouble(rowValues.get(xIndex).value);
                if (val != null) {
                    hasFiniteCellValue = true;
                    maxVal = Math.max(maxVal, val);
                    // [xIndex, yIndex (row), val]
                    flatData.add(List.of(xIndex, yIndex, val));
                }
            }
        }

        List<String> chartColors = toColorList(settings.get(CHART_COLORS));

        // The colour range always starts at 0; with cells 2 and 7 it spans 0 to 7.
        echartsConfig.put("visualMap", Map.of("min", 0, "max", hasFiniteCellValue ? maxVal : 0d, "show", false, "inRange", Map.of("color", chartColors)));

        // Labels are shown unless the setting is exactly Boolean.FALSE; a missing setting shows
        // them.
        boolean showLabels = !Boolean.FALSE.equals(settings.get(SHOW_TEXT));
        // The series takes the name of the first row, or "" when there are no rows or the name is
        // null.
        echartsConfig.put("series", List.of(Map.of("name", rows.isEmpty() ? "" : rows.get(0).getName() != null ? rows.get(0).getName() : "", "type", "heatmap", "data", flatData, "label", Map.of("show", showLabels))));
        return echartsConfig;
    }

    /**
     * Numbers are taken as they are; other objects are parsed from their trimmed text, so " 4.5 "
     * gives 4.5. Null, "-", unparseable text, NaN and infinities give null.
     */
    private static @Nullable Double parseFiniteDouble(@Nullable Object raw) {
        if (raw == null || "-".equals(raw)) {
            return null;
        }
        double d;
        if (raw instanceof Number n) {
            d = n.doubleValue();
        } else {
            try {
                d = Double.parseDouble(raw.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return Double.isFinite(d) ? d : null;
    }

    /**
     * Non-string and blank entries are dropped; if nothing remains, or the value is not a
     * non-empty list, the default colours are used.
     */
    private static @Nonnull List<String> toColorList(@Nullable Object raw) {
        if (raw instanceof List<?> lst && !lst.isEmpty()) {
            List<String> out = new ArrayList<>();
            for (Object o : lst) {
                if (o instanceof String s && !s.isBlank()) {
                    out.add(s);
                }
            }
            if (!out.isEmpty()) {
                return out;
            }
        }
        return HEATMAP_DEFAULT_COLORS;
    }

    @Override
    protected void appendRepresentation(UIBuilder ui, @Nullable List<UnitConfigProperty.Unit> units) {
        UIGroup group = ui.group("settings.representation", WidgetsUtils.MSG.getMsg("settings.representation"));
        group.checkbox().create(SHOW_TEXT, WidgetsUtils.MSG.getMsg(SHOW_TEXT));
        ui.defaultValue(SHOW_TEXT, true);

        group.checkbox().create(XAXIS_ROTATED, WidgetsUtils.MSG.getMsg(XAXIS_ROTATED));
        ui.defaultValue(XAXIS_ROTATED, false);

        ColorPaletteChooserProperty chartColor = group.custom(new ColorPaletteChooserProperty(CHART_COLORS, WidgetsUtils.MSG.getMsg(CHART_COLORS), null));
        ui.defaultValue(chartColor, HEATMAP_DEFAULT_COLORS);

        // The legend defaults to the first entry of POSITIONS.
        ui.defaultValue(LEGEND_POSITION, POSITIONS.get(0));
    }

    @Override
    public @Nonnull Map<String, Object> getRendererOptions(@Nonnull Map<String, Object> settings) {
        Map<String, Object> options = super.getRendererOptions(settings);
        String representation = (String) settings.getOrDefault(REPRESENTATION, HEATMAP);
        if (HEATMAP.equals(representation)) {
            // Only a null palette is replaced by the defaults here; an empty list passes through,
            // while the heat map data still falls back to the defaults.
            if (settings.get(CHART_COLORS) == null) {
                options.put(CHART_COLORS, HEATMAP_DEFAULT_COLORS);
            }
            // The x axis labels are not rotated unless the setting says so.
            options.put(XAXIS_ROTATED, settings.getOrDefault(XAXIS_ROTATED, false));
        }
        return options;
    }
}
