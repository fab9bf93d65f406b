package com.inet.dashboard.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * This is the widget data representation
 *
 */
@JsonData
public class DashboardWidgetData
{
    @Nonnull
    private GUID id;

    private Object data;

    /**
     * The constructor which creates the data representation.
     *
     * @param id the id of the widget
     * @param data data of the widget
     */
    public DashboardWidgetData( @Nonnull GUID id, Object data )
    {
        this.id = id;
        // Data is stored by reference and sent as given, possibly null.
        this.data = data;
    }
}
