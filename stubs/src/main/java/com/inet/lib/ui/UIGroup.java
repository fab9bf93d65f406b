// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.ui;

import java.util.ArrayList;
import java.util.List;

/** A group of fields of a settings form. */
public class UIGroup {

    private final String key;

    private final String label;

    private final List<UIProperty> properties = new ArrayList<>();

    private final transient UIBuilder builder;

    UIGroup( UIBuilder builder, String key, String label ) {
        this.builder = builder;
        this.key = key;
        this.label = label;
    }

    String getKey() {
        return key;
    }

    String text( String key ) {
        return builder.text( key );
    }

    public UIPropertyFactory select() {
        return new UIPropertyFactory( this );
    }

    public UIPropertyFactory checkbox() {
        return new UIPropertyFactory( this );
    }

    public UIPropertyFactory input() {
        return new UIPropertyFactory( this );
    }

    public UIPropertyFactory chooser() {
        return new UIPropertyFactory( this );
    }

    public UIPropertyFactory radiobutton() {
        return new UIPropertyFactory( this );
    }

    public <P extends UIProperty> P custom( P property ) {
        properties.add( property );
        return property;
    }

    /** @return the live list of fields */
    public List<UIProperty> getProperties() {
        return properties;
    }
}
