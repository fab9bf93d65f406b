/*
 * Pushes the current time, formatted separately for each dashboard widget instance, to its client
 * once a second. register resolves the zone, format key and locale into a FormatSpec, stores it
 * under the client/widget key in a shared map, starts one shared timer task on the first
 * registration and sends a first value at once. The timer copies the map under its lock and calls
 * refresh for each entry; unregister removes the entry and cancels the task once the map is empty.
 * The format keys offered by the settings dialog ("time_short", "date_long", ...) are the same
 * strings createFormatter parses back.
 */
package com.inet.dashboard.widgets.time;

import com.inet.dashboard.api.AbstractSingleValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.WidgetsUtils;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.field.SelectOption;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.util.StringFunctions;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.net.URL;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Nonnull;

/**
 * This widget shows a date and time value.
 */
public class TimeWidget extends AbstractSingleValueDashboardWidget
{
    /**
     * Fallback 24-hour pattern used whenever the format key has an unknown prefix or style suffix.
     */
    @Nonnull
    private static final DateTimeFormatter defaultFormatter = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * One FormatSpec per client and widget instance; every access synchronizes on this map, which
     * also guards refreshTask.
     */
    private final Map<@Nonnull ClientWidgetKey, @Nonnull FormatSpec> widgets = new HashMap<>();

    /**
     * The single timer shared by all instances; it is created when the first instance registers
     * and cancelled and set to null when the map becomes empty, always inside
     * synchronized(widgets).
     */
    private DefaultTimerTask refreshTask;


    /**
     * Create new widget
     */
    public TimeWidget()
    {
        super( "time", WidgetsUtils.MSG, "time." );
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
        return WidgetsUtils.MSG.getMsg( "time.name" );
    }


    @Nonnull
    @Override
    public String getDescription()
    {
        return WidgetsUtils.MSG.getMsg( "time.description" );
    }


    @Override
    public URL getIcon()
    {
        return getClass().getResource( "time.svg" );
    }


    @Nonnull
    @Override
    public String getDefaultLabel( @Nonnull Map<String, Object> settings )
    {
        // A missing or empty setting uses the JVM default zone; the label is that zone's display
        // name in the client's locale.
        String timezone = (String)settings.get( "timezone" );
        return (StringFunctions.isEmpty( timezone ) ? TimeZone.getDefault() : TimeZone.getTimeZone( timezone ))
            .getDisplayName( ClientLocale.getThreadLocale() );
    }


    @Override
    public void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
    {
        ZoneId zoneId;
        String timezone = (String)definition.getSettings().get( "timezone" );
        try
        {
            // SHORT_IDS also accepts three-letter aliases such as "EST"; a null, empty or unknown
            // id throws and falls back to the system zone below.
            zoneId = ZoneId.of( timezone, ZoneId.SHORT_IDS );
        }
        catch( Exception e )
        {
            zoneId = ZoneId.systemDefault();
        }

        // Same default as the format select in appendSetting.
        String format = (String)definition.getSettings().getOrDefault( "format", "time_short" );
        // The locale is read here, on the registering thread, and stored in the spec so later
        // timer runs format with it.
        Locale locale = ClientLocale.getThreadLocale();
        FormatSpec formatSpec = new FormatSpec( zoneId, format, locale );

        ClientWidgetKey clientWidgetKey = new ClientWidgetKey( clientID, definition.getID() );
        synchronized( widgets )
        {
            // Registering the same client and widget again replaces the previous spec.
            widgets.put( clientWidgetKey, formatSpec );
            if( refreshTask == null )
            {
                // Created lazily under the lock, so concurrent registrations cannot start two
                // tasks.
                refreshTask = new DefaultTimerTask()
                {
                    @Override
                    public void runImpl() throws Throwable
                    {
                        Set<Map.Entry<ClientWidgetKey, FormatSpec>> entrySet;
                        synchronized( widgets )
                        {
                            // The copy is taken under the lock and iterated outside it, so sending
                            // values never holds the lock and register or unregister can change
                            // the map meanwhile.
                            entrySet = new HashSet<>( widgets.entrySet() );
                        }
                        for( Map.Entry<ClientWidgetKey, FormatSpec> entry : entrySet )
                        {
                            refresh( entry.getKey(), entry.getValue() );
                        }
                    }
                };
                // First run after one second, then every second; the direct refresh at the end of
                // register fills that first second.
                DefaultTimer.getInstance().schedule( refreshTask, 1000, 1000 );
            }
        }
        // Runs outside the lock so the new instance shows a value immediately.
        refresh( clientWidgetKey, formatSpec );
    }


