package com.inet.dashboard.server.data;

import com.inet.annotations.JsonData;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.id.GUID;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the dashboard representation in the dashboard tree panel.
 *
 */
@JsonData
public class DashboardTreeData
{

    @Nonnull
    private GUID id;

    @Nonnull
    private String name;

    @Nullable
    private String description;

    @Nonnull
    private String group;

    /**
     * Creates a representation wrapped around the dashboard
     *
     * @param dashboard to wrap around
     */
    public DashboardTreeData( @Nonnull DashboardDefinition dashboard )
    {
        this.id = dashboard.getID();
        this.name = dashboard.getName();
        this.description = dashboard.getDescription();
        // A missing group becomes "" so the @Nonnull field holds for ungrouped dashboards. The
        // description may stay null.
        this.group = Objects.requireNonNullElse( dashboard.getGroup(), "" );
    }

}
