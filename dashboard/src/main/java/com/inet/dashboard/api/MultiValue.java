package com.inet.dashboard.api;

import com.inet.annotations.JsonData;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class contains multiple values that are all connected to a category/series. Rows of values are needed for stacked/multi bar charts.
 * The Y values would then be the bars that are stacked on top of each other.
 * On the client side the value cells are numbers.
 * Values can be added by name or in the order/index they are matching to the category names in the x-axis given on creation.
 */
@JsonData
public class MultiValue {

    /**
     * A series of cells in category order, with the name shown in tooltips and tables.
     */
    @JsonData
    public static class Row {
        private String name;
        private String uri;

        @Nonnull
        private final List<Cell> values = new ArrayList<>();

        /**
         * A set of all values for this rows. The order is the same as the category (x-axis) and can be expanded using empty/null values.
         *
         * @param name name of the row, shown in the tooltip or table as a label
         * @param uri An optional uri that can be associated to this row. This will create clickable colored icons in tables, and make this row clickable in charts.
         */
        private Row(@Nullable String name, @Nullable URI uri) {
            this.name = name;
            // The URI is kept as its string form; null stays null.
            this.uri = uri != null ? uri.toString() : null;
        }

        /**
         * @return get the name
         */
        public String getName() {
            return name;
        }

        /**
         * @return get the resource linked to the row
         */
        public String getUri() {
            return uri;
        }

        /**
         * @return get all values of this row
         */
        public @Nonnull List<Cell> getValues() {
            // The live list is returned; adding to it changes the row.
            return values;
        }
    }

    @JsonData
    static class Cell {
        String icon;
        Object value;

        Cell(@Nullable String icon, Object value) {
            this.icon = icon;
            this.value = value;
        }
    }

    @Nonnull
    private final List<Object> category;
    private final List<@Nonnull Row> rows;
    /**
     * The row that addValue appends to; null until the first row is added.
     */
    private transient Row currentRow;
    private String statusMessage;
    private String valueFormat;

    /**
     * creates a new MultiValue with an empty list of values for each category (x-axis).
     */
    public MultiValue() {
        this(new ArrayList<>());
    }

    /**
     * @param names the names list must not be null, adding names and values uses this list. It can be replaced altogether,
     *            but not changed from null to any other value.
     */
    public MultiValue(@Nonnull List<Object> names) {
        // The given list is used as is, so addName also changes the caller's list.
        this.category = names;
        this.rows = new ArrayList<>();
    }

    /**
     * Adds a new name to the category list. Use addValue afterwards to add the corresponding value in the right order.
     *
     * @param name the name as numeric for indexed axis types or text for category or time axis types
     */
    public void addName(@Nonnull Object name) {
        category.add(name);
    }

    /**
     * Adds the values for the new category. Use addRow(String) to create multiple series within one category.
     *
     * @param value the number as individual value (will be interpreted as the value for the next object in category list)
     * @see #addRow()
     */
    public void addValue(Object value) {
        // Without a current row an unnamed one is created first; addValue(1) then addValue(2)
        // gives one unnamed row holding two cells.
        if (currentRow == null) {
            addRow();
        }
        currentRow.values.add(new Cell(null, value));
    }

    /**
     * Adds the values for the new category. Use addRow(String) to create multiple series within one category.
     *
     * @param icon The icon identifier for the row. It creates clickable colored circles in tables and is shown as legend icon in charts. It is ignored, if no row name is present.
     * @param value the number as individual value (will be interpreted as the value for the next object in category list)
     * @see #addRow()
     */
    public void addValue(@Nullable String icon, Object value) {
        if (currentRow == null) {
            addRow();
        }
        currentRow.values.add(new Cell(icon, value));
    }

    /**
     * Adds a row of values for an unnamed category series
     *
     * @see #addRow(String)
     */
    public void addRow() {
        addRow(null, null);
    }

    /**
     * Adds a row of values for the given named category series
     *
     * @param name the name of the series (idle, disk, linux, ...). Names are shown in tables and tooltips for charts.
     * @param uri An optional uri that can be associated to this row. This will create clickable colored icons in tables, and make this row clickable in charts.
     * @see #addRow()
     */
    public void addRow(@Nullable String name, @Nullable URI uri) {
        addRow(name, uri, null);
    }

    /**
     * Adds a row of values for the given named category series
     *
     * @param name the name of the series (idle, disk, linux, ...). Names are shown in tables and tooltips for charts.
     * @param uri An optional uri that can be associated to this row. This will create clickable colored icons in tables, and make this row clickable in charts.
     * @param values the list of objects that are added to the new row
     * @see #addRow()
     */
    public void addRow(@Nullable String name, @Nullable URI uri, @Nullable List<Object> values) {
        // The new row becomes the current one, so later addValue calls fill it; earlier rows can
        // no longer be appended to through addValue.
        rows.add(currentRow = new Row(name, uri));
        if (values != null) {
            for (Object value : values) {
                currentRow.values.add(new Cell(null, value));
            }
        }
    }

    /**
     * Gets all categories (x-axis) of this data set.
     *
     * @return list of the values for the axis, not null
     */
    public @Nonnull List<Object> getCategory() {
        // The live list is returned; changes to it change this data set.
        return category;
    }

    /**
     * A set of all values for this categories. This is a list of rows. Pie or line charts have one row.
     * Bar charts have one row per category, stacked bar charts have multiple rows that are stacked on top of each other.
     *
     * @return {@link List<Row>} of all rows for this multi-valued category.
     */
    public List<@Nonnull Row> getRows() {
        return rows;
    }

    /**
     * Sets one message that is part of this zero-value.
     *
     * @param message a hint why the value is zero (OK, not installed, invalid database, license, ...). The client can
     *            ignore this value or decide to display it or mask it afterwards.
     */
    public void setStatusMessage(String message) {
        statusMessage = message;
    }

    /**
     * Get one message that is part of this value.
     *
     * @return a hint why the value is zero (OK, not installed, invalid database, license, ...). The client can ignore
     *         this value or decide to display it or mask it afterwards.
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Sets the format of this value. It can be displayed by the client in different versions. If the client decides for
     * the shorter format, the long one can be kept in the title for example.
     *
     * @param format a (simplified) number format that gets preprocessed on client side
     */
    public void setValueFormat(@Nullable String format) {
        valueFormat = format;
    }

    /**
     * Gets the format of this value. It can be displayed by the client in different versions. If the client decides for
     * the shorter format, the long one can be kept in the title for example.
     *
     * @return a (simplified) number format that gets preprocessed on client side
     */
    public @Nullable String getValueFormat() {
        return valueFormat;
    }
}
