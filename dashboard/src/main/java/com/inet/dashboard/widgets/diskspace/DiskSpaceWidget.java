/*
 * Reports how much space is used and free under an administrator-chosen path to dashboard clients.
 * Each registered client widget is kept in a map, which also serves as the lock for the shared
 * timer task: the first registration starts a repeating task and the last unregistration cancels
 * it. Every push runs on the common fork-join pool, resolves the configured root, and sends either
 * one used-GB value with a label format or a free/used multi-value, depending on the chosen
 * representation. A bad path or an unreadable partition size is sent to the client as an error
 * message.
 */
package com.inet.dashboard.widgets.diskspace;

import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.dashboard.api.AbstractDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.WidgetsUtils;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.field.SelectOption;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.filechooser.FSFile;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Widget that shows the used and free space of a configured directory.
 */
public class DiskSpaceWidget extends AbstractDashboardWidget {

    /**
     * Holds the definition for each registered client widget; the map's own monitor also guards
     * timerTask.
     */
    private final Map<@Nonnull ClientWidgetKey, @Nonnull DashboardWidgetDefinition> definitions = new HashMap<>();

    /**
     * Non-null exactly while at least one widget is registered; it is only read and changed while
     * holding the definitions lock.
     */
    private DefaultTimerTask timerTask;

    /**
     * Creates a new instance.
     */
    public DiskSpaceWidget() {
        super("diskSpace", WidgetsUtils.MSG, "diskSpace.");
    }

    @Override
    public @Nonnull String getCategory() {
        return WidgetsUtils.MSG.getMsg("category.system");
    }

    @Override
    public @Nonnull String getDisplayName() {
        return WidgetsUtils.MSG.getMsg("diskSpace.name");
    }

    @Override
    public @Nonnull String getDescription() {
        return WidgetsUtils.MSG.getMsg("diskSpace.description");
    }

    @Override
    public URL getIcon() {
        return getClass().getResource("diskspace.svg");
    }

    @Override
    public boolean isAvailable() {
        return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
    }

    @Override
    protected @Nonnull List<@Nonnull String> getRepresentations() {
        List<@Nonnull String> result = super.getRepresentations();
        // Disk space is offered in every representation of the base class except "line".
        result.remove("line");
        return result;
    }

    @Override
    protected @Nonnull String getDefaultLabel(@Nonnull Map<String, Object> settings) {
        // A missing root setting becomes an empty string, which is returned unchanged as the
        // label.
        String path = Objects.requireNonNullElse((String) settings.get("root"), "");
        if (!StringFunctions.isEmpty(path)) {
            // When the path names a folder known to the "file" file system service, that folder's
            // label is shown; otherwise the raw path is.
            FileSystemService fs = ServerPluginManager.getInstance().getSingleInstanceByName(FileSystemService.class, "file", false);
            FSFile folder = fs.getFolder(path);
            if (folder != null) {
                return folder.getLabel();
            }
        }
        return path;
    }

    @Override
    protected void appendSetting(@Nonnull UIBuilder ui) {
        UIGroup group = ui.group("group");

        List<@Nonnull SelectOption> options = new ArrayList<>();
        FileSystemService fs = ServerPluginManager.getInstance().getSingleInstanceByName(FileSystemService.class, "file", false);
        List<FSFile> roots = fs.getRoots();
        if (roots != null) {
            // Each root becomes an option whose value is its path and whose icon URL is built from
            // the root's icon ID.
            options.addAll(roots.stream().map(file -> new SelectOption(file.getPath(), file.getLabel(), "?method=getfilesystemicon&protocol=file&id=" + file.getIconid())).toList());
        }
        group.select().options("root", WidgetsUtils.MSG.getMsg("diskSpace.root"), null, options);
        // Reusing resolveRoot means a root that is empty, missing or unreadable is rejected with
        // the same messages a push would send.
        ui.validator(settings -> resolveRoot((String) settings.get("root")));
        ui.defaultValue("valuesaspercent", Boolean.TRUE);
    }

