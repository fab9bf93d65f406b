package com.inet.dashboard.widgets.memory;

import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A central component that collects memory-usage data.
 *
 * This object follows the observer pattern.
 */
class MemoryMonitor
{

    /**
     * Key = Widget client ID, Value = data receiver
     */
    @Nonnull
    private final Map<@Nonnull ClientWidgetKey, @Nonnull Subscription> subscriptions = new HashMap<>();

    /**
     * Timer task that publishes memory-usage data
     */
    @Nullable
    private DefaultTimerTask timerTask;

    /**
     * Subscribe a widget to receive memory-usage data
     *
     * @param widget memory observer widget
     * @param clientWidgetKey client ID under which the widget was registered
     */
    void subscribe( @Nonnull RamUsageWidget widget, @Nonnull ClientWidgetKey clientWidgetKey, @Nonnull Map<String, Object> widgetSettings )
    {
        // The map is a plain HashMap. Every access, including the timer's copy, holds its monitor.
        synchronized( subscriptions )
        {
            subscriptions.put( clientWidgetKey, new Subscription( widget, widgetSettings ) );
            // A single timer task serves all subscribers. It is created for the first one, or
            // again after it was cancelled.
            if( timerTask == null )
            {
                timerTask = createTimerTask();
            }
        }

        // Push an initial frame immediately so the client does not wait for the first timer tick.
        pushValue( clientWidgetKey, new Subscription( widget, widgetSettings ) );
    }

    /**
     * Unsubscribe a widget from receiving memory-usage data.
     *
     * @param clientWidgetKey client ID under which the widget was registered
     */
    void unsubscribe( @Nonnull ClientWidgetKey clientWidgetKey )
    {
        synchronized( subscriptions )
        {
            subscriptions.remove( clientWidgetKey );

            // The timer runs only while someone listens. The next subscribe starts a new one.
            if( subscriptions.isEmpty() && timerTask != null )
            {
                timerTask.cancel();
                timerTask = null;
            }
        }
    }

    /**
     * Create the timer task that publishes memory-usage updates.
     *
     * @return the configured timer-task instance
     */
    private @Nonnull DefaultTimerTask createTimerTask()
    {
        DefaultTimerTask task = new DefaultTimerTask()
        {
            @Override
            public void runImpl() throws Throwable
            {
                // The map is copied under the lock so widgets are sent to without holding it.
                // Changes made during a tick take effect on the next tick.
                Map<ClientWidgetKey, Subscription> snapshot;
                synchronized( subscriptions )
                {
                    snapshot = new HashMap<>( subscriptions );
                }

                if( snapshot.isEmpty() )
                {
                    return;
                }

                MemorySnapshot frame = snapshot();
                // Subscriptions stay registered. Only a later subscribe, which finds timerTask
                // null, starts polling again.
                if( frame == null )
                {
                    // Memory values could not be read.
                    // Cancel timer task but keep the subscriptions intact.
                    for( Map.Entry<ClientWidgetKey, Subscription> entry : snapshot.entrySet() )
                    {
                        entry.getValue().widget.sendUnavailableError( entry.getKey() );
                    }
                    synchronized( subscriptions )
                    {
                        // Only this task is cancelled; a task that subscribe has started meanwhile stays.
                        cancel();
                        if( timerTask == this )
                        {
                            timerTask = null;
                        }
                    }
                    return;
                }

                for( Map.Entry<ClientWidgetKey, Subscription> entry : snapshot.entrySet() )
                {
                    entry.getValue().widget.sendUsage( entry.getKey(), entry.getValue().settings,
                                                       frame.getPercent(),
                                                       frame.getUsedBytes(),
                                                       frame.getTotalBytes() );
                }
            }
        };

        // First run after one second, then every second.
        DefaultTimer.getInstance().schedule( task, PRELOAD_DELAY_MS, PRELOAD_PERIOD_MS );
        return task;
    }

    private void pushValue( @Nonnull ClientWidgetKey key, @Nonnull Subscription subscription )
    {
        MemorySnapshot frame = snapshot();
        if( frame == null )
        {
            subscription.widget.sendUnavailableError( key );
            return;
        }
        subscription.widget.sendUsage( key, subscription.settings,
                                       frame.getPercent(),
                                       frame.getUsedBytes(),
                                       frame.getTotalBytes() );
    }

    private static final long PRELOAD_DELAY_MS = 1_000;

    private static final long PRELOAD_PERIOD_MS = 1_000;

    /**
     * Keyed by class name plus method name, so different bean implementations never share an
     * entry.
     */
    private static final Map<String, Method> methodCache = new ConcurrentHashMap<>();

    private record MemorySnapshot(double percent, long usedBytes, long totalBytes)
    {
        public double getPercent()
        {
            return percent;
        }

        public long getUsedBytes()
        {
            return usedBytes;
        }

        public long getTotalBytes()
        {
            return totalBytes;
        }
    }

    public static @Nullable MemorySnapshot snapshot()
    {
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        // The second name is tried only when the first is absent, not a Long, negative or throws.
        // Reflection means no compile-time use of a platform-specific bean subinterface. The
        // methods are taken from that public interface, because the bean's own class lies in a
        // package that is not exported and its methods cannot be invoked.
        Long total = readNumericProperty( bean, "getTotalMemorySize", "getTotalPhysicalMemorySize" );
        Long free = readNumericProperty( bean, "getFreeMemorySize", "getFreePhysicalMemorySize" );

        // A total that is missing or not positive would make the percentage meaningless or divide
        // by zero.
        if( total == null || free == null || total <= 0 )
        {
            return null;
        }

        // Clamped so a free value above total cannot yield negative usage. Example: total 16 GiB,
        // free 4 GiB gives 12 GiB used.
        long usedBytes = Math.max( 0, total - free );
        // Example: 12 GiB of 16 GiB gives 75.0. The record stores this value already rounded to
        // two decimals.
        double percent = usedBytes * 100d / total;
        return new MemorySnapshot( roundTwoDecimals( percent ), usedBytes, total );
    }
    
    private static @Nullable Long readNumericProperty( @Nonnull Object source, @Nonnull String... methodNames )
    {
        for( String methodName : methodNames )
        {
            try
            {
                Method method = findMethod( Class.forName( "com.sun.management.OperatingSystemMXBean" ), methodName );
                if( method == null )
                {
                    continue;
                }
                Object value = method.invoke( source );
                // Only a boxed long is accepted. Any other result moves on to the next name.
                if( !( value instanceof Long ) )
                {
                    continue;
                }
                long result = (Long)value;
                // A negative value counts as unavailable.
                if( result < 0 )
                {
                    continue;
                }
                return result;
            }
            catch( Exception e )
            {
                // try next method name
            }
        }
        return null;
    }

    private static @Nullable Method findMethod( @Nonnull Class<?> type, @Nonnull String methodName )
    {
        String cacheKey = type.getName() + "." + methodName;
        Method cached = methodCache.get( cacheKey );
        if( cached != null )
        {
            return cached;
        }
        try
        {
            Method method = type.getMethod( methodName );
            // Any runtime exception thrown here reaches readNumericProperty's catch, which then
            // tries the next name.
            method.setAccessible( true );
            methodCache.put( cacheKey, method );
            return method;
        }
        catch( NoSuchMethodException e )
        {
            return null;
        }
    }

    private static double roundTwoDecimals( double value )
    {
        // Example: 66.666 becomes 66.67.
        return Math.round( value * 100d ) / 100d;
    }

    private record Subscription(@Nonnull RamUsageWidget widget, @Nonnull Map<String, Object> settings)
    {
    }
}
