/*
 * Builds and saves one sample dashboard as an automatic setup step. The setup framework asks
 * hasPendingTasks whether the step should run, then calls execute, which casts its arguments and
 * hands off to createSampleDashboard. That method assembles ten widget definitions, each with a
 * newly generated GUID, a widget type name, a position and a settings map. It wraps them in a
 * DashboardDefinition with a fixed GUID and a permission map that grants only the admin group. An
 * optional background image from a class resource is attached before DashboardManager saves the
 * result; two static helpers supply the first file-system root and the highlight rule maps.
 */
package com.inet.dashboard.setup;

import com.inet.dashboard.DashboardServerPlugin;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.dashboard.api.model.DashboardWidgetPosition;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.filechooser.FSFile;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a sample "Server Status" dashboard.
 */
public class SampleDashboardSetupStep extends AutoSetupStep {

  /**
   * Ten colors used as the chart palette of both the disk space and the thread CPU widget; the
   * same immutable list instance is stored in both settings maps.
   */
  private static final List<String> CHART_COLORS =
      List.of("#ff595e", "#1982c4", "#8ac926", "#6a4c93", "#ff924c", "#36949d", "#ffca3a", "#4267ac", "#c5ca30", "#686ac4");

  @Override
  public StepKey stepKey() {
    return new StepKey("dashboard.sample");
  }

  @Override
  public String getStepDisplayName() {
    return DashboardServerPlugin.MSG.getMsg("dashboard.sample.displayname");
  }

  public InfoMessageGetter createInfoMessage(EmptyStepConfig config) {
    // Returns a method reference rather than a string, so the localized display name is looked up
    // each time the getter is invoked; the config argument is not read.
    return this::getStepDisplayName;
  }

  @Override
  public boolean hasPendingTasks() {
    Version lastMigratedVersionOfThisPlugin = getLastMigratedVersionOfThisPlugin();
    // The step counts as pending whenever no migrated version of this plugin is recorded.
    if (lastMigratedVersionOfThisPlugin == null) {
      return true;
    }
    // Otherwise the answer comes from calling isHigherOrEquals on the fixed version 26.4.0 with
    // the last migrated version as argument.
    return new Version("26.4.0").isHigherOrEquals(lastMigratedVersionOfThisPlugin);
  }