    @Override
    public void register(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition widget) {
        // The key pairs client ID and widget ID, so one widget shown to two clients has two
        // entries, and registering the same pair again replaces the definition.
        ClientWidgetKey clientWidgetKey = new ClientWidgetKey(clientID, widget.getID());
        synchronized (definitions) {
            definitions.put(clientWidgetKey, widget);
            if (timerTask == null) {
                timerTask = new DefaultTimerTask() {
                    @Override
                    public void runImpl() throws Throwable {
                        Set<Map.Entry<ClientWidgetKey, DashboardWidgetDefinition>> copy;
                        synchronized (definitions) {
                            // Copying under the lock lets the pushes run without holding it, so
                            // register and unregister are not blocked.
                            copy = new HashSet<>(definitions.entrySet());
                        }
                        for (Map.Entry<ClientWidgetKey, DashboardWidgetDefinition> entry : copy) {
                            // Each entry is pushed as its own pool task, so one slow path does not
                            // hold up the others.
                            pushDiskSpace(Collections.singletonMap(entry.getKey(), entry.getValue()));
                        }
                    }
                };
                // Both timing arguments are 5 * 60 * 1000 = 300000 ms, five minutes; the push
                // below sends the first value without waiting for the timer.
                DefaultTimer.getInstance().schedule(timerTask, 5 * 60 * 1000, 5 * 60 * 1000);
            }
        }
        // Runs after the lock is released; the work itself happens asynchronously.
        pushDiskSpace(Collections.singletonMap(clientWidgetKey, widget));
    }

