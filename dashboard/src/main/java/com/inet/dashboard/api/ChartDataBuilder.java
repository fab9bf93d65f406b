package com.inet.dashboard.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds the chart payload for the renderer "dashboard-widget-chart": an option object of the chart library with a
 * category axis, one series per added row and the formats for labels and values.
 */
class ChartDataBuilder {

    /**
     * One slice of a pie or doughnut.
     *
     * @param name the category of the slice
     * @param value the value of the slice
     */
    record PieSlice( String name, Object value ) {
    }

    @Nullable
    private String valueFormat;

    @Nullable
    private String labelFormat;

    @Nullable
    private List<?> category;

    @Nonnull
    private final List<Map<String, Object>> series = new ArrayList<>();

    /**
     * @param valueFormat the format of values such as "{value} GB", or null for plain values
     */
    void setValueFormat( @Nullable String valueFormat ) {
        this.valueFormat = valueFormat;
    }

    /**
     * @param labelFormat the label template of pie slices, such as "{b}"
     */
    void setLabelFormat( @Nonnull String labelFormat ) {
        this.labelFormat = labelFormat;
    }

    /**
     * @param category the names of the category axis
     */
    void setCategory( @Nonnull List<?> category ) {
        this.category = category;
    }

    void addLineSeries( String name, @Nonnull List<Object> values ) {
        addSeries( "line", name, values );
    }

    void addBarSeries( String name, @Nonnull List<Object> values ) {
        addSeries( "bar", name, values );
    }

    void addPieChart( String name, @Nonnull List<PieSlice> slices ) {
        addPie( name, slices, "70%" );
    }

    void addDoughnutChart( String name, @Nonnull List<PieSlice> slices ) {
        addPie( name, slices, List.of( "40%", "70%" ) );
    }

    private void addPie( String name, @Nonnull List<PieSlice> slices, @Nonnull Object radius ) {
        List<Map<String, Object>> data = new ArrayList<>();
        for( PieSlice slice : slices ) {
            Map<String, Object> datum = new HashMap<>();
            datum.put( "name", slice.name() );
            datum.put( "value", slice.value() );
            data.add( datum );
        }
        Map<String, Object> serie = addSeries( "pie", name, data );
        serie.put( "radius", radius );
        if( labelFormat != null ) {
            serie.put( "label", Map.of( "formatter", labelFormat ) );
        }
    }

    @Nonnull
    private Map<String, Object> addSeries( @Nonnull String type, String name, @Nonnull List<?> data ) {
        Map<String, Object> serie = new HashMap<>();
        serie.put( "type", type );
        serie.put( "name", name == null ? "" : name );
        serie.put( "data", data );
        series.add( serie );
        return serie;
    }

    /**
     * @return the chart option object
     */
    @Nonnull
    Map<String, Object> getData() {
        Map<String, Object> data = new HashMap<>();
        data.put( "series", series );
        if( category != null ) {
            data.put( "xAxis", Map.of( "type", "category", "data", category ) );
            data.put( "yAxis", valueFormat == null ? Map.of( "type", "value" )
                            : Map.of( "type", "value", "axisLabel", Map.of( "formatter", valueFormat ) ) );
        }
        if( valueFormat != null ) {
            data.put( "valueFormat", valueFormat );
        }
        data.put( "tooltip", Map.of( "trigger", category != null ? "axis" : "item" ) );
        return data;
    }
}