  /**
   * The config and env parameters are not read here; every widget setting is hard-coded or comes
   * from the localized message bundle.
   */
  public void createSampleDashboard(EmptyStepConfig config, Map<String, String> env) throws StepExecutionException {
    DashboardManager dashboardManager = DashboardManager.getInstance();
    // Building and saving all run inside a privileged user account scope, which try-with-resources
    // closes even when a step in between throws.
    try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
      List<DashboardWidgetDefinition> widgets = new ArrayList<>();

      // CPU gauge with three highlight rules: LE 60, LE 90 and GT 90, each with its own background
      // and foreground color, and thresholds passed as strings.
      widgets.add(new DashboardWidgetDefinition(GUID.generateNew(),
                                                "cpuUsage",
                                                new DashboardWidgetPosition(4, 0, 3, 3),
                                                Map.of("representation", "gauge",
                                                       "valuesaspercent", true,
                                                       "splitnumber_gauge_value", 5,
                                                       "showlabel", true,
                                                       "highlights",
                                                       List.of(createHighlight("LE", "#375736", "#3c8e39", "60"),
                                                               createHighlight("LE", "#8c631d", "#e7b052", "90"),
                                                               createHighlight("GT", "#8c1d1d", "#e95555", "90")))));

      // The active-user gauge is tied to the all-users group by that group's id string, capped by
      // a max_value of 20, and carries one highlight rule that matches any value greater than 0.
      Map<String, Object> settings = new HashMap<>();
      settings.put("usergroup", UsersAndGroups.GROUPID_ALLUSERS.toString());
      settings.put("max_value", 20);
      settings.put("label", DashboardServerPlugin.MSG.getMsg("dashboard.sample.serverstatus.activeuser.label"));
      settings.put("representation", "gauge");
      settings.put("showlabel", true);
      settings.put("highlights", List.of(createHighlight("GT", "#13131370", "#3c8e39", "0")));
      widgets.add(new DashboardWidgetDefinition(GUID.generateNew(),
                                                "activeUser",
                                                new DashboardWidgetPosition(7, 0, 3, 3),
                                                settings));

      // Uses the same three CPU thresholds, but with a progress representation and without the
      // split-number setting of the gauge.
      widgets.add(new DashboardWidgetDefinition(GUID.generateNew(),
                                                "ramUsage",
                                                new DashboardWidgetPosition(4, 3, 3, 1),
                                                Map.of("representation", "progress",
                                                       "valuesaspercent", true,
                                                       "showlabel", true,
                                                       "highlights",
                                                       List.of(createHighlight("LE", "#375736", "#3c8e39", "60"),
                                                               createHighlight("LE", "#8c631d", "#e7b052", "90"),
                                                               createHighlight("GT", "#8c1d1d", "#e95555", "90")))));

      // A new mutable map is needed here because the root entry is added only conditionally, which
      // an immutable Map.of could not do.
      settings = new HashMap<>();
      settings.put("representation", "progress");
      settings.put("legend_position", "BOTTOM");
      settings.put("valuesaspercent", true);
      settings.put("table_transpose", false);
      settings.put("chart_orientation", "BOTTOM");
      settings.put("chart_colors", CHART_COLORS);
      settings.put("xaxis_rotated", false);
      settings.put("showlabel", true);
      String firstRootPath = findFirstRootPath();
      // When no root is found, the root key is omitted entirely instead of being stored as null.
      if (firstRootPath != null) {
        settings.put("root", firstRootPath);
      }
      // Same thresholds as the CPU and RAM widgets, but passed as Integer values; createHighlight
      // stores either form unchanged.
      settings.put("highlights",
                   List.of(createHighlight("LE", "#375736", "#3c8e39", 60),
                           createHighlight("LE", "#8c631d", "#e7b052", 90),
                           createHighlight("GT", "#8c1d1d", "#e95555", 90)));
      widgets.add(new DashboardWidgetDefinition(GUID.generateNew(),
                                                "diskSpace",
                                                new DashboardWidgetPosition(7, 3, 3, 1),
                                                settings));

      // Line chart limited by topN to 5 entries, with its legend on the right instead of at the
      // bottom as in the disk widget.
      widgets.add(new DashboardWidgetDefinition(GUID.generateNew(),
                                                "threadcpu",
                                                new DashboardWidgetPosition(0, 4, 5, 4),
                                                Map.of("representation", "line",
                                                       "xaxis_rotated", false,
                                                       "topN", 5,
                                                       "chart_colors", CHART_COLORS,
                                                       "table_transpose", false,
                                                       "legend_position", "RIGHT",
                                                       "chart_orientation", "BOTTOM")));

      widgets.add(new DashboardWidgetDefinition(GUID.generateNew(),
                                                "errorlog",
                                                new DashboardWidgetPosition(5, 4, 5, 4),
                                                Map.of("representation", "table",
                                                       "table_transpose", true,
                                                       "errorlog.days", "0")));

      // The value this widget shows is the day count sent by CertificateExpirationWidget; its
      // traffic light range holds a lower bound of 20 and an upper bound of 5, and the label is
      // hidden.
      widgets.add(new DashboardWidgetDefinition(GUID.generateNew(),
                                                "certificateExpiration",
                                                new DashboardWidgetPosition(2, 2, 1, 2),
                                                Map.of("representation", "trafficlight",
                                                       "trafficlight_range", Map.of("lower", 20, "upper", 5),
                                                       "label", "store.example",
                                                       "endpoint", "https://store.example",
                                                       "title", "",
                                                       "showlabel", false)));

      widgets.add(new DashboardWidgetDefinition(GUID.generateNew(),
                                                "time",
                                                new DashboardWidgetPosition(1, 0, 2, 1),
                                                Map.of("representation", "value",
                                                       "format", "time_short",
                                                       "showlabel", true,
                                                       "timezone", "Europe/Berlin")));

      // Only a url setting is supplied for the HTTP check; no representation is set.
      widgets.add(new DashboardWidgetDefinition(GUID.generateNew(),
                                                "httpCheck",
                                                new DashboardWidgetPosition(1, 2, 1, 2),
                                                Map.of("url", "https://store.example")));

      settings = new HashMap<>();
      settings.put("memostyle", "memostyle.plain");
      settings.put("memodesign", "memodesignplain");
      settings.put("title", "");
      // The memo text comes from the message bundle, so the sample content follows the plugin's
      // localized resources.
      settings.put("memotext", DashboardServerPlugin.MSG.getMsg("dashboard.sample.serverstatus.memo"));
      widgets.add(new DashboardWidgetDefinition(GUID.generateNew(),
                                                "memo",
                                                new DashboardWidgetPosition(1, 1, 2, 1),
                                                settings));

      // The admin group is the only entry, with value true.
      Map<Hash, Boolean> permissions = new HashMap<>();
      permissions.put(Hash.forGroup(UsersAndGroups.GROUPID_ADMIN), true);

      // Unlike the per-widget ids, the dashboard id is a GUID built from a constant string, so
      // every run of this step saves a dashboard under the same id.
      DashboardDefinition dashboardDefinition = new DashboardDefinition(new GUID("inetdashboardserverstatus"),
                                                                        DashboardServerPlugin.MSG.getMsg("dashboard.sample.serverstatus.title"),
                                                                        "",
                                                                        DashboardServerPlugin.MSG.getMsg("dashboard.sample.serverstatus.group"),
                                                                        "#13131370",
                                                                        "#e3e3e3",
                                                                        widgets,
                                                                        permissions,
                                                                        null,
                                                                        null);

      // The resource is resolved relative to this class's package; when it is absent the stream is
      // null and the dashboard is saved without a background.
      try (InputStream is = getClass().getResourceAsStream("bgimage.jpg")) {
        if (is != null) {
          dashboardDefinition.setBgImage(is.readAllBytes());
        }
      } catch (IOException e) {
        // A read failure is only logged, so the dashboard is still saved without the image.
        DashboardServerPlugin.LOGGER.error("Failed to load dashboard background image", e);
      }

      dashboardManager.save(dashboardDefinition);
    }
  }


  /**
   * Takes the FileSystemService registered under the name "file", sorts its roots by path string
   * and returns the first path; a null or empty root list yields null. For example, roots with the
   * paths "/data" and "/" sort with "/" first, so "/" is returned. The loop returns on its first
   * pass, so it only picks the first element if one exists.
   */
  private static String findFirstRootPath() {
    FileSystemService fsService =
        ServerPluginManager.getInstance().getSingleInstanceByName(FileSystemService.class, "file", false);
    List<FSFile> roots = fsService.getRoots();
    if (roots != null) {
      roots.sort(Comparator.comparing(FSFile::getPath));
      for (FSFile root : roots) {
        return root.getPath();
      }
    }
    return null;
  }

  /**
   * One highlight rule as a mutable map with the keys op, background, foreground and value; value
   * is an Object, so strings and numbers pass through as given.
   */
  private static Map<String, Object> createHighlight(String operation, String background, String foreground,
                                                    Object value) {
    Map<String, Object> map = new HashMap<>();
    map.put("op", operation);
    map.put("background", background);
    map.put("foreground", foreground);
    map.put("value", value);
    return map;
  }

  @Override
  public SetupStepPriority getPriority() {
    // Fixed priority value that the setup wizard uses to order this step relative to other steps.
    return new SetupStepPriority(6_008);
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage(StepConfiguration configuration) {
    // The configuration must be an EmptyStepConfig; any other type fails with a
    // ClassCastException.
    return createInfoMessage((EmptyStepConfig)configuration);
  }

  @Override
  public void execute(StepConfiguration configuration, Map env) throws StepExecutionException {
    // Unchecked casts of the raw configuration and env map; createSampleDashboard does not read
    // the env entries.
    createSampleDashboard((EmptyStepConfig)configuration, (Map<String, String>)env);
  }
}
