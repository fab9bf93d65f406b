// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.shared.statistics.eventlog;

import com.inet.classloader.I18nMessages;
import com.inet.logging.EventLog;
import com.inet.plugin.NamedExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Describes the table of the event log of the same name. */
public abstract class EventLogDescription implements NamedExtension {

    private static final I18nMessages MSG = new I18nMessages( "com.inet.shared.statistics.eventlog.Columns", EventLogDescription.class );

    public abstract String getTitle();

    /** @return a new list of the standard columns: time, event, user, text and detail */
    protected List<EventLogColumnDescription> getColumns() {
        List<EventLogColumnDescription> columns = new ArrayList<>();
        columns.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.time", 150, 0 ) );
        columns.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.event", 150, 1 ) );
        columns.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.user", 150, 2 ) );
        columns.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.message", 400, 4 ) );
        columns.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.data", 200, 5 ) );
        return columns;
    }

    /** @return the rows of the log, each a map from column key to cell */
    public final List<Map<String, Object>> getTable() {
        List<EventLogColumnDescription> columns = getColumns();
        List<Map<String, Object>> table = new ArrayList<>();
        for( String[] row : EventLog.register( getExtensionName() ).getRows() ) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for( EventLogColumnDescription column : columns ) {
                cells.put( column.getKey(), column.getCellValue( row, new HashMap<>() ) );
            }
            table.add( cells );
        }
        return table;
    }
}
