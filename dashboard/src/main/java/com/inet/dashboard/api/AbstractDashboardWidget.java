/*
 * Bases a dashboard widget on a configurable representation. The settings UI built by
 * getSettingsUI offers value-style, chart and table representations with their options.
 * getRenderer and getRendererOptions map the chosen representation to a client renderer and its
 * options. sendValue, sendValues and sendFormattedValue turn raw data into the payload that
 * renderer expects and pass it to sendData. The string under the settings key "representation" is
 * the switch read by all of these paths, and highlight rules stored under "highlights" drive both
 * label colors and gauge or progress color stops through a chain of private helpers.
 */
package com.inet.dashboard.api;

import com.inet.annotations.PublicApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.dashboard.api.MultiValue.Cell;
import com.inet.dashboard.api.MultiValue.Row;
import com.inet.dashboard.api.ui.ColorPaletteChooserProperty;
import com.inet.dashboard.api.ui.TrafficLightColorRangeProperty;
import com.inet.dashboard.api.ui.ValueHighlightsProperty;
import com.inet.field.SelectOption;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UICondition;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.util.StringFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Abstract DashboardWidget that offers factory methods to send different predefined data to client.
 * Also have default methods for display and representation settings.
 */
@PublicApi
public abstract class AbstractDashboardWidget implements DashboardWidget {

    /**
     * Possible positions for the legend.
     */
    protected static final List<String> POSITIONS = List.of("NONE", "TOP", "BOTTOM", "LEFT", "RIGHT");

    /**
     * Default colors for the chart categories.
     */
    protected static final List<String> DEFAULT_COLORS = List.of("#ff595e", "#1982c4", "#8ac926", "#6a4c93", "#ff924c",
                                                                 "#36949d", "#ffca3a", "#4267ac", "#c5ca30", "#686ac4");

    /**
     * Chart orientation for bar and line plots.
     */
    protected static final List<String> ORIENTATIONS = List.of("BOTTOM", "LEFT", "TOP", "RIGHT");

    /**
     * Settings key of an optional detail value that is sent together with the displayed value.
     */
    protected static final String DISPLAY_SUB_VALUE = "single_value_display_subvalue";

    /**
     * Extension id given to the constructor and returned unchanged by getExtensionName; the
     * constructor stores it without a null check.
     */
    @Nonnull
    private String      key;

    /**
     * Optional bundle for this widget's own labels; when null, getUIBuilder creates a builder
     * without messages and addRepresentationOption uses the raw option key as the label.
     */
    private I18nMessages messages;

    /**
     * Optional prefix put in front of option keys before they are looked up in messages;
     * addRepresentationOption treats null as empty, while getUIBuilder passes it on as is.
     */
    private String      labelPrefix;

    /**
     * @param key         the ID of the widget extension
     * @param msg         Messages for i18n
     * @param labelPrefix Key prefix for the labels to lookup i18n
     */
    public AbstractDashboardWidget( @Nonnull String key, @Nullable I18nMessages msg,
                                    @Nullable String labelPrefix ) {
        this.key = key;
        this.messages = msg;
        this.labelPrefix = labelPrefix;
    }

    /**
     * Final, so the id given to the constructor is the only extension name a subclass can report.
     */
    @Override
    public final @Nonnull String getExtensionName() {
        return key;
    }

    /**
     * The first entry is the default for the settings UI and for getRenderer and
     * getRendererOptions when nothing is chosen, and the list order is the order of the select
     * options. A new mutable list is built on each call so subclasses can override it to narrow or
     * extend the choice; it must not be empty, since get(0) is read without a guard.
     */
    @Nonnull
    protected List<@Nonnull String> getRepresentations() {
        return Stream.of( "value", "gauge", "progress", "trafficlight", "rating", "pie", "doughnut", "bar", "line",
                          "table" ).collect( Collectors.toList() );
    }

    /**
     * Info if the currently selected representation can deal with multiple values
     * 
     * @param representation the chosen representation
     * @return true if representation can print multiple values, false else
     */
    public boolean isMultiValueRepresentation( @Nonnull String representation ) {
        // Exactly the names that sendValues turns into pie, doughnut, bar, line or table payloads;
        // every other name, unknown ones included, counts as single value and belongs with
        // sendValue.
        switch( representation ) {
            case "pie":
            case "doughnut":
            case "bar":
            case "line":
            case "table":
                return true;
            default:
                return false;
        }
    }

    /**
     * The label that is used for Value and Gauge if nothing is defined
     * 
     * @param settings only for internal use
     * @return the default widget label
     */
    @Nonnull
    protected abstract String getDefaultLabel( @Nonnull Map<String, Object> settings );

    /**
     * Send configuration options to renderer as usual, but add addition options for number and charts.
     *
     * @param settings the configured settings that should be evaluated.
     * @return a map with options that are passed into the js when instantiating the renderer
     */
    @Override
    @Nonnull
    public Map<String, Object> getRendererOptions( @Nonnull Map<String, Object> settings ) {
        // Starts from the interface's default options and only adds entries to that map.
        Map<String, Object> options = DashboardWidget.super.getRendererOptions( settings );

        // getOrDefault falls back only when the key is absent; a key present with a null value
        // reaches the null check below, and a non-String value fails this cast with a
        // ClassCastException.
        String representation = (String)settings.getOrDefault( "representation", getRepresentations().get( 0 ) );
        if( representation == null ) {
            return options;
        }
        boolean isValue = false;
        boolean isChart = false;
        boolean isTable = false;
        // Sorts the representation into one family; "table" sets isTable and then falls into
        // default, and unknown names leave all flags false, so only the base options are returned
        // for them.
        switch( representation ) {
            case "pie":
            case "doughnut":
            case "bar":
            case "line":
                isChart = true;
                break;
            case "value":
            case "gauge":
            case "progress":
            case "trafficlight":
            case "rating":
                isValue = true;
                break;
            case "table":
                isTable = true;
            default:
                break;
        }

        if( isValue ) {
            String labelText = "";
            // The label is shown unless showlabel is present and not Boolean.TRUE; an empty label
            // text falls back to getDefaultLabel, and a hidden label is still sent, as an empty
            // string.
            if( Boolean.TRUE.equals( settings.getOrDefault( "showlabel", Boolean.TRUE ) ) ) {
                labelText = (String)settings.getOrDefault( "label", "" );
                if( StringFunctions.isEmpty( labelText ) ) {
                    labelText = getDefaultLabel( settings );
                }
            }
            options.put( "label", labelText );
            // max value is used for gauge, progress bar and rating
            if( settings.get( "max_value" ) != null ) {
                options.put( "max_value", settings.get( "max_value" ) );
            }
            // Copied only when set, so the renderer options carry no split count otherwise.
            if( settings.get( "splitnumber_gauge_value" ) != null ) {
                options.put( "splitnumber_gauge_value", settings.get( "splitnumber_gauge_value" ) );
            }
        }
        if( isChart ) {
            // Chart options are always put into the map: colors fall back to DEFAULT_COLORS,
            // orientation to the first ORIENTATIONS entry, the legend to POSITIONS index 3 and
            // axis rotation to false.
            Object cColors = settings.get( "chart_colors" );

            options.put( "chart_colors", cColors != null ? cColors : DEFAULT_COLORS );
            options.put( "chart_orientation", settings.getOrDefault( "chart_orientation", ORIENTATIONS.get( 0 ) ) );
            options.put( "legend_position", (String)settings.getOrDefault( "legend_position", POSITIONS.get( 3 ) ) );
            options.put( "xaxis_rotated", settings.getOrDefault( "xaxis_rotated", Boolean.FALSE ) );
        }

        return options;
    }

