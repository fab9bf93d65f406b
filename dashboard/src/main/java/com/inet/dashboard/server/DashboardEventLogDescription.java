/*
 * Defines the event-log statistics table for the "dashboard" extension, with a localized title. It
 * takes the inherited columns, drops the generic data column and appends two columns that read
 * positions 6 and 7 of each entry's string array. The first shows a dashboard id, linked only when
 * the current user can retrieve that dashboard. The second shows a widget id as plain text.
 */
package com.inet.dashboard.server;

import com.inet.dashboard.DashboardServerPlugin;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.shared.statistics.api.table.TableData;
import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Definition for statistics table which show the usage of the dashboard
 *
 */
public class DashboardEventLogDescription extends EventLogDescription
{

    @Override
    public @Nonnull String getExtensionName()
    {
        return "dashboard";
    }

    @Override
    public @Nonnull String getTitle()
    {
        return DashboardServerPlugin.MSG.getMsg( "statistics.entry.eventlog.dashboardlog" );
    }

    @Override
    protected @Nonnull List<EventLogColumnDescription> getColumns()
    {
        // The inherited list is changed in place by removeIf and add below, so it must be mutable.
        List<EventLogColumnDescription> columns = super.getColumns();
        columns.removeIf( ( EventLogColumnDescription column ) -> {
            // remove default message column
            return "statistics.entry.eventlog.data".equals( column.getKey() );
        } );

        /**
         * Add dashboard link column
         *
         * @see EventLogColumnDescription for format of string values of an entry
         */
        columns.add( new EventLogColumnDescription( DashboardServerPlugin.MSG,
                                                    "statistics.entry.eventlog.dashboardlog.dashboardid",
                                                    258, 6 )
        {
            @Override
            public TableData.TableCell<?> getCellValue( String[] dashboardEventData,
                                                        @Nonnull Map<String, Object> tableInformation )
            {
                // An entry with seven or fewer values gets an empty id, and the lookup below is
                // skipped.
                String id = dashboardEventData.length > 6 ? dashboardEventData[6] : "";
                String url = null;
                if( !StringFunctions.isEmpty( id ) )
                {
                    try
                    {
                        // link only if id is valid and dashboard exist
                        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
                        // A malformed id may come back as null or throw; both cases leave url
                        // null.
                        GUID guid = GUID.valueOf( id );
                        // The lookup is made for the viewing user's account id, so the same entry
                        // may show a link for one user and plain text for another.
                        if( guid != null && DashboardManager.getInstance().getDashboard( userId, guid ) != null )
                        {
                            // For an id "abc" the link is the root URL followed by
                            // "dashboard/d/abc".
                            url = SessionStore.getRootURL() + "dashboard/d/" + id;
                        }
                    }
                    catch( Throwable t )
                    {
                        // no link in case of an error
                    }
                }
                // The id serves as both value and text; url is still null when the id was empty,
                // invalid, not found, or any step threw.
                return new TableData.TableCell<>( id, id, url );
            }
        } );

        /**
         * Add widget id column
         *
         * @see EventLogColumnDescription for format of string values of an entry
         */
        columns.add( new EventLogColumnDescription( DashboardServerPlugin.MSG,
                                                    "statistics.entry.eventlog.dashboardlog.widgetid",
                                                    258, 7 )
        {
            @Override
            public TableData.TableCell<?> getCellValue( String[] dashboardEventData,
                                                        @Nonnull Map<String, Object> tableInformation )
            {
                // The same bounds check as the dashboard column, at index 7; widget ids never get
                // a link.
                String id = dashboardEventData.length > 7 ? dashboardEventData[7] : "";
                return new TableData.TableCell<>( id, id, null );
            }
        } );
        return columns;
    }

}
