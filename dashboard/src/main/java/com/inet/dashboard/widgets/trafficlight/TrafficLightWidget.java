/*
 * Sends a traffic light color and note to a client once, when a widget instance registers; nothing
 * is sent again until the next registration. The settings UI offers a general note, a color choice
 * and one note per color shown only for that color. register reads those settings, joins the
 * general note with the note for the chosen color and sends "color" and "note" to the client-side
 * renderer. The states map records each registered instance and unregister removes it.
 */
package com.inet.dashboard.widgets.trafficlight;

import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.WidgetsUtils;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.util.StringFunctions;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This widget shows a traffic light state.
 */
public class TrafficLightWidget implements DashboardWidget
{

    /**
     * Keyed by client and widget instance; every access synchronizes on the map itself.
     */
    private final Map<@Nonnull ClientWidgetKey, @Nonnull LightState> states = new HashMap<>();


    @Nonnull
    @Override
    public String getExtensionName()
    {
        return "trafficlight";
    }


    @Nonnull
    @Override
    public String getCategory()
    {
        return WidgetsUtils.MSG.getMsg( "category.system" );
    }


    @Nonnull
    @Override
    public String getDisplayName()
    {
        return WidgetsUtils.MSG.getMsg( "trafficlight.name" );
    }


    @Nonnull
    @Override
    public String getDescription()
    {
        return WidgetsUtils.MSG.getMsg( "trafficlight.description" );
    }


    @Override
    public URL getIcon()
    {
        return getClass().getResource( "trafficlight.svg" );
    }


    @Nonnull
    @Override
    public String getRenderer( @Nonnull Map<String, Object> settings )
    {
        return "dashboard-widget-trafficlight";
    }


    @Override
    public void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
    {
        // Defaults match the ones declared in getSettingsUI, so a missing setting behaves like an
        // untouched form.
        String color = (String)definition.getSettings().getOrDefault( "color", "green" );
        String note = (String)definition.getSettings().getOrDefault( "note", "" );
        String redNote = (String)definition.getSettings().getOrDefault( "note_red", "" );
        String yellowNote = (String)definition.getSettings().getOrDefault( "note_yellow", "" );
        String greenNote = (String)definition.getSettings().getOrDefault( "note_green", "" );
        String offNote = (String)definition.getSettings().getOrDefault( "note_off", "" );

        // The state keeps the general note only, because the note variable is reassigned after
        // this line and the stored string is not changed by that.
        LightState state = new LightState( color, note );
        ClientWidgetKey widgetKey = new ClientWidgetKey( clientID, definition.getID() );
        synchronized( states )
        {
            states.put( widgetKey, state );
        }

        HashMap<String, Object> values = new HashMap<>();
        values.put( "color", color );
        // A color outside the four choices gets no extra note but is still sent as its color
        // value.
        String colorNote = switch( color )
        {
            case "red" -> redNote;
            case "green" -> greenNote;
            case "yellow" -> yellowNote;
            case "off" -> offNote;
            default -> "";
        };
        // Example: note "Maintenance", color "red", note_red "Down" sends "Maintenance\nDown";
        // with an empty general note it sends just "Down", without a leading line break.
        if( !StringFunctions.isEmpty( colorNote ) )
        {
            if( !StringFunctions.isEmpty( note ) )
            {
                note += "\n";
            }
            note += colorNote;
        }
        values.put( "note", note );
        // The supplier returns the map built above, so the client gets both keys together.
        sendData( widgetKey, () -> values );
    }


    @Override
    public void unregister( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
    {
        synchronized( states )
        {
            states.remove( new ClientWidgetKey( clientID, definition.getID() ) );
        }
    }


    @Override
    public UIBuilder getSettingsUI()
    {
        UIBuilder builder = new UIBuilder( WidgetsUtils.MSG, "trafficlight." );
        // Base settings come first, ahead of the traffic light group.
        appendBaseSettings( builder );

        UIGroup general = builder.group( "trafficlightsettings.group" );
        general.input().multiline( "note" );

        //traffic light color
        general.radiobutton().createFromKeys( "color", List.of( "green", "yellow", "red", "off" ) );
        builder.defaultValue( "color", "green" );

        // light note on color
        general.input().multiline( "note_red" ).visibleWhen( "color", UIConditionOperator.EQ, "red" );

        // Each color note is shown only while its color is selected, matching the switch in
        // register that uses just that one note.
        general.input().multiline( "note_yellow" ).visibleWhen( "color", UIConditionOperator.EQ,
            "yellow" );

        general.input().multiline( "note_green" ).visibleWhen( "color", UIConditionOperator.EQ,
            "green" );

        general.input().multiline( "note_off" ).visibleWhen( "color", UIConditionOperator.EQ,
            "off" );

        // Empty defaults let register append a color note without a stray separator.
        builder.defaultValue( "note", "" );
        builder.defaultValue( "note_red", "" );
        builder.defaultValue( "note_yellow", "" );
        builder.defaultValue( "note_green", "" );
        builder.defaultValue( "note_off", "" );
        return builder;
    }


    /**
     * The label holds only the general note, not the combined text sent to the client.
     */
    private record LightState( @Nonnull String color, @Nonnull String label )
    {
    }
}