    /**
     * Get the renderer choosen in UI.
     * 
     * @param settings current settings
     * @return the selected renderer.
     */
    @Override
    @Nonnull
    public String getRenderer( @Nonnull Map<String, Object> settings ) {
        // Unlike getRendererOptions, an empty string is also replaced here by the first supported
        // representation.
        String representation = (String)settings.get( "representation" );
        if( StringFunctions.isEmpty( representation ) ) {
            representation = getRepresentations().get( 0 );
        }
        // Gauge shares the chart renderer with pie, doughnut, bar and line. Any name not listed is
        // returned unchanged, so a subclass can add a representation whose name is itself a client
        // renderer id; "trend" has its own renderer even though getRepresentations does not list
        // it by default.
        switch( representation ) {
            case "value":
                return "dashboard-widget-value";
            case "gauge":
            case "pie":
            case "doughnut":
            case "bar":
            case "line":
                return "dashboard-widget-chart";
            case "table":
                return "dashboard-widget-table";
            case "progress":
                return "dashboard-widget-progress";
            case "trafficlight":
                return "dashboard-widget-trafficlight";
            case "rating":
                return "dashboard-widget-rating";
            case "trend":
                return "dashboard-widget-trend";
            default:
                return representation;
        }
    }

    @Nonnull
    protected UIBuilder getUIBuilder() {
        // A new builder on each call; with messages present, labels are resolved through them
        // using labelPrefix.
        return messages != null ? new UIBuilder( messages, labelPrefix ) : new UIBuilder();
    }

    /**
     * Hook for the widget's own settings; getSettingsUI calls it on the same builder after the
     * base settings and before the representation group is added.
     */
    protected abstract void appendSetting( @Nonnull UIBuilder ui );

    /**
     * Return a list of units or null if no units are used by this widget
     *
     * @return a list of units or null
     */
    @Nullable
    protected List<UnitConfigProperty.@Nonnull Unit> getUnits() {
        // The default null makes max_value a plain number input; a list switches max_value to a
        // unit input and is also handed to the highlight and traffic light editors.
        return null;
    }

    @Override
    public @Nonnull UIBuilder getSettingsUI() {
        // The order matters for defaults: setDefaultValue writes only keys not yet present, so a
        // default for representation, showlabel, the chart options or table_transpose set in
        // appendBaseSettings or appendSetting wins over the one appendRepresentation would add.
        UIBuilder ui = getUIBuilder();
        appendBaseSettings( ui );
        appendSetting( ui );
        appendRepresentation( ui, getUnits() );
        return ui;
    }