    /**
     * The formatter is rebuilt from the format key on every tick; zone and locale are applied
     * again so the HH:mm fallback also carries the spec's locale.
     */
    private void refresh( @Nonnull ClientWidgetKey clientWidgetKey, FormatSpec formatSpec )
    {
        ZonedDateTime dateTime = ZonedDateTime.now( formatSpec.zone() );
        DateTimeFormatter formatter = createFormatter( formatSpec.format(), formatSpec.locale() );
        sendFormattedValue( clientWidgetKey, () -> formatter.withZone( formatSpec.zone() ).withLocale( formatSpec.locale() ).format( dateTime ), null, null );
    }


    @Nonnull
    private static DateTimeFormatter createFormatter( @Nonnull String format, @Nonnull Locale locale )
    {
        // Locale.ROOT keeps lower-casing independent of the server locale, so "TIME_SHORT" matches
        // like "time_short".
        format = format.toLowerCase( Locale.ROOT );

        if( format.startsWith( "time_" ) )
        {
            FormatStyle timeStyle = parseFormatStyle( format, "time_" );
            // Example: "time_medium" gives MEDIUM and a localized medium time; "time_tiny" gives
            // null and the HH:mm fallback.
            return timeStyle != null ? DateTimeFormatter.ofLocalizedTime( timeStyle ).withLocale( locale ) : defaultFormatter;
        }

        if( format.startsWith( "datetime_" ) )
        {
            FormatStyle timeStyle = parseFormatStyle( format, "datetime_" );
            return timeStyle != null ? DateTimeFormatter.ofLocalizedDateTime( timeStyle ).withLocale( locale ) : defaultFormatter;
        }

        if( format.startsWith( "date_" ) )
        {
            FormatStyle timeStyle = parseFormatStyle( format, "date_" );
            return timeStyle != null ? DateTimeFormatter.ofLocalizedDate( timeStyle ).withLocale( locale ) : defaultFormatter;
        }

        return defaultFormatter;
    }


    private static FormatStyle parseFormatStyle( String format, String prefix )
    {
        FormatStyle timeStyle;
        // Only the text after the prefix is matched; any other suffix yields null, which callers
        // turn into the fallback formatter.
        switch( format.substring( prefix.length() ) )
        {
            case "short":
                timeStyle = FormatStyle.SHORT;
                break;
            case "medium":
                timeStyle = FormatStyle.MEDIUM;
                break;
            case "long":
                timeStyle = FormatStyle.LONG;
                break;
            case "full":
                timeStyle = FormatStyle.FULL;
                break;
            default:
                timeStyle = null;
        }
        return timeStyle;
    }


    @Nonnull
    private static ArrayList<SelectOption> buildFormatOptions( @Nonnull Locale locale )
    {
        // Each option label shows the current moment rendered in that format, so the user picks by
        // example.
        ZonedDateTime dateTime = ZonedDateTime.now( ZoneId.systemDefault() );
        ArrayList<SelectOption> options = new ArrayList<>();
        String group = WidgetsUtils.MSG.getMsg( "time.format.group.time" );
        // An option built from the group name starts each section, as in the time zone list.
        options.add( new SelectOption( group, group, null, 0, true, false ) );
        // FormatStyle.values() runs FULL, LONG, MEDIUM, SHORT, so reversing lists SHORT first.
        for( FormatStyle fs : List.of( FormatStyle.values() ).reversed() )
        {
            // Builds keys such as "time_short", exactly the form createFormatter expects.
            String key = "time_" + fs.name().toLowerCase( Locale.ROOT );
            DateTimeFormatter df = DateTimeFormatter.ofLocalizedTime( fs ).withLocale( locale );
            options.add( new SelectOption( key, dateTime.format( df ) ) );
        }

        group = WidgetsUtils.MSG.getMsg( "time.format.group.date" );
        options.add( new SelectOption( group, group, null, 0, true, false ) );
        for( FormatStyle fs : List.of( FormatStyle.values() ).reversed() )
        {
            String key = "date_" + fs.name().toLowerCase( Locale.ROOT );
            DateTimeFormatter df = DateTimeFormatter.ofLocalizedDate( fs ).withLocale( locale );
            options.add( new SelectOption( key, dateTime.format( df ) ) );
        }
        group = WidgetsUtils.MSG.getMsg( "time.format.group.datetime" );
        options.add( new SelectOption( group, group, null, 0, true, false ) );
        for( FormatStyle fs : List.of( FormatStyle.values() ).reversed() )
        {
            String key = "datetime_" + fs.name().toLowerCase( Locale.ROOT );
            DateTimeFormatter df = DateTimeFormatter.ofLocalizedDateTime( fs ).withLocale( locale );
            options.add( new SelectOption( key, dateTime.format( df ) ) );
        }
        return options;
    }


