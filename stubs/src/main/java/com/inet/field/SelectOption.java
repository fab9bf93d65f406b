// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.field;

/** One choice of a select field. */
public class SelectOption {

    private String value;

    private String label;

    private String icon;

    private int level;

    private boolean heading;

    private boolean selectable = true;

    private SelectOption() {
    }

    public SelectOption( String value, String label ) {
        this( value, label, null );
    }

    public SelectOption( String value, String label, String icon ) {
        this.value = value;
        this.label = label;
        this.icon = icon;
    }

    /**
     * @param value the value
     * @param label the text
     * @param icon an icon URL, may be null
     * @param level the indent
     * @param heading true for a group heading
     * @param selectable false for entries that cannot be chosen
     */
    public SelectOption( String value, String label, String icon, int level, boolean heading, boolean selectable ) {
        this( value, label, icon );
        this.level = level;
        this.heading = heading;
        this.selectable = selectable;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
