package com.inet.dashboard.server.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * This class is the data representation of widget functionality.
 *
 */
@JsonData
public class WidgetStructureData
{

    @Nonnull
    private String extensionName;

    @Nonnull
    private String displayName;

    private String description;

    private String category;

    /**
     * Creates the widget functionality representation
     *
     * @param extensionName the name of the extension which adds the widget
     * @param displayName the displayed name
     * @param description the description
     * @param category the category of this widget
     */
    public WidgetStructureData( @Nonnull String extensionName, @Nonnull String displayName,
                                @Nonnull String description, String category )
    {
        // All four values are stored as given. Category may be null, and description is still
        // stored when null is passed.
        this.extensionName = extensionName;
        this.displayName = displayName;
        this.description = description;
        this.category = category;
    }


}