    /**
     * Adds default representation options.
     *
     * @param ui    the builder for configure widget representations
     * @param units optional list of units used for some properties. If null no units are available
     */
    protected void appendRepresentation( UIBuilder ui, @Nullable List<UnitConfigProperty.Unit> units ) {
        // The group key gets the ".units" suffix only for a non-empty unit list, while max_value
        // below switches to a unit input for any non-null list, an empty one included.
        UIGroup group = ui.group( "settings.representation" + ( units == null || units.isEmpty() ? "" : ".units" ),
                                  WidgetsUtils.MSG.getMsg( "settings.representation" ) );
        boolean isValue = false;
        boolean isChart = false;
        boolean isTable = false;
        ArrayList<SelectOption> representations = new ArrayList<>();
        List<@Nonnull String> orig = getRepresentations();
        // One pass both builds the select options and records which families occur, so only the
        // option blocks for offered families are added below.
        for( String representation : orig ) {
            addRepresentationOption( representations, representation );
            switch( representation ) {
                case "pie":
                case "doughnut":
                case "bar":
                case "line":
                    isChart = true;
                    break;
                case "gauge":
                case "progress":
                case "trafficlight":
                case "rating":
                case "value":
                    isValue = true;
                    break;
                case "table":
                    isTable = true;
                    break;
                default:
                    break;
            }
        }
        // With a single representation no select is added; the default below is stored either way,
        // and every visibleWhen condition that follows compares against the representation key.
        if( orig.size() > 1 ) {
            group.select().options( "representation", WidgetsUtils.MSG.getMsg( "representation" ), null,
                                    representations );
        }
        // orig.get(0) throws on an empty list, so getRepresentations has to return at least one
        // entry.
        setDefaultValue( ui, "representation", orig.get( 0 ) );

        if( isValue ) {
            // The percent option applies to gauge only; sendValue then scales the gauge value
            // against max_value.
            group.checkbox().create( "valuesaspercent", WidgetsUtils.MSG.getMsg( "valuesaspercent" ) )
                    .visibleWhen( "representation", UIConditionOperator.EQ, "gauge" );
            UIProperty showLabel = group.checkbox().create( "showlabel", WidgetsUtils.MSG.getMsg( "showlabel" ) );
            UIProperty label = group.input().text( "label", WidgetsUtils.MSG.getMsg( "label" ), null,
                                                   WidgetsUtils.MSG.getMsg( "label.placeholder" ) );
            // Both label controls appear for every value-style representation; the text field also
            // requires the showlabel checkbox to be ticked, matching the showlabel check in
            // getRendererOptions.
            showLabel.visibleWhen( "representation", UIConditionOperator.EQ, "value" )
                    .or( "representation", UIConditionOperator.EQ, "gauge" )
                    .or( "representation", UIConditionOperator.EQ, "progress" )
                    .or( "representation", UIConditionOperator.EQ, "trafficlight" )
                    .or( "representation", UIConditionOperator.EQ, "rating" );
            label.visibleWhen( "representation", UIConditionOperator.EQ, "value" )
                    .or( "representation", UIConditionOperator.EQ, "gauge" )
                    .or( "representation", UIConditionOperator.EQ, "progress" )
                    .or( "representation", UIConditionOperator.EQ, "trafficlight" )
                    .or( "representation", UIConditionOperator.EQ, "rating" )
                    .and( showLabel, UIConditionOperator.EQ, Boolean.TRUE );
            // Defaults to ticked, the same value getRendererOptions assumes when showlabel is
            // missing.
            setDefaultFromProperty( ui, showLabel, Boolean.TRUE );

            UIProperty max;
            if( units != null ) {
                max = group.input().unitNumber( "max_value", WidgetsUtils.MSG.getMsg( "max_value" ), null, "100",
                                                units );
            } else {
                max = group.input().floatNumber( "max_value", WidgetsUtils.MSG.getMsg( "max_value" ), null, "100" );
            }
            // The maximum matters for gauge, progress and rating and is hidden for value and
            // trafficlight; sendValue falls back to 100 when the stored setting is not a Number.
            max.visibleWhen( "representation", UIConditionOperator.EQ, "gauge" )
                    .or( "representation", UIConditionOperator.EQ, "progress" )
                    .or( "representation", UIConditionOperator.EQ, "rating" );

            // getRendererOptions forwards this setting to the renderer only when it is non-null.
            group.input().fixedNumber( "splitnumber_gauge_value",
                                       WidgetsUtils.MSG.getMsg( "splitnumber_gauge_value" ), null, "10" )
                    .visibleWhen( "representation", UIConditionOperator.EQ, "gauge" );

            // value highlights for value, progress, gauge and rating
            group.custom( new ValueHighlightsProperty( "highlights", WidgetsUtils.MSG.getMsg( "highlights" ), null,
                                                       units ) )
                    .visibleWhen( "representation", UIConditionOperator.EQ, "value" )
                    .or( "representation", UIConditionOperator.EQ, "progress" )
                    .or( "representation", UIConditionOperator.EQ, "gauge" )
                    .or( "representation", UIConditionOperator.EQ, "rating" );

            // sendValue reads this setting as a map with numeric lower and upper entries to pick
            // the traffic light color; the editor is shown only for that representation.
            group.custom( new TrafficLightColorRangeProperty( "trafficlight_range",
                                                              WidgetsUtils.MSG.getMsg( "trafficlight_range" ),
                                                              null, units ) )
                    .visibleWhen( "representation", UIConditionOperator.EQ, "trafficlight" );
        }
        if( isChart ) {
            // Orientation and legend position reuse addRepresentationOption, so their labels come
            // from the same message lookup as the representation names.
            ArrayList<SelectOption> orientations = new ArrayList<>();
            for( String orientation : ORIENTATIONS ) {
                addRepresentationOption( orientations, orientation );
            }
            UIProperty chartOr = group.select().options( "chart_orientation",
                                                         WidgetsUtils.MSG.getMsg( "chart_orientation" ), null,
                                                         orientations );
            chartOr.visibleWhen( "representation", UIConditionOperator.EQ, "bar" )
                    .or( "representation", UIConditionOperator.EQ, "line" );
            // Defaults to the first orientation, the same fallback getRendererOptions uses.
            setDefaultFromProperty( ui, chartOr, ORIENTATIONS.get( 0 ) );

            // pie and doughnut
            group.checkbox().create( "asPercentage", WidgetsUtils.MSG.getMsg( "asPercentage" ) )
                    .visibleWhen( "representation", UIConditionOperator.EQ, "pie" )
                    .or( "representation", UIConditionOperator.EQ, "doughnut" );

            // bar and line
            UIProperty xaxisRotated = group.checkbox()
                    .create( "xaxis_rotated", WidgetsUtils.MSG.getMsg( "xaxis_rotated" ) );
            xaxisRotated.visibleWhen( "representation", UIConditionOperator.EQ, "bar" )
                    .or( "representation", UIConditionOperator.EQ, "line" );
            setDefaultFromProperty( ui, xaxisRotated, Boolean.FALSE );

            // pie, doughnut and others
            ArrayList<SelectOption> positions = new ArrayList<>();
            for( String position : POSITIONS ) {
                addRepresentationOption( positions, position );
            }
            UIProperty legendPos = group.select().options( "legend_position",
                                                           WidgetsUtils.MSG.getMsg( "legend_position" ), null,
                                                           positions );
            // Legend position applies to all four chart types; the default stored for the UI is
            // POSITIONS index 2.
            legendPos.visibleWhen( "representation", UIConditionOperator.EQ, "pie" )
                    .or( "representation", UIConditionOperator.EQ, "bar" )
                    .or( "representation", UIConditionOperator.EQ, "line" )
                    .or( "representation", UIConditionOperator.EQ, "doughnut" );
            setDefaultFromProperty( ui, legendPos, POSITIONS.get( 2 ) );

            // The palette is stored under chart_colors, which getRendererOptions forwards and
            // otherwise replaces with DEFAULT_COLORS.
            ColorPaletteChooserProperty colors = group
                    .custom( new ColorPaletteChooserProperty( "chart_colors",
                                                              WidgetsUtils.MSG.getMsg( "chart_colors" ), null ) );
            colors.visibleWhen( "representation", UIConditionOperator.EQ, "pie" )
                    .or( "representation", UIConditionOperator.EQ, "bar" )
                    .or( "representation", UIConditionOperator.EQ, "line" )
                    .or( "representation", UIConditionOperator.EQ, "doughnut" );
            setDefaultFromProperty( ui, colors, DEFAULT_COLORS );
        }
        if( isTable ) {
            // sendValues reads this checkbox for table output; the UI default stored here is
            // false, while sendValues treats a missing setting as true.
            UIProperty transpose = group.checkbox().create( "table_transpose",
                                                            WidgetsUtils.MSG.getMsg( "table_transpose" ) );
            transpose.visibleWhen( "representation", UIConditionOperator.EQ, "table" );
            setDefaultFromProperty( ui, transpose, Boolean.FALSE );
        }
    }

    /**
     * Takes the key from the created property, so the default is registered under exactly the key
     * the control uses.
     */
    private static void setDefaultFromProperty( UIBuilder builder, @Nonnull UIProperty prop, @Nonnull Object def ) {
        setDefaultValue( builder, prop.getKey(), def );
    }