    @Override
    public void unregister(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition widget) {
        synchronized (definitions) {
            definitions.remove(new ClientWidgetKey(clientID, widget.getID()));
            // Once the map is empty the task is cancelled and dropped, so the next register
            // creates and schedules a new one.
            if (definitions.isEmpty() && timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
        }
    }

    /**
     * Returns at once; reading the disk and sending happen later on the common pool.
     */
    private void pushDiskSpace(Map<@Nonnull ClientWidgetKey, @Nonnull DashboardWidgetDefinition> definitionsToUpdate) {
        ForkJoinPool.commonPool().execute(() -> {
            Map<@Nonnull ClientWidgetKey, @Nonnull DashboardWidgetDefinition> updateDefinitions;
            synchronized (definitions) {
                updateDefinitions = new HashMap<>(definitionsToUpdate);
            }
            for (Map.Entry<ClientWidgetKey, DashboardWidgetDefinition> entry : updateDefinitions.entrySet()) {
                ClientWidgetKey clientWidgetKey = entry.getKey();
                Map<String, Object> settings = entry.getValue().getSettings();
                File root;
                try {
                    root = resolveRoot((String) settings.get("root"));
                } catch (ClientMessageException e) {
                    sendError(clientWidgetKey, StringFunctions.getUserFriendlyErrorMessage(e));
                    continue;
                }
                // File returns 0 for both sizes when the path does not name a partition. "used"
                // counts everything not usable by this JVM, so reserved space counts as used.
                long total = root.getTotalSpace();
                long free = root.getUsableSpace();
                long used = total - free;
                // A zero total would make the figures meaningless, so an error is sent instead.
                if (total <= 0) {
                    sendError(clientWidgetKey, WidgetsUtils.MSG.getMsg("diskSpace.error"));
                    continue;
                }
                String representation = (String) settings.getOrDefault("representation", "value");
                if (!isMultiValueRepresentation(representation)) { // summary rep
                    // Bytes are converted to GB and rounded to two decimals: 1234567890 /
                    // 1073741824 = 1.1498, times 100 rounds to 115, giving 1.15.
                    double usedGb = Math.round((((double) used) / (1024 * 1024 * 1024)) * 100) / 100.0;
                    double totalGb = Math.round((((double) total) / (1024 * 1024 * 1024)) * 100) / 100.0;
                    // When settings has no max_value, the disk total in GB becomes the maximum; a
                    // value already present is kept.
                    settings.putIfAbsent("max_value", totalGb);

                    Supplier<String> formatLabel = () -> {
                        // The "value" representation shows the localized used/total text; every
                        // other single-value representation gets a two-decimal GB format.
                        if ("value".equals(representation)) {
                            return WidgetsUtils.MSG.getMsg("diskSpace.format.usedTotal", usedGb, totalGb);
                        }
                        return "%.2f GB";
                    };
                    Supplier<String> formatParam = () -> {
                        if ("value".equals(representation)) {
                            return WidgetsUtils.MSG.getMsg("diskSpace.format.usedTotal", usedGb, totalGb);
                        }
                        return "%.2f";
                    };
                    sendValue(clientWidgetKey, usedGb, formatLabel, formatParam, settings);
                } else { // multivalue rep
                    // Pie and other multi-value representations get free and used as two slices of
                    // one row.
                    MultiValue multiValue = buildMultiValue(free, used);
                    sendValues(clientWidgetKey, () -> multiValue, settings);
                }
            }
        });
    }

    private @Nonnull MultiValue buildMultiValue(long free, long used) {
        MultiValue multiValue = new MultiValue();
        multiValue.setValueFormat("{value} GB");
        multiValue.addRow(WidgetsUtils.MSG.getMsg("diskSpace.name"), null);
        multiValue.addName(WidgetsUtils.MSG.getMsg("diskSpace.slice.free"));
        multiValue.addName(WidgetsUtils.MSG.getMsg("diskSpace.slice.used"));
        // Same GB conversion and two-decimal rounding as the single-value branch.
        double freeNF = Math.round((((double) free) / (1024 * 1024 * 1024)) * 100) / 100.0;
        double usedNF = Math.round((((double) used) / (1024 * 1024 * 1024)) * 100) / 100.0;
        multiValue.addValue(freeNF);
        multiValue.addValue(usedNF);
        return multiValue;
    }

    @Override
    protected @Nullable List<UnitConfigProperty.@Nonnull Unit> getUnits() {
        // Factors are given per GB: 1 GB is 1024 MB and 1/1024 TB.
        return List.of(new UnitConfigProperty.Unit(1024, "MB"), new UnitConfigProperty.Unit(1, "GB"),
                new UnitConfigProperty.Unit(1.0 / 1024, "TB"));
    }

    @Override
    public @Nonnull UIBuilder getSettingsUI() {
        UIBuilder result = super.getSettingsUI();
        // max_value is hidden because the push fills it with the disk total.
        result.group("settings.representation.units", null).getProperties().removeIf(property -> "max_value".equals(property.getKey()));
        return result;
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN",
            justification = "This is the core function of this wisget, only used by admins.")
    private static @Nonnull File resolveRoot(@Nullable String root) {
        // Both null and empty roots are rejected before any file access.
        if (StringFunctions.isEmpty(root) || root == null) {
            throw new ClientMessageException(WidgetsUtils.MSG.getMsg("diskSpace.rootNotSet"));
        }
        // Surrounding spaces are removed, and a relative path is resolved against the working
        // directory.
        File file = new File(root.trim());
        file = file.getAbsoluteFile();
        if (!file.exists()) {
            throw new ClientMessageException(WidgetsUtils.MSG.getMsg("diskSpace.rootInvalid"));
        }
        if (file.isFile()) {
            // A file is replaced by its parent folder, so the space of its partition is measured.
            file = file.getParentFile();
        }
        // getParentFile can return null, which is rejected together with unreadable folders.
        if (file == null || !file.canRead()) {
            throw new ClientMessageException(WidgetsUtils.MSG.getMsg("diskSpace.rootInvalid"));
        }
        return file;
    }
}
