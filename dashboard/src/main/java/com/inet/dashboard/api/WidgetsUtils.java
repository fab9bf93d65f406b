package com.inet.dashboard.api;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.thread.NamedThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;

/**
 * Utility methods for widgets.
 */
@InternalApi
public abstract class WidgetsUtils {

    /**
     * Translation
     */
    @Nonnull
    public static final I18nMessages MSG = new I18nMessages("com.inet.dashboard.widgets.i18n.Widgets", WidgetsUtils.class);

    public static final String OPTION_LIMIT_1 = "limit1";
    public static final String OPTION_LIMIT_1_ADD_OTHER = "limit1_addother";

    /**
     * Grows on demand. Its threads carry the name DashboardUpdate.
     */
    public static final ExecutorService DASHBOARD_UPDATE_THREAD_EXECUTOR = Executors.newCachedThreadPool(new NamedThreadFactory("DashboardUpdate"));

    private WidgetsUtils()
    {
        // no instances
    }

    /**
     * Add the default options to limit the number of returned elements.
     *
     * @param builder to add the options
     * @param widget  options builder to add the limit
     * @see #reduceDataSetsToTop(Map, MultiValue)
     */
    public static void appendLimitNOptions( UIBuilder builder,
                                            @Nonnull UIGroup widget )
    {
        appendLimitNOptions( builder, widget, OPTION_LIMIT_1, MSG.getMsg( "option.limit" ), OPTION_LIMIT_1_ADD_OTHER );
    }

    /**
     * Add options to limit the number of returned elements.
     *
     * @param builder          to add the options
     * @param widget           options builder to add the limit
     * @param limitKey         The setting key to use for the limit
     * @param limitName        The label of the option to display
     * @param addOtherValueKey The setting key to use for the "add other" option
     * @see #reduceDataSetsToTop(Map, MultiValue)
     */
    public static void appendLimitNOptions( UIBuilder builder,
                                            @Nonnull UIGroup widget,
                                            @Nonnull String limitKey,
                                            String limitName,
                                            @Nonnull String addOtherValueKey )
    {
        widget.input().fixedNumber( limitKey, limitName, null, MSG.getMsg( "option.limit.placeholder" ) );
        // The checkbox shows only once a limit above 0 is entered.
        widget.checkbox().create( addOtherValueKey, MSG.getMsg( "option.limit.addOtherValue" ) )
                .visibleWhen( limitKey, UIConditionOperator.GT, "0" );

        // validation
        WidgetValidators.addValidatorIntegerMustBePositive( builder, limitKey, limitName, false );
    }

    /**
     * Keeps the count columns with the largest numeric values in row 0 and removes those same
     * columns from every row and from the category list. With row 0 values 5, 2, 9, 1 and count 2,
     * the columns holding 1 and then 2 are removed. If summarizeRestFunction is non-null, it gets
     * each row's removed values and the row index, and its result is appended as an "other"
     * column.
     */
    public static void reduceDataSetsToTop(int count, MultiValue multiValue, BiFunction<List<Number>, Integer, Number> summarizeRestFunction)
    {
        boolean addOtherValue = summarizeRestFunction != null;

        List<Object> category = multiValue.getCategory();
        // Row 0 alone decides which columns go, so there must be at least one row.
        MultiValue.Row row = multiValue.getRows().get( 0 );
        List<List<Number>> restValues = null;
        if (addOtherValue) {
            restValues = new ArrayList<>();
            for (MultiValue.Row r : multiValue.getRows()) {
                restValues.add( new ArrayList<>() );
            }
        }
        while (row.getValues().size() > count)
        {
            // search for the smallest value
            int remove = -1;
            // Only numeric cells below Integer.MAX_VALUE can be picked for removal.
            Number smallest = Integer.MAX_VALUE;
            for (int i = 0; i < row.getValues().size(); i++)
            {
                Object current = row.getValues().get( i ).value;
                if (current instanceof Number && ((Number) current).doubleValue() < smallest.doubleValue())
                {
                    remove = i;
                    smallest = (Number) current;
                }
            }
            // Each pass removes one column, so the loop ends. If row 0 has no numeric candidate
            // left, it stops with this exception instead.
            if (remove == -1)
            {
                throw new IllegalArgumentException( "Cannot find a smallest value. This can occur if your value is not numeric. This only works for numeric values." );
            }
            // The argument is an int, so this removes by position, matching the cell index removed
            // from each row.
            category.remove( remove );
            List<MultiValue.Row> rows = multiValue.getRows();
            for (int i = 0; i < rows.size(); i++)
            {
                MultiValue.Cell cell = rows.get( i ).getValues().remove( remove );
                if (addOtherValue) {
                    restValues.get( i ).add( (Number) cell.value );
                }
            }
        }
        // An empty rest list means nothing was removed, so no "other" column is added.
        if (addOtherValue && !restValues.get( 0 ).isEmpty())
        {
            category.add( MSG.getMsg( "option.limit.othervalue" ) );

            List<MultiValue.Row> rows = multiValue.getRows();
            for (int i = 0; i < rows.size(); i++)
            {
                List<Number> rest = restValues.get( i );
                Number newValue = summarizeRestFunction.apply( rest, i );

                MultiValue.Row otherValueCol = rows.get( i );
                otherValueCol.getValues().add( new MultiValue.Cell(null, newValue ) );
            }
        }
    }

    /**
     * Removes all elements not in the upper [count] entries. With count an option in the widget options map.
     *
     * @param options    The configured widget options
     * @param multiValue to reduce
     */
    public static void reduceDataSetsToTop(@Nonnull Map<String, Object> options, MultiValue multiValue)
    {
        // The limit must be stored as an Integer. Without it nothing is reduced and the "add
        // other" option is ignored.
        Integer count = (Integer)options.get( OPTION_LIMIT_1 );
        if (count == null)
        {
            return;
        }
        BiFunction<List<Number>, Integer, Number> summarizeRestFunction = null;
        boolean addOtherValue = Boolean.TRUE.equals( options.get( OPTION_LIMIT_1_ADD_OTHER ) );
        if (addOtherValue) {
            summarizeRestFunction = (l, dataset) -> {
                // Sums the intValue of each value, so fractions are dropped per value: 2.7 and 1.5
                // give 3.
                return l.stream().mapToInt(Number::intValue).sum();
            };
        }
        reduceDataSetsToTop( count, multiValue, summarizeRestFunction );
    }

}