    /**
     * First writer wins: an existing default for the key, from a subclass or an earlier call, is
     * never replaced.
     */
    private static void setDefaultValue( UIBuilder builder, @Nonnull String key, @Nonnull Object value ) {
        if( !builder.getDefaultValues().containsKey( key ) ) {
            builder.defaultValue( key, value );
        }
    }

    /**
     * Label lookup order: the shared widget messages first, for the current thread's client
     * locale; otherwise the widget's own messages under labelPrefix plus the key, e.g. prefix
     * "cpu." and key "gauge" look up "cpu.gauge"; without own messages the raw key becomes the
     * label.
     */
    private final void addRepresentationOption( @Nonnull ArrayList<SelectOption> options,
                                                @Nonnull String representation ) {
        if( WidgetsUtils.MSG.hasMsg( representation, ClientLocale.getThreadLocale() ) ) {
            options.add( new SelectOption( representation, WidgetsUtils.MSG.getMsg( representation ) ) );
        } else {
            String prefix = labelPrefix == null ? "" : labelPrefix;
            String name = prefix + representation;
            String c = messages != null ? messages.getMsg( name ) : representation;
            options.add( new SelectOption( representation, c ) );
        }
    }

    /**
     * Send data to client. Representation has to be multi value.
     * 
     * @param id                     the Id of the Client widget to address the correct Client widget
     * @param valuesFactory          the factory to get the new values if needed
     * @param settings               the configured settings that should be evaluated.
     */
    protected void sendValues( @Nonnull ClientWidgetKey id, @Nonnull Supplier<@Nonnull MultiValue> valuesFactory,
                               @Nonnull Map<String, Object> settings ) {
        // The payload is built inside the supplier handed to sendData, so valuesFactory and the
        // settings are read only when sendData invokes it; the representation defaults to pie
        // here, not to the first entry of getRepresentations.
        sendData( id, () -> {
            MultiValue values = valuesFactory.get();
            ChartDataBuilder builder;
            String key = (String)settings.getOrDefault( "representation", "pie" );

            List<Object> categories = values.getCategory();
            List<Row> allRows = values.getRows();

            // The key picks the payload shape: pie and doughnut produce one chart per row, bar and
            // line one series per row over shared categories, and every other key, table included,
            // produces a MultiValue.
            switch( key ) {
                case "pie":
                case "doughnut":
                    builder = new ChartDataBuilder();
                    builder.setValueFormat( values.getValueFormat() );
                    // The percentage form uses the ECharts label template with name and share; it
                    // is chosen only when asPercentage is true and at least one row exists.
                    boolean formatPercentage = Boolean.TRUE.equals( settings.get( "asPercentage" ) );
                    if( formatPercentage && allRows.size() > 0 ) {
                        builder.setLabelFormat( "{b}: ({d}%)" );
                    } else {
                        builder.setLabelFormat( "{b}" );
                    }
                    for( Row row : allRows ) {
                        List<ChartDataBuilder.PieSlice> addRow = new ArrayList<>();

                        List<Cell> cValues = row.getValues();
                        // Slices pair categories and cells by index up to the shorter list: 3
                        // categories and 2 cells give 2 slices, and the third category is left out
                        // for that row.
                        int size = Math.min( categories.size(), cValues.size() );
                        for( int k = 0; k < size; k++ ) {
                            String cat = String.valueOf( categories.get( k ) );
                            Cell entry = cValues.get( k );
                            addRow.add( new ChartDataBuilder.PieSlice( cat, entry.value ) );
                        }

                        // Each row becomes its own chart named after the row; with no rows no
                        // chart is added.
                        if( "doughnut".equals( key ) ) {
                            builder.addDoughnutChart( row.getName(), addRow );
                        } else {
                            builder.addPieChart( row.getName(), addRow );
                        }
                    }
                    return builder.getData();
                case "line":
                    builder = new ChartDataBuilder();
                    builder.setValueFormat( values.getValueFormat() );
                    // All series share the category axis; each row contributes its raw cell values
                    // in order, with no length check against the categories.
                    builder.setCategory( categories );

                    for( Row row : allRows ) {
                        List<Object> rowValues = row.getValues().stream().map( c -> c.value ).collect( Collectors.toList() );
                        builder.addLineSeries( row.getName(), rowValues );
                    }
                    if( allRows.isEmpty() ) {
                        // add an empty series if there are no rows
                        builder.addLineSeries( "", List.of() );
                    }
                    return builder.getData();
                case "bar":
                    builder = new ChartDataBuilder();
                    builder.setValueFormat( values.getValueFormat() );
                    builder.setCategory( categories );
                    for( Row row : allRows ) {
                        List<Object> rowValues = row.getValues().stream().map( c -> c.value ).collect( Collectors.toList() );
                        builder.addBarSeries( row.getName(), rowValues );
                    }
                    if( allRows.isEmpty() ) {
                        // add an empty series if there are no rows
                        builder.addBarSeries( "", List.of() );
                    }
                    return builder.getData();
                default:
                    // table
                    String format = values.getValueFormat();
                    // A status message returns the MultiValue before any formatting or
                    // transposition.
                    if( values.getStatusMessage() != null ) {
                        // e.g. no data
                        return values;
                    }
                    // The primitive cast fails if the setting is present but not a Boolean; a
                    // missing setting means transpose, unlike the false default offered by the
                    // settings UI.
                    boolean transpose = (boolean)settings.getOrDefault( "table_transpose", Boolean.TRUE );
                    if( !transpose ) {
                        // Formatting writes into the existing Cell objects: each non-null value
                        // becomes the format with {value} replaced by its string form, e.g. format
                        // "{value} ms" and 12 give "12 ms"; null cells stay null.
                        if( format != null ) {
                            for( Row row : allRows ) {
                                List<Cell> rowValues = row.getValues();
                                for( int i = 0; i < rowValues.size(); i++ ) {
                                    Cell value = rowValues.get( i );
                                    if( value.value != null ) {
                                        value.value = format.replace( "{value}", String.valueOf( value.value ) );
                                    }
                                }
                            }
                        }
                        // prepend the row names as first column if any row has a name
                        boolean isNameDefined = false;
                        // One named row is enough to add a name column for all rows.
                        for( int i = 0; i < allRows.size(); i++ ) {
                            Row row = allRows.get( i );
                            if( row.getName() != null ) {
                                isNameDefined = true;
                                break;
                            }
                        }
                        // Puts an empty header at the front of the list from getCategory and a
                        // name cell with a null first argument at the front of each row's cell
                        // list, then returns the same MultiValue.
                        if( isNameDefined ) {
                            categories.add( 0, "" );
                            for( int i = 0; i < allRows.size(); i++ ) {
                                Row row = allRows.get( i );
                                List<Cell> cellsOfRow = row.getValues();
                                cellsOfRow.add( 0, new Cell( null, row.getName() ) );
                            }
                        }
                        return values;
                    }
                    // build the transposed table: the categories become the rows
                    List<Object> names = new ArrayList<>();
                    // The empty first header sits above the category column; the row names follow,
                    // with missing or empty names as empty strings.
                    names.add( "" );
                    boolean isNameDefined = false;
                    for( Row row : allRows ) {
                        String name = row.getName();
                        if( StringFunctions.isEmpty( name ) ) {
                            name = "";
                        } else {
                            isNameDefined = true;
                        }
                        names.add( name );
                    }
                    // Without any row name the header list is emptied, so the new MultiValue gets
                    // no names at all.
                    if( !isNameDefined ) {
                        names.clear();
                    }
                    MultiValue oValues = new MultiValue( names );
                    oValues.setValueFormat( format );
                    // Each category becomes one output row holding the category and then the value
                    // of every input row at that index; e.g. categories A and B with rows [1, 2]
                    // and [3] give A, 1, 3 and B, 2, null. Missing cells become null, and the
                    // format is applied as in the untransposed case.
                    for( int i = 0; i < categories.size(); i++ ) {
                        List<Object> addRow = new ArrayList<>();
                        Object cat = categories.get( i );
                        addRow.add( cat );
                        for( Row row : allRows ) {
                            List<Cell> rowValues = row.getValues();
                            Object val = i < rowValues.size() ? rowValues.get( i ).value : null;
                            if( format != null && val != null ) {
                                val = format.replace( "{value}", String.valueOf( val ) );
                            }
                            addRow.add( val );
                        }
                        oValues.addRow( null, null, addRow );
                    }
                    return oValues;
            }
        } );
    }