    @Override
    public void unregister( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
    {
        synchronized( widgets )
        {
            widgets.remove( new ClientWidgetKey( clientID, definition.getID() ) );
            // Stopping the task when the last instance leaves avoids ticks with nothing to send;
            // the next register starts a new one.
            if( widgets.size() == 0 && refreshTask != null )
            {
                refreshTask.cancel();
                refreshTask = null;
            }
        }
    }


    @Nonnull
    @Override
    protected List<@Nonnull String> getRepresentations()
    {
        return List.of( "value" );
    }


    @Override
    protected void appendSetting( @Nonnull UIBuilder builder )
    {
        UIGroup general = builder.group( "timesettings.group" );
        Locale locale = ClientLocale.getThreadLocale();
        // time zone
        ArrayList<SelectOption> options = new ArrayList<>();
        String groupName = null;
        String[] availableTimeZones = TimeZone.getAvailableIDs();
        // Ids containing '/' sort before those without; all other pairs compare equal, and
        // Arrays.sort on objects is stable, so each half keeps the order from getAvailableIDs.
        Arrays.sort( availableTimeZones, new Comparator()
        {
            private int compareIds( String o1, String o2 )
            {
                int val1 = o1.indexOf( '/' );
                int val2 = o2.indexOf( '/' );
                if( val1 >= 0 )
                {
                    if( val2 >= 0 )
                    {
                        return 0;
                    }
                    return -1;
                }
                else
                {
                    if( val2 >= 0 )
                    {
                        return 1;
                    }
                    else
                    {
                        return 0;
                    }
                }
            }


            @Override
            public int compare( Object o1, Object o2 )
            {
                return compareIds( (String)o1, (String)o2 );
            }
        } );
        // A group entry is added each time the prefix differs from the previous item. Example:
        // "America/New_York" goes to group "America" with text "New_York (display name)"; "UTC"
        // goes to "General" with text "UTC (display name)".
        for( String item : availableTimeZones )
        {
            TimeZone timeZone = TimeZone.getTimeZone( item );
            int pos = item.indexOf( '/' );
            String text;
            String group = "General";
            String displayName = timeZone.getDisplayName( locale );
            if( pos >= 0 )
            {
                group = item.substring( 0, pos );
                text = item.substring( pos + 1 ) + " (" + displayName + ")";
            }
            else
            {
                text = item + " (" + displayName + ")";
            }
            if( !Objects.equals( groupName, group ) )
            {
                groupName = group;
                options.add( new SelectOption( group, group, null, 0, true, false ) );
            }
            SelectOption option = new SelectOption( item, text );
            options.add( option );
        }
        // Preselects the JVM's default zone id.
        builder.defaultValue( general.select().options( "timezone", options ), TimeZone.getDefault().getID() );

        // format
        options = buildFormatOptions( locale );
        builder.defaultValue( general.select().options( "format", options ), "time_short" );
    }


    /**
     * Settings resolved once at registration and reused on every tick.
     */
    private record FormatSpec( @Nonnull ZoneId zone, @Nonnull String format, @Nonnull Locale locale )
    {
    }
}
