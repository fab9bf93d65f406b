package com.inet.dashboard.widgets.cpu;

import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shares one poller timer among all subscribed CPU widgets. The timer exists only while at least
 * one subscription is registered, and every subscriber gets the same smoothed value each tick.
 */
class CpuUsagePoller {

    private record Subscription(@Nonnull CpuUsageWidget widget, @Nonnull Map<String, Object> settings) {
    }

    @Nonnull
    private final Map<@Nonnull ClientWidgetKey, @Nonnull Subscription> subscriptions = new HashMap<>();

    @Nullable
    private DefaultTimerTask pollTask;

    @Nullable
    private Double smoothedLoad;

    void register(@Nonnull CpuUsageWidget widget, @Nonnull ClientWidgetKey key, @Nonnull Map<String, Object> settings) {
        synchronized (subscriptions) {
            subscriptions.put(key, new Subscription(widget, settings));
            if (pollTask == null) {
                pollTask = startPolling();
            }
        }
        // Sends a first value right away, outside the lock, so a new widget need not wait up to
        // one second for the first tick. This sample also feeds the smoothing.
        publishTo(key, new Subscription(widget, settings));
    }

    void unregister(@Nonnull ClientWidgetKey key) {
        synchronized (subscriptions) {
            subscriptions.remove(key);
            if (subscriptions.isEmpty() && pollTask != null) {
                pollTask.cancel();
                pollTask = null;
                // Clears the average so the next first subscriber starts from a fresh sample, not
                // an old one. smoothLoad guards the field with this object's lock.
                synchronized (this) {
                    smoothedLoad = null;
                }
            }
        }
    }

    private @Nonnull DefaultTimerTask startPolling() {
        DefaultTimerTask task = new DefaultTimerTask() {
            @Override
            public void runImpl() throws Throwable {
                Map<ClientWidgetKey, Subscription> current;
                synchronized (subscriptions) {
                    // Takes a snapshot under the lock so widgets are notified without holding it,
                    // and register or unregister never waits on sending.
                    current = new HashMap<>(subscriptions);
                }
                if (current.isEmpty()) {
                    return;
                }
                Double value = readCpuLoad();
                if (value == null) {
                    for (Map.Entry<ClientWidgetKey, Subscription> entry : current.entrySet()) {
                        entry.getValue().widget().sendFailure(entry.getKey());
                    }
                    return;
                }
                double smoothed = smoothLoad(value);
                for (Map.Entry<ClientWidgetKey, Subscription> entry : current.entrySet()) {
                    entry.getValue().widget().sendPercent(entry.getKey(), entry.getValue().settings(), smoothed);
                }
            }
        };
        // poll once per second
        DefaultTimer.getInstance().schedule(task, 1000, 1000);
        return task;
    }

    private void publishTo(@Nonnull ClientWidgetKey key, @Nonnull Subscription subscription) {
        Double value = readCpuLoad();
        if (value == null) {
            subscription.widget().sendFailure(key);
            return;
        }
        double smoothed = smoothLoad(value);
        subscription.widget().sendPercent(key, subscription.settings(), smoothed);
    }

    // exponential smoothing of the sampled load to avoid jumpy values
    private synchronized double smoothLoad(double sampledLoad) {
        if (smoothedLoad == null) {
            smoothedLoad = sampledLoad;
            return roundToHundredths(sampledLoad);
        }
        // The old value weighs 0.7 and the new sample 0.3. For example, old 40 and sample 80 give
        // 28 + 24 = 52.
        smoothedLoad = roundToHundredths(smoothedLoad * 0.7 + sampledLoad * 0.3);
        return smoothedLoad;
    }

    /**
     * Returns the load as a percentage rounded to hundredths, or null if no source works. Both
     * bean methods are looked up by name on the com.sun.management interface, because the
     * java.lang.management interface does not declare them. A negative result means unavailable.
     * The load-average fallback is capped at 100%: load 6 on 4 processors gives 1.5, capped to 1,
     * so 100.0.
     */
    private static @Nullable Double readCpuLoad() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        Double processCpuLoad = readMetric(os, "getCpuLoad");
        if (processCpuLoad == null || processCpuLoad < 0) {
            processCpuLoad = readMetric(os, "getSystemCpuLoad");
        }
        if (processCpuLoad != null && processCpuLoad >= 0) {
            return roundToHundredths(processCpuLoad * 100d);
        }

        // fallback: estimate from the load average per processor
        double loadAverage = os.getSystemLoadAverage();
        int processors = os.getAvailableProcessors();
        if (loadAverage >= 0 && processors > 0) {
            return roundToHundredths(Math.min(1d, loadAverage / processors) * 100d);
        }
        return null;
    }

    /**
     * The method is taken from the public platform interface: the bean's own class lies in a
     * package that is not exported, so its methods cannot be invoked. Any failure (no such
     * interface or method, an invocation error, or a non-numeric result) yields null.
     */
    private static @Nullable Double readMetric(@Nonnull Object bean, @Nonnull String methodName) {
        try {
            Method method = Class.forName("com.sun.management.OperatingSystemMXBean").getMethod(methodName);
            Object value = method.invoke(bean);
            if (value instanceof Number number) {
                return number.doubleValue();
            }
        } catch (Throwable ignore) {
            return null;
        }
        return null;
    }

    /**
     * For example, 12.3456 becomes 1234.56, rounds to 1235, and gives 12.35.
     */
    private static double roundToHundredths(double value) {
        return Math.round(value * 100d) / 100d;
    }
}