    /**
     * Send Data to client, automatically correctly format single value depending on configured representation. Use
     * same formater for long and short text. Representation should not be multi value.
     * 
     * @param id       the Id of the Client widget to address the correct Client widget
     * @param value    value to show on widget
     * @param format   format string to print value
     * @param settings the configured settings that should be evaluated.
     */
    protected void sendValue( @Nonnull ClientWidgetKey id, @Nullable Object value, @Nonnull Supplier<String> format,
                              @Nonnull Map<String, Object> settings ) {
        // Uses the one format supplier for both the long and the short text.
        sendValue( id, value, format, format, settings );
    }

    /**
     * Send Data to client, automatically correctly format single value depending on configured representation. Use
     * the longformatter to show a tooltip when hovering the single value. Use shortformat for small space to show the
     * value.Representation should not be multi value.
     * 
     * @param id          the Id of the Client widget to address the correct Client widget
     * @param value       value to show on widget
     * @param longFormat  format string to print value
     * @param shortFormat format string to print short value
     * @param settings    the configured settings that should be evaluated.
     */
    protected void sendValue( @Nonnull ClientWidgetKey id, @Nullable Object value, @Nonnull Supplier<String> longFormat,
                              @Nonnull Supplier<String> shortFormat, @Nonnull Map<String, Object> settings ) {
        // A missing or non-String representation means "value", which reaches the default branch;
        // a missing or non-numeric max_value means 100.
        String representation = settings.get( "representation" ) instanceof String ? (String)settings
                .get( "representation" ) : /*default*/"value";
        Number maxNumber = settings.get( "max_value" ) instanceof Number ? (Number)settings.get( "max_value" ) : 100;
        switch( representation ) {
            case "gauge":
                // A non-numeric value is drawn as 0, but the detail text gets null as its display
                // value, which formatValue turns into the no-data text when the long format is
                // null.
                Number currentNumber = value instanceof Number ? (Number)value : null;
                double rawValue = (currentNumber != null ? currentNumber.doubleValue() : 0d);
                // Worked number: 12.3456 times 100 is 1234.56, Math.round gives 1235, and dividing
                // by 100 gives 12.35.
                double gaugeValueDouble = Math.round( rawValue * 100d ) / 100d; // round to 2 decimal places
                Map<String, String> highlight = findHighlight( currentNumber, settings );
                // Highlights and color stops use the unscaled value against max_value, before any
                // percent scaling below.
                List<Map<String, Object>> axisColorStops = buildColorStops( settings, maxNumber, currentNumber );
                boolean useMaxValue = Boolean.TRUE.equals( settings.get( "valuesaspercent" ) );
                double finalValue = gaugeValueDouble;
                Number maxValue = maxNumber;
                // In percent mode the axis runs to 100 and the value is scaled with two decimals:
                // value 25 and max_value 80 give 25 / 80 * 10000 = 3125, rounded and divided by
                // 100 to 31.25. A zero, infinite or NaN max_value leaves the gauge at 0.
                if( useMaxValue ) {
                    double maxNumberVal = maxNumber.doubleValue();
                    if( Double.isFinite( maxNumberVal ) && maxNumberVal != 0 ) {
                        finalValue = Math.round( gaugeValueDouble / maxNumberVal * 100d * 100d ) / 100d;
                    } else {
                        // no valid maxNumberValue to calculate percentage
                        finalValue = 0d;
                    }
                    maxValue = 100;
                }
                // Effectively final copies are needed because the lambda below captures the
                // computed values.
                final double gaugeValue = finalValue;
                final Number gaugeMaxValue = maxValue;
                sendData( id, () -> {
                    // The format suppliers are read only inside the lambda; a null or empty short
                    // format falls back to the long one.
                    final String longFormatString = longFormat.get();
                    String shortFormatString = shortFormat.get();
                    if( shortFormatString == null || shortFormatString.isEmpty() ) {
                        shortFormatString = longFormatString;
                    }
                    Map<String, Object> result = new HashMap<>();
                    result.put( "axisColorStops", axisColorStops );
                    // max value of the gauge axis
                    result.put( "max_value", gaugeMaxValue );
                    // The pointer takes the matching highlight's foreground color, or its
                    // background when the foreground is empty; with no match the key is left out
                    // of the result.
                    String pointerColor = highlight.get( "foreground" );
                    if( StringFunctions.isEmpty( pointerColor ) ) {
                        pointerColor = highlight.get( "background" );
                    }
                    if( !StringFunctions.isEmpty( pointerColor ) ) {
                        result.put( "gaugePointerColor", pointerColor );
                    }
                    // @formatter:off -> ECharts option object layout for the gauge representation
                    Map<String, Object> serie = new HashMap<>();
                    serie.put("type", "gauge");
                    serie.put("data", List.of( Collections.singletonMap("value", gaugeValue) ));
                    // Axis labels: in percent mode a script formatting params with at most one
                    // fraction digit plus a percent sign; otherwise the short format translated by
                    // buildFormatter with the braced {value} placeholder, or a bare {value}
                    // template when there is no format.
                    if( useMaxValue ) {
                        serie.put( "axisLabel", Map.of(
                            "formatter",
                            "(params) => " + numericFormatScript( "params", 1, "%f" ) + " + '%'" ) );
                    } else if( shortFormatString != null ) {
                        serie.put( "axisLabel", Map.of( "formatter", buildFormatter( shortFormatString, "{value}", 1 ) ) );
                    } else {
                        serie.put( "axisLabel", Map.of( "formatter", "{value}" ) );
                    }
                    // The detail text is formatted in Java with the long format and the rounded,
                    // unscaled value, unless single_value_display holds a number.
                    serie.put("detail", Map.of("formatter",
                        formatValue(longFormatString, resolveDisplayValue(currentNumber == null ? null : gaugeValueDouble, settings) ) ) );
                    result.put("series", List.of( serie ));
                    // Tooltips follow the same three cases with two fraction digits; for a long
                    // format the placeholder is a quote-breaking concatenation of params.value, so
                    // buildFormatter returns a fragment that continues the surrounding quoted
                    // script string.
                    if( useMaxValue ) {
                        result.put( "tooltip", Map.of( "formatter", 
                            "(params) => { return params.marker + ' ' + " + numericFormatScript( "params.value", 2, "%f" ) + " + '%'; }" ) );
                    } else if( longFormatString != null ) {
                        result.put( "tooltip", Map.of( "formatter", 
                            "(params) => { return params.marker + ' " + buildFormatter( longFormatString, "' + params.value + '" , 2 ) + "'; }" ) );
                    } else {
                        result.put( "tooltip", Map.of( "formatter", 
                            "(params) => { return params.marker + ' ' + params.value; }" ) );
                    }
                    // @formatter:on
                    return result;
                } );
                break;
            case "trafficlight":
                // Stays "off" when the value is not a Number, the range is missing or lacks a
                // bound, or anything else in the block throws.
                String activeColor = "off";
                try {
                    double currentAmount = ((Number)value).doubleValue();
                    Map<String, Number> range = (Map<String, Number>)settings.get( "trafficlight_range" );
                    double lower = range.get( "lower" ).doubleValue();
                    double upper = range.get( "upper" ).doubleValue();
                    // With lower <= upper low values are good: lower 10 and upper 20 give green
                    // for 5, yellow for 15 and red for 25. A reversed range means high is good:
                    // lower 20 and upper 10 give green for 25, red for 5 and yellow for 15. A
                    // value equal to a bound is yellow.
                    if( lower <= upper ) {
                        activeColor = currentAmount < lower ? "green" : currentAmount > upper ? "red" : "yellow";
                    } else {
                        activeColor = currentAmount > lower ? "green" : currentAmount < upper ? "red" : "yellow";
                    }
                } catch( Throwable t ) {
                    // ignore invalid input
                }
                final String finalColor = activeColor;
                // The color is fixed before sendData is called; only the note, the long-formatted
                // display value, is built inside the supplier.
                sendData( id, () -> Map.of( "color", finalColor, "note",
                                            formatValue( longFormat.get(),
                                                         resolveDisplayValue( value, settings ) ) ) );
                break;
            // format a value with a progress bar
            case "progress":
                // Highlight colors and color stops are looked up before sendData; only the format
                // supplier is read inside the lambda.
                Map<String, String> found = findHighlight( value, settings );
                List<Map<String, Object>> progressColorStops = buildColorStops( settings, maxNumber, value instanceof Number ? (Number)value : null );
                sendData( id, () -> {
                    Map<String, Object> result = new HashMap<>();
                    // The raw value and max_value go out unformatted next to the formatted text,
                    // with colors from the first matching highlight, or null when none matches.
                    result.put( "value", value );
                    result.put( "displayValue",
                                formatValue( longFormat.get(), resolveDisplayValue( value, settings ) ) );
                    result.put( "maxValue", maxNumber );
                    result.put( "foreground", found.get( "foreground" ) );
                    result.put( "background", found.get( "background" ) );
                    result.put( "axisColorStops", progressColorStops );
                    return result;
                } );
                break;
            case "rating":
                Map<String, String> colors = findHighlight( value, settings );
                sendData( id, () -> {
                    Object text = formatValue( longFormat.get(), resolveDisplayValue( value, settings ) );
                    // When the DISPLAY_SUB_VALUE setting exists, displayValue becomes a map of the
                    // text and that detail instead of the plain text.
                    Object subValue = settings.get( DISPLAY_SUB_VALUE );
                    Object displayVal = subValue != null ? Map.of( "value", text, "detail", subValue ) : text;
                    Map<String, Object> result = new HashMap<>();
                    result.put( "value", value );
                    result.put( "displayValue", displayVal );
                    result.put( "maxValue", maxNumber );
                    result.put( "foreground", colors.get( "foreground" ) );
                    result.put( "background", colors.get( "background" ) );
                    return result;
                } );
                break;
            case "value":
            default:
                // Unknown representations land here too and are sent as formatted text with the
                // highlight colors.
                Map<String, String> foundForeground = findHighlight( value, settings );
                sendFormattedValue( id, () -> formatValue( longFormat.get(), resolveDisplayValue( value, settings ) ),
                                    foundForeground.get( "foreground" ), foundForeground.get( "background" ) );
                break;
        }
    }

