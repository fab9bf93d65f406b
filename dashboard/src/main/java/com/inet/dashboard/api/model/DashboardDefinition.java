package com.inet.dashboard.api.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.Hash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains all relevant information of a dashboard
 *
 */
@JsonData
public class DashboardDefinition {

    /**
     * The id of this dashboard
     */
    @Nonnull
    private GUID id;

    /**
     * The name of this dashboard
     */
    @Nonnull
    private String name;

    /**
     * The description of this dashboard
     */
    @Nullable
    private String description;

    /**
     * The group of this dashboard
     */
    @Nullable
    private String group;

    /**
     * The background color of this dashboard
     */
    @Nullable
    private String bgColor;

    /**
     * The background image of this dashboard
     */
    private byte @Nullable [] bgImage;

    /**
     * A hashcode for the background image, built from its length and content. {@code 0} (zero) if no image is set.
     * 
     * @see DashboardDefinition#getBgHashCode()
     */
    private long bgHashCode;

    /**
     * The text color of this dashboard
     */
    @Nullable
    private String fgColor;

    /**
     * The list of all widgets of this dashboard
     */
    @Nonnull
    private List<@Nonnull DashboardWidgetDefinition> widgets;

    /**
     * The dashboard permissions
     */
    @Nonnull
    private Map<Hash, Boolean> permissions;

    /**
     * The owner of this dashboard
     */
    @Nullable
    private GUID ownerId;

    /**
     * Names of integrations, that have been granted permission to load this dashboard.
     */
    @Nullable
    private Set<@Nonnull String> activeIntegrations;

    /**
     * Empty constructor for JSON deserialization
     */
    private DashboardDefinition() {
    }

    /**
     * Creates a new dashboard definition with the given data
     *
     * @param id the unique ID of the dashboard definition
     * @param name the name of the dashboard defintion
     * @param description the description of the dashboard definition
     * @param group the group of the dashboard definition
     * @param bgColor the background color of the dashboard definition
     * @param fgColor the foreground color of the dashboard defintion
     * @param widgets the widgets of the dashboard definition
     * @param permissions the permissions of the definition
     * @param ownerId the ID of the definition's owner
     * @param activeIntegrations Names of integrations, that have been granted permission to load this dashboard.
     */
    public DashboardDefinition(@Nonnull GUID id,
                               @Nonnull String name,
                               @Nullable String description,
                               @Nullable String group,
                               @Nullable String bgColor,
                               @Nullable String fgColor,
                               @Nonnull List<@Nonnull DashboardWidgetDefinition> widgets,
                               @Nonnull Map<Hash, Boolean> permissions,
                               @Nullable GUID ownerId,
                               @Nullable Set<@Nonnull String> activeIntegrations) {
        // Stores widgets and activeIntegrations by reference, so later changes to the caller's
        // collections show up in this definition. Of the non-null arguments, only permissions is
        // checked here.
        this.id = id;
        this.name = name;
        this.description = description;
        this.group = group;
        this.bgColor = bgColor;
        this.fgColor = fgColor;
        this.widgets = widgets;
        // Throws NullPointerException if permissions is null. A null id, name or widgets list is
        // accepted without a check.
        this.permissions = Objects.requireNonNull(permissions);
        this.ownerId = ownerId;
        this.activeIntegrations = activeIntegrations;
    }

    /**
     * Creates a copy of the dashboard definition
     * @return Returns a copy of this dashboard definition
     */
    @Nonnull
    public DashboardDefinition copy() {
        // Starting from an empty list means the copy always gets a non-null widget list, even when
        // this.widgets is null because the JSON constructor left it unset.
        List<DashboardWidgetDefinition> widgets = new ArrayList<>();
        if (this.widgets != null && this.widgets.size() > 0) {
            widgets = new ArrayList<>(this.widgets.size());
            for (DashboardWidgetDefinition wdd : this.widgets) {
                // Each widget is copied through its own copy(), so the clone's widget settings
                // maps are separate from this instance's.
                widgets.add(wdd.copy());
            }
        }

        Map<Hash, Boolean> permissions = null;
        if (this.permissions != null) {
            // The clone gets its own permissions map, so adding or removing entries on one side
            // does not affect the other. Keys and values are shared.
            permissions = new HashMap<>(this.permissions);
        }
        // Set.copyOf returns an unmodifiable set and throws if an element is null. The clone's
        // activeIntegrations therefore cannot be changed in place.
        DashboardDefinition clone = new DashboardDefinition(id, name, description, group, bgColor,
                                                            fgColor, widgets, permissions, ownerId,
                                                            activeIntegrations == null ? null : Set.copyOf(activeIntegrations));
        // The image bytes are copied, not shared. bgHashCode is taken over unchanged because it is
        // derived from the same bytes.
        clone.bgImage = bgImage != null ? Arrays.copyOf(bgImage, bgImage.length) : null;
        clone.bgHashCode = this.bgHashCode;
        return clone;
    }

