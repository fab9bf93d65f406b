// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.ui;

import com.inet.classloader.I18nMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Builds a settings form: groups of fields, default values and validators. */
public class UIBuilder {

    private final I18nMessages messages;

    private final String labelPrefix;

    private final List<UIGroup> groups = new ArrayList<>();

    private final Map<String, Object> defaultValues = new HashMap<>();

    private final List<UIValidator> validators = new ArrayList<>();

    public UIBuilder() {
        this( null, null );
    }

    /**
     * @param messages texts for groups and fields without a label
     * @param labelPrefix put before a key to find its text
     */
    public UIBuilder( I18nMessages messages, String labelPrefix ) {
        this.messages = messages;
        this.labelPrefix = labelPrefix == null ? "" : labelPrefix;
    }

    String text( String key ) {
        return messages == null ? key : messages.getMsg( labelPrefix + key );
    }

    public UIGroup group( String key ) {
        return group( key, null );
    }

    /**
     * @param key the group key
     * @param label the text, null for the text of the key
     * @return the group of that key, added if it is new
     */
    public UIGroup group( String key, String label ) {
        for( UIGroup group : groups ) {
            if( group.getKey().equals( key ) ) {
                return group;
            }
        }
        UIGroup group = new UIGroup( this, key, label != null ? label : text( key ) );
        groups.add( group );
        return group;
    }

    public List<UIGroup> getGroups() {
        return groups;
    }

    /** @return the live map of default values */
    public Map<String, Object> getDefaultValues() {
        return defaultValues;
    }

    public void defaultValue( String key, Object value ) {
        defaultValues.put( key, value );
    }

    public void defaultValue( UIProperty property, Object value ) {
        defaultValue( property.getKey(), value );
    }

    public void validator( UIValidator validator ) {
        validators.add( validator );
    }

    /**
     * Runs every validator.
     * @param values the values to check
     */
    public void validate( Map<String, Object> values ) {
        UIValues access = new UIValues( values );
        validators.forEach( v -> v.validate( access ) );
    }

    /** Turns stored values into form values, in place; the values are the same here. */
    public void convertServerModelToUiModel( Map<String, Object> values ) {
    }

    /** Turns form values into stored values, in place; the values are the same here. */
    public void convertUiModelToServerModel( Map<String, Object> uiValues, Map<String, Object> oldServerValues ) {
    }
}
