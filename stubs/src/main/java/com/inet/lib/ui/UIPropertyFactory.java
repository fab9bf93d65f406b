// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.ui;

import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.field.SelectOption;

import java.util.List;

/** Creates fields in a group; a field without a label gets the text of its key from the builder's messages. */
public class UIPropertyFactory {

    private final UIGroup group;

    UIPropertyFactory( UIGroup group ) {
        this.group = group;
    }

    private UIProperty add( String type, String key, String label, String tooltip ) {
        UIProperty property = new UIProperty( type, key, label != null ? label : group.text( key ), tooltip );
        group.getProperties().add( property );
        return property;
    }

    public UIProperty options( String key, String label, String tooltip, List<SelectOption> options ) {
        return add( "select", key, label, tooltip ).options( options );
    }

    public UIProperty options( String key, List<SelectOption> options ) {
        return options( key, null, null, options );
    }

    public UIProperty optionsFromKeys( String key, List<String> keys ) {
        return options( key, keys.stream().map( k -> new SelectOption( k, group.text( key + "." + k ) ) ).toList() );
    }

    /** A select whose choices come from the named select options provider. */
    public UIProperty filter( String key, String provider ) {
        return add( "selectfilter", key, null, null ).optionsProvider( provider );
    }

    public UIProperty create( String key, String label ) {
        return add( "checkbox", key, label, null );
    }

    public UIProperty createFromKeys( String key, List<String> keys ) {
        return add( "radio", key, null, null ).options( keys.stream().map( k -> new SelectOption( k, group.text( key + "." + k ) ) ).toList() );
    }

    public UIProperty text( String key, String label, String tooltip, String placeholder ) {
        return add( "text", key, label, tooltip ).placeholder( placeholder );
    }

    public UIProperty text( String key ) {
        return text( key, null, null, null );
    }

    public UIProperty unitNumber( String key, String label, String tooltip, String placeholder, List<UnitConfigProperty.Unit> units ) {
        return add( "unitnumber", key, label, tooltip ).placeholder( placeholder ).units( units );
    }

    public UIProperty floatNumber( String key, String label, String tooltip, String placeholder ) {
        return add( "float", key, label, tooltip ).placeholder( placeholder );
    }

    public UIProperty fixedNumber( String key, String label, String tooltip, String placeholder ) {
        return add( "integer", key, label, tooltip ).placeholder( placeholder );
    }

    public UIProperty multiline( String key ) {
        return multiline( key, null, null, null );
    }

    public UIProperty multiline( String key, String label, String tooltip, String placeholder ) {
        return add( "multiline", key, label, tooltip ).placeholder( placeholder );
    }

    public UIProperty color( String key, String label, String tooltip, String placeholder ) {
        return add( "color", key, label, tooltip ).placeholder( placeholder );
    }
}