    /**
     * Returns the first highlight entry whose condition holds for the value, so list order decides
     * between overlapping rules; each entry holds an op naming a UIConditionOperator constant such
     * as EQ and a comparison value. An op naming no constant makes valueOf throw, and a null value
     * or missing highlights give an empty immutable map.
     */
    @Nonnull
    private Map<String, String> findHighlight( Object value, @Nonnull Map<String, Object> options ) {
        List<Map<String, String>> highlights = (List<Map<String, String>>)options.get( "highlights" );
        if( highlights != null && value != null ) {
            // The condition is evaluated against a one-entry map under "value", the same field
            // name the UICondition is built with.
            Map<String, Object> map = Map.of( "value", value );
            for( Map<String, String> h : highlights ) {
                UIConditionOperator operator = UIConditionOperator.valueOf( (String)h.get( "op" ) );
                UICondition cond = new UICondition( operator, "value", h.get( "value" ) );
                if( cond.eval( map ) ) {
                    return h;
                }
            }
        }
        return Map.of();
    }

    /**
     * Colors one point of a gauge or progress scale: points whose ratio lies below the marker, the
     * current value's ratio, take the highlight foreground for that value, and all others the
     * background; markerRatio -1 means no value, so every point uses the background. When the
     * matching highlight lacks that color, the literal token __FG__ or __BG__ is returned.
     */
    @Nonnull
    private String colorForRange( double value, double ratio, double markerRatio, @Nonnull Map<String, Object> settings ) {
        if( markerRatio >= 0 && ratio < markerRatio ) {
            String fg = foregroundColor( value, settings );
            if( fg != null ) {
                return fg;
            }
            return "__FG__";
        }
        String bg = backgroundColor( value, settings );
        if( bg != null ) {
            return bg;
        }
        return "__BG__";
    }

