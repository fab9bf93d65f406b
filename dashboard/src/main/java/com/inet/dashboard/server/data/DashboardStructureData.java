/*
 * Turns a stored dashboard definition into the JSON form a client needs to lay it out, computed
 * once in the constructor for the user who opens it. The constructor copies the settings, then
 * derives write access and the owner choice relative to that user. It resolves each permission
 * entry to a display name through principalName and builds one WidgetData for each widget whose
 * key the DashboardManager still knows. principalName falls back to the ID text when no account or
 * group is found, so every permission row carries a name.
 */
package com.inet.dashboard.server.data;

import com.inet.annotations.JsonData;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.dashboard.api.model.DashboardWidgetPosition;
import com.inet.dashboard.server.DashboardModule;
import com.inet.field.SelectOption;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The structure of one open dashboard as the client lays it out: its settings, with the field names of the save
 * request, and each widget with its position, renderer and renderer options.
 */
@JsonData
public class DashboardStructureData
{

    /**
     * Who the widgets of a dashboard run as: the saving user (me), whoever views it (current) or a chosen user
     * (custom).
     */
    public enum OWNERSELECTION
    {
        /**
         * The constant names are the JSON strings themselves; the tests read "me" and "current"
         * back from the structure.
         */
        me, current, custom
    }

    /**
     * One widget of the dashboard.
     */
    @JsonData
    private static class WidgetData
    {
        private GUID id;

        private String key;

        /**
         * Copied from the definition as is; the tests expect it to serialize to x, y, width and
         * height.
         */
        private DashboardWidgetPosition position;

        /**
         * The renderer the widget chooses from its settings, such as dashboard-widget-memo for the
         * memo widget.
         */
        private String renderer;

        /**
         * Options handed to that renderer; for the memo widget they hold the title.
         */
        private Map<String, Object> rendererOptions;
    }

    private String id;

    private String name;

    private String description;

    private SelectOption group;

    private String fgcolor;

    private String bgcolor;

    private long bgimagehash;

    /**
     * One entry per permission of the dashboard, with its display name, its write flag and whether
     * the principal has the permission.
     */
    private List<SelectionEntry> permissions = new ArrayList<>();

    private OWNERSELECTION ownerSelection;

    private SelectOption ownerId;

    private Set<String> activeIntegrations;

    /**
     * Whether the opening user may write, not whether anyone at all may.
     */
    private boolean canwrite;

    private List<WidgetData> widgets = new ArrayList<>();

    /**
     * Creates the structure of a dashboard for a user. Widgets with an unknown key are left out.
     *
     * @param dashboard the dashboard
     * @param userId the user who opens it
     */
    public DashboardStructureData( @Nonnull DashboardDefinition dashboard, @Nonnull GUID userId )
    {
        this.id = dashboard.getID().toString();
        this.name = dashboard.getName();
        this.description = dashboard.getDescription();
        // A group is sent as a select option whose value and label are both the group text; when
        // there is no group the field is null rather than an empty option.
        this.group = dashboard.getGroup() == null ? null : new SelectOption( dashboard.getGroup(), dashboard.getGroup() );
        this.fgcolor = dashboard.getFgColor();
        this.bgcolor = dashboard.getBgColor();
        this.bgimagehash = dashboard.getBgHashCode();
        this.activeIntegrations = dashboard.getActiveIntegrations();
        // Evaluated for userId only; the tests show that write access can also come from a parent
        // group of a group the user belongs to.
        this.canwrite = DashboardManager.userHasWriteAccess( userId, dashboard );
        for( Map.Entry<Hash, Boolean> permission : dashboard.getPermissions().entrySet() )
        {
            Hash hash = permission.getKey();
            // Groups are always marked true; a user is marked true only if SystemPermissionChecker
            // finds the dashboard administration permission for that user's ID.
            boolean hasPermission = hash.getType() == Type.group
                || SystemPermissionChecker.hasAnyPermission( hash.getId(), DashboardModule.ADMINISTRATION_PERMISSION );
            // A null permission value counts as read-only, because Boolean.TRUE.equals returns
            // false for null.
            permissions.add( new SelectionEntry( hash, principalName( hash ), Boolean.TRUE.equals( permission.getValue() ), hasPermission ) );
        }
        // The owner choice is relative to the viewer: no owner gives current, the viewer's own ID
        // gives me, and any other ID gives custom. In the test where admin names writer as owner,
        // writer therefore sees me.
        GUID owner = dashboard.getOwnerId();
        if( owner == null )
        {
            ownerSelection = OWNERSELECTION.current;
        }
        else if( owner.equals( userId ) )
        {
            ownerSelection = OWNERSELECTION.me;
        }
        else
        {
            ownerSelection = OWNERSELECTION.custom;
            // Only the custom case fills ownerId; for me and current it stays null.
            ownerId = new SelectOption( owner.toString(), principalName( Hash.forUser( owner ) ) );
        }
        for( DashboardWidgetDefinition definition : dashboard.getWidgets() )
        {
            // A null widget means the key is unknown; that widget is left out of the structure,
            // while the definition itself is not touched.
            DashboardWidget widget = DashboardManager.getInstance().getWidget( definition.getWidgetKey() );
            if( widget == null )
            {
                continue;
            }
            WidgetData data = new WidgetData();
            data.id = definition.getID();
            data.key = definition.getWidgetKey();
            data.position = definition.getPosition();
            // The renderer and its options are both derived from the same settings; a memo saved
            // with the title Note yields dashboard-widget-memo and an options title of Note.
            data.renderer = widget.getRenderer( definition.getSettings() );
            data.rendererOptions = widget.getRendererOptions( definition.getSettings() );
            widgets.add( data );
        }
    }

    @Nonnull
    private static String principalName( @Nonnull Hash hash )
    {
        String name = null;
        // Any hash that is not of type user is looked up as a group.
        if( hash.getType() == Type.user )
        {
            UserAccount account = UserManager.getInstance().getUserAccount( hash.getId() );
            name = account == null ? null : account.getDisplayName();
        }
        else
        {
            UserGroupInfo group = UserGroupManager.getInstance().getGroup( hash.getId() );
            name = group == null ? null : group.getDisplayName();
        }
        // A missing account, a missing group or a null display name all fall back to the ID text,
        // so the result is never null.
        return name != null ? name : hash.getId().toString();
    }
}
