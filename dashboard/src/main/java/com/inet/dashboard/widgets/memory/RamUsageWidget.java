/*
 * Shows physical memory usage of the host as a single-value widget. All instances share one static
 * MemoryMonitor: register subscribes a session/widget key with its settings, and unregister
 * removes it. The monitor calls sendUsage with each reading, or sendUnavailableError when memory
 * cannot be read. sendUsage works in percent mode or absolute GB mode. In GB mode it sets the
 * maximum to the installed RAM and rescales the percent-based thresholds to GB. The settings UI
 * drops the max_value property because sendUsage derives it.
 */
package com.inet.dashboard.widgets.memory;

import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.dashboard.api.AbstractSingleValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.WidgetsUtils;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RamUsageWidget extends AbstractSingleValueDashboardWidget
{
    /**
     * Static, so every widget instance feeds the same subscription map and single timer task.
     */
    private static final MemoryMonitor sampler = new MemoryMonitor();

    public RamUsageWidget()
    {
        super( "ramUsage", WidgetsUtils.MSG, "ramUsage." );
    }

    @Override
    public @Nonnull String getCategory()
    {
        return WidgetsUtils.MSG.getMsg( "category.system" );
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return WidgetsUtils.MSG.getMsg( "ramUsage.name" );
    }

    @Override
    public @Nonnull String getDescription()
    {
        return WidgetsUtils.MSG.getMsg( "ramUsage.description" );
    }

    @Override
    public URL getIcon()
    {
        return getClass().getResource( "memory.svg" );
    }

    /**
     * Returns the default label for the widget if no custom label is defined by the user.
     *
     * @param settings widget settings set by the user
     * @return default label of the widget
     */
    @Override
    public @Nonnull String getDefaultLabel( @Nonnull Map<String, Object> settings )
    {
        return WidgetsUtils.MSG.getMsg( "ramUsage.title" );
    }

    /**
     * Sets the default for displaying the values as percent.
     */
    @Override
    protected void appendSetting( @Nonnull UIBuilder ui )
    {
        ui.defaultValue( "valuesaspercent", Boolean.TRUE );
    }

    @Override
    public @Nonnull UIBuilder getSettingsUI()
    {
        UIBuilder ui = super.getSettingsUI();
        UIGroup representationSettings = ui.group( "settings.representation.units", null );
        // max_value is removed from the UI because sendUsage always sets it: to the RAM size in GB
        // mode, or to 100 when absent.
        representationSettings.getProperties().removeIf( property -> "max_value".equals( property.getKey() ) );
        return ui;
    }

    /**
     * Returns the unit for the representation of data as percent.
     *
     * @return percent unit as definition list
     */
    @Override
    protected @Nullable List<UnitConfigProperty.@Nonnull Unit> getUnits()
    {
        // Only a percent unit with factor 1.0 is offered.
        return List.of( new UnitConfigProperty.Unit( 1.0, "%" ) );
    }

    @Override
    public void register( @Nonnull String sessionID, @Nonnull DashboardWidgetDefinition widget )
    {
        ClientWidgetKey key = new ClientWidgetKey( sessionID, widget.getID() );
        sampler.subscribe( this, key, widget.getSettings() );
    }

    @Override
    public void unregister( @Nonnull String sessionID, @Nonnull DashboardWidgetDefinition widget )
    {
        ClientWidgetKey key = new ClientWidgetKey( sessionID, widget.getID() );
        sampler.unsubscribe( key );
    }

    void sendUsage( @Nonnull ClientWidgetKey key, @Nonnull Map<String, Object> settings, double percent, long usedBytes, long totalBytes )
    {
        String unit;
        String shortUnit;
        // Only a Boolean TRUE selects percent mode; a missing value or a string "true" selects
        // absolute GB mode.
        boolean valuesAsPercent = Boolean.TRUE.equals( settings.get( "valuesaspercent" ) );

        Double percentValue = percent;
        double usedMb = usedBytes / 1048576.0;
        double totalMb = totalBytes > 0 ? totalBytes / 1048576.0 : 0;

        // The settings map comes from the subscription and is reused on every timer tick. Writing
        // into a copy keeps the thresholds from being scaled again each tick.
        final Map<String, Object> localSettings = new HashMap<>(settings);
        // Max folgt der realen RAM-Größe, gerundet auf ganze GB. Schwellen in % an dieses Maximum anpassen.
        if( !valuesAsPercent && totalMb > 0d ) {
            // The value is rounded to whole GiB with a floor of 1. Example: 15.6 GiB rounds to 16,
            // and 0.4 GiB rounds to 0, which becomes 1.
            double maxUnit = Math.max( 1d, Math.round( totalBytes / 1073741824.0 ) );
            localSettings.put("max_value", maxUnit);
            scaleThresholds( localSettings, maxUnit );

            // Umrechnung Byte zu GB
            double usedValue = usedBytes / 1073741824.0;

            // Example: 6.27 GiB used is displayed as 6.3.
            localSettings.put("single_value_display", roundOneDecimal(usedValue) );

            unit = WidgetsUtils.MSG.getMsg( "ramUsage.format.absolute.gb" );
            shortUnit = WidgetsUtils.MSG.getMsg( "ramUsage.format.absolute.short" );

            // In GB mode the primary value is the used GiB, not the percent, so it is measured
            // against max_value.
            percentValue = roundOneDecimal( usedValue );
        }
        else
        {
            // putIfAbsent keeps a max_value already present in the settings.
            localSettings.putIfAbsent("max_value", 100d);
            // Values of 1024 MB or more are shown as GB. Example: 3500 MB gives 3.42 GB, while
            // 800.456 MB stays 800.46 MB. The unit label on the next line follows the same test.
            localSettings.put("single_value_display", usedMb >= 1024 ? roundTwoDecimals(usedMb/1024d) : roundTwoDecimals(usedMb) );

            // Bereitstellung des realen RAM's.
            unit = usedMb >= 1024 ? WidgetsUtils.MSG.getMsg( "ramUsage.format.gb" ) : WidgetsUtils.MSG.getMsg( "ramUsage.format.mb" );
            shortUnit = WidgetsUtils.MSG.getMsg( "ramUsage.format.short" );
        }
        sendValue( key, percentValue, unit, shortUnit, localSettings );
    }

    // Werte der jeweiligen Schwellen sind in % vorgegeben - werden durch den Maximalwert angepasst.
    private static void scaleThresholds( @Nonnull Map<String, Object> settings, double maxUnit )
    {
        // The caller passes at least 1, so this return applies only to direct calls with a zero or
        // negative maximum.
        if (maxUnit <= 0d) return;

        // Highlights
        List<?> list = (List<?>)settings.get( "highlights" );
        if( list != null && !list.isEmpty() )
        {
            List<Object> newHighlightList = new ArrayList<>( list.size() );
            for( Object o : list )
            {
                @SuppressWarnings( "unchecked" )
                Map<String, Object> e = new HashMap<>( (Map<String, Object>)o );
                Object vObj = e.get( "value" );

                // Nun trage die Schwellwerte in %, anhand der RAM-Größe, korrigiert an.
                if( vObj != null )
                {
                    try
                    {
                        double value = Double.parseDouble( vObj.toString().trim() );
                        // Example: an 80 % threshold with a 16 GB maximum becomes 12.8. The result
                        // is stored back as a string.
                        double scaledValue = roundOneDecimal( value * maxUnit / 100 );
                        e.put( "value", String.valueOf(scaledValue) );
                    }
                    catch( NumberFormatException ignore )
                    {
                        // not a numeric value -> do not change this value
                    }
                }
                newHighlightList.add( e );
            }
            settings.put( "highlights", newHighlightList );
        }

        // Traffic Light Range
        Map<?, ?> rrObj = (Map<?, ?>)settings.get( "trafficlight_range" );
        if( rrObj != null && !rrObj.isEmpty() )
        {
            @SuppressWarnings( "unchecked" )
            Map<String, Object> traffic = new HashMap<>((Map<String, Object>)rrObj );

            // Unlike highlights, these bounds must be Number instances, or the cast throws
            // ClassCastException.
            Number lo = (Number)traffic.get( "lower" );
            Number hi = (Number)traffic.get( "upper" );
            if( lo != null )
            {
                // Example: lower 60 with an 8 GB maximum becomes 4.8. The result stays numeric.
                traffic.put( "lower", roundOneDecimal(lo.doubleValue() * maxUnit / 100));
            }
            if( hi != null )
            {
                traffic.put( "upper", roundOneDecimal(hi.doubleValue() * maxUnit / 100));
            }
            settings.put( "trafficlight_range", traffic );
        }
    }

    private static double roundOneDecimal( double v )
    {
        return Math.round( v * 10 ) / 10.0;
    }

    private static double roundTwoDecimals( double v )
    {
        return Math.round( v * 100 ) / 100.0;
    }

    void sendUnavailableError( @Nonnull ClientWidgetKey key )
    {
        // The monitor calls this when no memory reading is available. It then cancels its timer
        // task and keeps the subscriptions.
        sendError( key, WidgetsUtils.MSG.getMsg( "ramUsage.error" ) );
    }
}
