package com.inet.dashboard.api.model;

import com.inet.annotations.JsonData;

import java.util.Objects;

/**
 * The place of a widget on the dashboard grid, in grid units.
 */
@JsonData
public class DashboardWidgetPosition {

    private int x;

    private int y;

    private int width;

    private int height;

    /**
     * Empty constructor for JSON deserialization
     */
    private DashboardWidgetPosition() {
    }

    /**
     * @param x the column of the left edge
     * @param y the row of the top edge
     * @param width the number of columns
     * @param height the number of rows
     */
    public DashboardWidgetPosition(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * @return the column of the left edge
     */
    public int getX() {
        return x;
    }

    /**
     * @return the row of the top edge
     */
    public int getY() {
        return y;
    }

    /**
     * @return the number of columns
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the number of rows
     */
    public int getHeight() {
        return height;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, width, height);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DashboardWidgetPosition other && x == other.x && y == other.y && width == other.width
            && height == other.height;
    }
}