    /**
     * Builds an offset and color list over the 0..1 scale: boundaries come from each highlight
     * value divided by max, from 0 and 1 and from the current value's ratio, and each boundary is
     * colored by probing just left and right of it. Example: max 100, value 40 and highlights at
     * 50 and 80 give boundaries 0, 0.4, 0.5, 0.8 and 1; at 0.4 the probe at 39.9999 uses
     * foreground and the one at 40.0001 background, so two stops share offset 0.4.
     */
    @Nonnull
    private List<Map<String, Object>> buildColorStops( @Nonnull Map<String, Object> settings, @Nullable Number maxNumber,
            @Nullable Number currentNumber ) {
        List<Map<String, Object>> highlights = (List<Map<String, Object>>)settings.get( "highlights" );
        if( highlights == null || highlights.isEmpty() ) {
            return List.of();
        }
        // A missing or non-positive max becomes 100, so the divisions below never divide by zero.
        double maxValue = maxNumber != null && maxNumber.doubleValue() > 0 ? maxNumber.doubleValue() : 100d;
        // Probe distance is one millionth of max and at least 1e-9; with max 100 it is 0.0001.
        double range = Math.max( Math.abs( maxValue ) * 1e-6, 1e-9 );
        double markerRatio = -1d;
        if( currentNumber != null ) {
            // The marker ratio is clamped to 0..1: value 150 with max 100 gives 1, and a negative
            // value gives 0.
            markerRatio = Math.max( 0d, Math.min( 1d, currentNumber.doubleValue() / maxValue ) );
        }
        // Unparsable highlight values are dropped; values outside the range clamp to 0 or 1 and
        // merge with the fixed ends after distinct.
        List<Double> stops = highlights.stream().map( h -> toRatio( h.get( "value" ), maxValue ) ).filter( Objects::nonNull ).collect( Collectors.toCollection( ArrayList::new ) );
        stops.add( 0d );
        stops.add( 1d );
        if( markerRatio >= 0 ) {
            stops.add( markerRatio );
        }
        stops = stops.stream().sorted().distinct().collect( Collectors.toList() );

        List<Map<String, Object>> colorStops = new ArrayList<>();
        // The start color is probed one probe distance above zero rather than at zero itself.
        addColorStop( colorStops, 0, colorForRange( Math.min( range, maxValue ), range / maxValue, markerRatio, settings ) );
        for( double stop : stops ) {
            // The ends are skipped because they get their own stops before and after the loop.
            if( stop <= 0 || stop >= 1 ) {
                continue;
            }
            double value = stop * maxValue;
            String leftColor = colorForRange( Math.max( 0d, value - range ), stop - range / maxValue, markerRatio, settings );
            String rightColor = colorForRange( Math.min( maxValue, value + range ), stop + range / maxValue, markerRatio, settings );
            addColorStop( colorStops, stop, leftColor );
            // A second stop at the same offset is added only when the color changes across the
            // boundary.
            if( !Objects.equals( leftColor, rightColor ) ) {
                addColorStop( colorStops, stop, rightColor );
            }
        }
        // Ratio 1 is never below the clamped marker, so the end always takes the background side.
        String endColor = colorForRange( maxValue, 1d, markerRatio, settings );
        if( StringFunctions.isEmpty( endColor ) && !colorStops.isEmpty() ) {
            endColor = (String)colorStops.get( colorStops.size() - 1 ).get( "color" );
        }
        addColorStop( colorStops, 1, endColor );

        // Fewer than two stops cannot span the scale, so such a list is replaced by an empty one.
        return colorStops.size() >= 2 ? colorStops : List.of();
    }

    @Nullable
    private String backgroundColor( double value, @Nonnull Map<String, Object> settings ) {
        // Background of the first highlight matching the value, with an empty string turned into
        // null so colorForRange can fall back to its token.
        Map<String, String> found = findHighlight( Double.valueOf( value ), settings );
        String bg = found.get( "background" );
        return StringFunctions.isEmpty( bg ) ? null : bg;
    }

    @Nullable
    private String foregroundColor( double value, @Nonnull Map<String, Object> settings ) {
        // Foreground of the first highlight matching the value, with an empty string turned into
        // null so colorForRange can fall back to its token.
        Map<String, String> found = findHighlight( Double.valueOf( value ), settings );
        String fg = found.get( "foreground" );
        return StringFunctions.isEmpty( fg ) ? null : fg;
    }

    /**
     * Parses a highlight value and scales it to 0..1 of max: "50" with max 200 gives 0.25, and
     * "300" gives 1. Null, empty or unparsable text and a non-positive max give null.
     */
    @Nullable
    private static Double toRatio( @Nullable Object value, double max ) {
        String string = value == null ? null : value.toString();
        if( StringFunctions.isEmpty( string ) || max <= 0 ) {
            return null;
        }
        try {
            double v = Double.parseDouble( string.trim() );
            return Math.max( 0d, Math.min( 1d, v / max ) );
        } catch( NumberFormatException e ) {
            return null;
        }
    }

    /**
     * Ignores empty colors, clamps the offset to 0..1 and skips a stop equal in offset and color
     * to the last one, so repeated probes produce no duplicates.
     */
    private static void addColorStop( @Nonnull List<Map<String, Object>> stops, double offset, @Nullable String color ) {
        if( StringFunctions.isEmpty( color ) ) {
            return;
        }
        double position = Math.max( 0d, Math.min( 1d, offset ) );
        if( !stops.isEmpty() ) {
            Map<String, Object> last = stops.get( stops.size() - 1 );
            Object lastOffset = last.get( "offset" );
            if( lastOffset instanceof Number && Math.abs( ((Number)lastOffset).doubleValue() - position ) < 1e-12
                    && Objects.equals( color, last.get( "color" ) ) ) {
                return;
            }
        }
        stops.add( Map.of( "offset", position, "color", color ) );
    }