    /**
     * @return the ID of the dashboard
     */
    @Nonnull
    public GUID getID() {
        return id;
    }

    /**
     * @return the name of the dashboard
     */
    @Nonnull
    public String getName() {
        return name;
    }

    /**
     * @return the description of the dashboard
     */
    @Nullable
    public String getDescription() {
        return description;
    }

    /**
     * @return the group of the dashboard
     */
    @Nullable
    public String getGroup() {
        return group;
    }

    /**
     * @return the background color of the dashboard
     */
    @Nullable
    public String getBgColor() {
        return bgColor;
    }

    /**
     * @return the foreground color of the dashboard
     */
    @Nullable
    public String getFgColor() {
        return fgColor;
    }
    /**
     * Set the image as background for the dashboard.
     * 
     * @param bgImage the image data
     */
    public void setBgImage(byte[] bgImage) {
        this.bgImage = bgImage;
        // The upper 32 bits hold the length and the lower 32 bits hold the content hash. The mask
        // stops a negative Arrays.hashCode from sign-extending over the length bits. Example:
        // length 3 with a content hash of -1 gives 0x0000_0003_FFFF_FFFF. An empty array gives 1,
        // not 0, so 0 still means that no image is set. The array is stored by reference.
        this.bgHashCode = bgImage == null ? 0 : (((long)bgImage.length) << 32 ) | ( Arrays.hashCode(bgImage) & 0xFFFF_FFFFL );
    }

    /**
     * Set the image as background for the dashboard.
     * 
     * @param bgImage the image data
     * @param bgHashCode the computed hashcode for the image; if {@code 0}, it is computed from the image
     */
    public void setBgImage(byte[] bgImage, long bgHashCode) {
        this.bgImage = bgImage;
        this.bgHashCode = bgHashCode;
        // A given value of 0 counts as "not computed" and is replaced by the derived hash. With a
        // null image, the given value is kept as it is.
        if(bgHashCode == 0 && bgImage != null) {
            this.bgHashCode = (((long)bgImage.length) << 32 ) | ( Arrays.hashCode(bgImage) & 0xFFFF_FFFFL );
        }
    }

    /**
     * @return the background image
     */
    public byte[] getBgImage() {
        // Returns the internal array. Writing into it does not update bgHashCode.
        return bgImage;
    }

    /**
     * @return Returns the hashcode of the background image
     * 
     */
    public long getBgHashCode() {
        return bgHashCode;
    }

    /**
     * @return the list of widgets the dashboard contains
     */
    @Nonnull
    public List<@Nonnull DashboardWidgetDefinition> getWidgets() {
        return widgets;
    }

    /**
     * @return the ID of the dashboards owner or {@code null} if the dashboard has no owner
     */
    @Nullable
    public GUID getOwnerId() {
        return ownerId;
    }

    /**
     * @return Returns the dashboard permissions as a hash and boolean map
     */
    @Nonnull
    public Map<Hash, Boolean> getPermissions() {
        return permissions;
    }

    /**
     * @return Names of integrations, that have been granted permission to load this dashboard.
     */
    @Nullable
    public Set<@Nonnull String> getActiveIntegrations() {
        return activeIntegrations;
    }

    /**
     * Set the definition list of widgets for the dashboard
     *
     * @param widgets the widgets
     */
    public void setWidgets(@Nonnull List<DashboardWidgetDefinition> widgets) {
        this.widgets = widgets;
    }

    /**
     * Uses bgHashCode in place of the image bytes. Equal images therefore hash alike even when
     * they are held in different arrays.
     */
    @Override
    public int hashCode() {
        return Objects.hash(description, group, id, name, bgColor, fgColor, bgHashCode,
                            permissions, widgets, ownerId, activeIntegrations);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DashboardDefinition other = (DashboardDefinition) obj;
        // The image bytes are compared by content, so a copy equals its original.
        return Objects.equals(description, other.description) && Objects.equals(group, other.group)
                && Objects.equals(fgColor, other.fgColor)
                && Objects.equals(bgColor, other.bgColor)
                && Arrays.equals(bgImage, other.bgImage)
                && Objects.equals(bgHashCode, other.bgHashCode)
                && Objects.equals(id, other.id) && Objects.equals(name, other.name)
                && Objects.equals(permissions, other.permissions) && Objects.equals(ownerId, other.ownerId)
                && Objects.equals(activeIntegrations, other.activeIntegrations)
                && Objects.equals(widgets, other.widgets);
    }
}
