// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.shared.statistics.api.table;

/** Table data of the statistics. */
public class TableData {

    /** One cell: its value, its text and an optional link. */
    public static class TableCell<T> {
        private final T value;

        private final String display;

        private final String link;

        public TableCell( T value, String display, String link ) {
            this.value = value;
            this.display = display;
            this.link = link;
        }
    }
}
