/*
 * Builds a downloadable JSON export of one dashboard for the current user. invoke requires a
 * logged-in user and a parseable dashboard id, then fetches the dashboard through the manager. It
 * derives a lower-case file name from the dashboard's name. It serializes a reduced copy holding
 * only the name, description, group, colors, background image and hash, and widgets. Every failure
 * is reported as a ClientMessageException with a localized message. The response carries the JSON
 * text plus a file name ending in .dashboard.
 */
package com.inet.dashboard.server.handler;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.dashboard.DashboardServerPlugin;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonWriterFilter;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Exports a dashboard as importable JSON configuration.
 */
@JsonData
public class ExportDashboard extends ServiceMethod<ExportDashboard.ExportDashboardRequest, ExportDashboard.ExportDashboardResponse> {

  @Override
  public ExportDashboardResponse invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                        ExportDashboardRequest data)
      throws IOException {
    GUID userId = UserManager.getInstance().getCurrentUserAccountID();
    if (userId == null) {
      throw new ClientMessageException(DashboardServerPlugin.MSG.getMsg("dashboard.settings.usersandgroups.nouserloggedin"));
    }
    if (data == null || StringFunctions.isEmpty(data.id)) {
      throw new ClientMessageException(DashboardServerPlugin.MSG.getMsg("dashboard.export.invalidrequest"));
    }

    GUID dashboardId;
    // An exception from GUID.valueOf and a null result both lead to the same invalid-request
    // message that a missing id gets.
    try {
      dashboardId = GUID.valueOf(data.id);
    } catch (Throwable ex) {
      throw new ClientMessageException(DashboardServerPlugin.MSG.getMsg("dashboard.export.invalidrequest"));
    }
    if (dashboardId == null) {
      throw new ClientMessageException(DashboardServerPlugin.MSG.getMsg("dashboard.export.invalidrequest"));
    }

    // The user id is passed along, so a dashboard the manager does not return for this user is
    // reported as not found.
    DashboardDefinition dashboard = DashboardManager.getInstance().getDashboard(userId, dashboardId);
    if (dashboard == null) {
      throw new ClientMessageException(DashboardServerPlugin.MSG.getMsg("dashboard.notfound"));
    }

    String fileName = sanitizeFileName(dashboard.getName());
    // A null name, or one that trimming reduces to nothing, falls back to the file name
    // dashboard.dashboard.
    if (StringFunctions.isEmpty(fileName)) {
      fileName = "dashboard";
    }

    DashboardExportConfiguration exportConfig = createExportCopyWithoutPermissionsAndIntegrations(dashboard);
    // EXCLUDE_NULL leaves absent optional values out of the JSON text instead of writing them as
    // null.
    String config = new Json().toJson(exportConfig, JsonWriterFilter.EXCLUDE_NULL);
    return new ExportDashboardResponse(config, fileName + ".dashboard");
  }

  @Override
  public String getMethodName() {
    return "dashboard.export";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * Creates a safe file name without extension for export.
   *
   * @param name dashboard name
   * @return sanitized file name
   */
  private static @Nonnull String sanitizeFileName(String name) {
    if (name == null) {
      return "";
    }
    // Each run of characters not allowed in file names becomes one underscore, then each
    // whitespace run does too, and the result is lower-cased: "Sales Q1/Q2" becomes "sales_q1_q2".
    return name.trim()
        .replaceAll("[\\\\/:*?\"<>|]+", "_")
        .replaceAll("\\s+", "_")
        .toLowerCase(Locale.ROOT);
  }

  /**
   * Creates a copy of the dashboard without permission entries and integration exclusions.
   *
   * @param dashboard source dashboard
   * @return export-safe dashboard copy
   */
  private static @Nonnull DashboardExportConfiguration createExportCopyWithoutPermissionsAndIntegrations(
      @Nonnull DashboardDefinition dashboard) {
    ArrayList<DashboardWidgetDefinition> widgets = new ArrayList<>();
    // Each widget is rebuilt with its own shallow HashMap copy of its settings, so the exported
    // widgets share no map with the dashboard's definitions.
    for (DashboardWidgetDefinition widget : dashboard.getWidgets()) {
      widgets.add(new DashboardWidgetDefinition(
          widget.getID(),
          widget.getWidgetKey(),
          widget.getPosition(),
          new HashMap<>(widget.getSettings())
      ));
    }

    // Only the values passed here reach the export; anything else held by the dashboard definition
    // is left out.
    return new DashboardExportConfiguration(
        dashboard.getName(),
        dashboard.getDescription(),
        dashboard.getGroup(),
        dashboard.getBgColor(),
        dashboard.getBgImage(),
        dashboard.getBgHashCode(),
        dashboard.getFgColor(),
        widgets
    );
  }

  /**
   * Request payload for the export action.
   */
  @JsonData
  public static class ExportDashboardRequest {

    private String id;
  }

  /**
   * Response payload containing the exported config and file name.
   */
  @JsonData
  public static class ExportDashboardResponse {

    /**
     * Holds the complete JSON text of the export as one string rather than a nested object.
     */
    private String config;

    private String fileName;

    public ExportDashboardResponse(String config, String fileName) {
      this.config = config;
      this.fileName = fileName;
    }
  }

  /**
   * JSON representation for exported dashboard content.
   */
  @JsonData
  private static class DashboardExportConfiguration {

    private String name;

    @JsonExcludeNull
    private String description;

    @JsonExcludeNull
    private String group;

    @JsonExcludeNull
    private String bgColor;

    @JsonExcludeNull
    private byte[] bgImage;

    /**
     * As a primitive, this value is always written, even when there is no background image.
     */
    private long bgHashCode;

    @JsonExcludeNull
    private String fgColor;

    private ArrayList<DashboardWidgetDefinition> widgets;

    DashboardExportConfiguration(@Nonnull String name, @Nullable String description, @Nullable String group,
                                 @Nullable String bgColor, byte[] bgImage, long bgHashCode, @Nullable String fgColor,
                                 @Nonnull ArrayList<DashboardWidgetDefinition> widgets) {
      this.name = name;
      this.description = description;
      this.group = group;
      this.bgColor = bgColor;
      this.bgImage = bgImage;
      this.bgHashCode = bgHashCode;
      this.fgColor = fgColor;
      this.widgets = widgets;
    }
  }
}
