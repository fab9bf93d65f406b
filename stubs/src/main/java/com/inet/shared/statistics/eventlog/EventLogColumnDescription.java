// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.shared.statistics.eventlog;

import com.inet.classloader.I18nMessages;
import com.inet.shared.statistics.api.table.TableData;

import java.util.Map;

/** A column of an event log table; its cell is the row's value at its data index. */
public class EventLogColumnDescription {

    private final String key;

    private final int dataIndex;

    public EventLogColumnDescription( I18nMessages messages, String key, int width, int dataIndex ) {
        this.key = key;
        this.dataIndex = dataIndex;
    }

    public String getKey() {
        return key;
    }

    /**
     * @param data the row
     * @param tableInformation information on the table
     * @return the cell
     */
    public TableData.TableCell<?> getCellValue( String[] data, Map<String, Object> tableInformation ) {
        String value = dataIndex < data.length ? data[dataIndex] : "";
        return new TableData.TableCell<>( value, value, null );
    }
}