    /**
     * A numeric single_value_display setting replaces the value only in the displayed text;
     * colors, color stops and gauge position still use the real value.
     */
    @Nullable
    private static Object resolveDisplayValue( @Nullable Object value, @Nonnull Map<String, Object> settings ) {
        Object displayValue = settings.get( "single_value_display" );
        return displayValue instanceof Number ? displayValue : value;
    }

    /**
     * Without a format the raw value is returned, or the localized nodata message when that is
     * null too; otherwise String.format uses the thread's client locale and throws an
     * IllegalFormatException when the format does not fit the value.
     */
    @Nonnull
    @SuppressFBWarnings(value = "FORMAT_STRING_MANIPULATION", justification = "caller must check format")
    private static Object formatValue( @Nullable String format, @Nullable Object value ) {
        if( format == null ) {
            return value != null ? value : WidgetsUtils.MSG.getMsg( "nodata" );
        }
        return String.format( ClientLocale.getThreadLocale(), format, value );
    }

    /**
     * Translates a Formatter-style string into a client formatter around its first unescaped
     * conversion. Example: "%.1f kB" with "{value}" gives a function returning '' plus a
     * toLocaleString script with argumentIndex fraction digits plus ' kB'. Any other placeholder
     * yields a fragment meant to sit inside a quoted script string. Non-numeric conversions put
     * the placeholder in place of the specifier, and a format with no conversion only has %%
     * turned into %.
     */
    @Nullable
    private static String buildFormatter( @Nullable String format, String placeholder, int argumentIndex ) {
        if( format == null ) {
            return null;
        }
        int percent = findPercentIndex( format );
        if( percent < 0 ) {
            return format.replace( "%%", "%" );
        }
        int formatEnd = findFormatEnd( format, percent );
        if( formatEnd < 0 ) {
            return format.replace( "%%", "%" );
        }
        String prefix = format.substring( 0, percent ).replace( "%%", "%" );
        String suffix = format.substring( formatEnd ).replace( "%%", "%" );
        // The conversion character is the letter that ends the specifier, e.g. f in %.1f.
        char type = format.charAt( formatEnd - 1 );
        if( isBracedPlaceholder( placeholder ) ) {
            if( isFormatChar( type ) ) {
                return "(params) => '" + escapeScriptString( prefix ) + "' + "
                        + numericFormatScript( "params", argumentIndex, format.substring( percent, formatEnd ) )
                        + " + '" + escapeScriptString( suffix ) + "'";
            }
            return prefix + placeholder + suffix;
        }
        if( isFormatChar( type ) ) {
            return escapeScriptString( prefix ) + "' + "
                    + numericFormatScript( unwrapConcatenation( placeholder ), argumentIndex, format.substring( percent, formatEnd ) )
                    + " + '" + escapeScriptString( suffix );
        }
        return prefix + placeholder + suffix;
    }

    /**
     * Skips escaped %% pairs: in "50%% of %d" it passes the pair at index 2 and returns 8.
     */
    private static int findPercentIndex( String format ) {
        for( int i = 0; i < format.length(); i++ ) {
            if( format.charAt( i ) == '%' ) {
                if( i + 1 < format.length() && format.charAt( i + 1 ) == '%' ) {
                    i++;
                    continue;
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index after the first letter or % following the percent sign, so flags, width
     * and precision are passed over: "%,.2f" starting at 0 ends at 5; -1 when no letter follows.
     */
    private static int findFormatEnd( String format, int percentIndex ) {
        for( int i = percentIndex + 1; i < format.length(); i++ ) {
            char c = format.charAt( i );
            if( Character.isLetter( c ) || c == '%' ) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Selects between the full-function output and the string-fragment output in buildFormatter.
     */
    private static boolean isBracedPlaceholder( String placeholder ) {
        return placeholder.startsWith( "{" ) && placeholder.endsWith( "}" );
    }

    /**
     * Numeric conversions only, in either case; s, b, c and all other conversions are treated as
     * text.
     */
    private static boolean isFormatChar( char c ) {
        switch( Character.toLowerCase( c ) ) {
            case 'a':
            case 'd':
            case 'e':
            case 'f':
            case 'g':
            case 'o':
            case 'x':
                return true;
        }
        return false;
    }

    /**
     * Strips the quote-closing wrappers around a concatenated expression, e.g. "' + params.value +
     * '" becomes "params.value"; other text is returned unchanged.
     */
    private static String unwrapConcatenation( String placeholder ) {
        if( placeholder.startsWith( "' + " ) && placeholder.endsWith( " + '" ) && placeholder.length() > 6 ) {
            return placeholder.substring( 4, placeholder.length() - 4 );
        }
        return placeholder;
    }

    /**
     * Builds a JavaScript expression that converts the value with Number and, when finite, formats
     * it for the browser's default locale with at most fractionDigits decimals, grouping only if
     * the Java format contains a comma; otherwise it falls back to String of the original
     * expression, which therefore appears twice in the result.
     */
    private static String numericFormatScript( String valueExpression, int fractionDigits, String format ) {
        return "((numericValue) => Number.isFinite( numericValue ) ? "
                + "numericValue.toLocaleString( undefined, { maximumFractionDigits: "
                + fractionDigits + ", useGrouping: " + (format.indexOf( ',' ) >= 0) + " } ) : String( "
                + valueExpression + " ))( Number( " + valueExpression + " ) )";
    }

    /**
     * Backslashes are doubled before quotes are escaped; the reverse order would double the
     * backslashes just added in front of the quotes.
     */
    private static String escapeScriptString( String value ) {
        return value.replace( "\\", "\\\\" ).replace( "'", "\\'" );
    }

    /**
     * Send Data with set text and foreground format to client.
     * 
     * @param id          the Id of the Client widget to address the correct Client widget
     * @param textFactory supplies a representation of a value. Can be everything and will be sent to the client
     *                    directly. The client must be able to correctly render it again.
     * @param foreground  foreground of value label (CSS color format). Ignored if null.
     * @param background  background of value label (CSS color format). Ignored if null.
     */
    protected void sendFormattedValue( @Nonnull ClientWidgetKey id, @Nonnull Supplier<@Nonnull Object> textFactory,
                                       @Nullable String foreground, @Nullable String background ) {
        // The text supplier runs inside the payload supplier, so it is evaluated only when
        // sendData invokes it; null colors are stored as null entries in the HashMap.
        sendData( id, () -> {
            Map<String, Object> result = new HashMap<>();
            result.put( "text", textFactory.get() );
            result.put( "foreground", foreground );
            result.put( "background", background );
            return result;
        } );
    }
}
