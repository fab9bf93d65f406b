package com.inet.dashboard.server.handler;

import com.inet.annotations.JsonData;
import com.inet.dashboard.DashboardServerPlugin;
import com.inet.dashboard.api.DashboardIntegrationKey;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Serves to provide the initial data from the server to the dashboard::settings client.
 *
 * <p>
 * This method provides information about the available integrations, sorted by display name.
 * If a dashboard to be edited is given, this method also checks that the user has write
 * permission for this dashboard; otherwise an error is returned and the user is denied
 * to edit the dashboard.
 * </p>
 */
@JsonData
public class GetDashboardSettings extends ServiceMethod<GetDashboardSettings.GetDashboardSettingsRequest, GetDashboardSettings.GetDashboardSettingsResponse> {

  /**
   * Thin object to receive the dashboard id or null if the user wants to add a new dashboard.
   */
  @JsonData
  public static class GetDashboardSettingsRequest {
    private GUID dashboardId;
  }

  /**
   * Thin object to send information about the integrationkeys.
   */
  @JsonData
  public static class GetDashboardSettingsResponse {
    private List<IntegrationDescription> integrations;

    /**
     * Constructor to create a GetDashboardSettingsResponse object.
     *
     * @param integrations a list of IntegrationDescription objects containing information
     *                     about the available dashboard integrations.
     */
    public GetDashboardSettingsResponse(List<IntegrationDescription> integrations) {
      this.integrations = integrations;
    }
  }

  /**
   * Without a user, the same no-write-permission message is returned as for a dashboard the user
   * may not edit. A null dashboardId means a new dashboard and skips the permission check, but the
   * request body itself must not be null.
   */
  @Override
  public GetDashboardSettingsResponse invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, GetDashboardSettingsRequest data)
      throws IOException {
    GUID userId = UserManager.getInstance().getCurrentUserAccountID();
    if (userId == null) {
      throw new ClientMessageException(DashboardServerPlugin.MSG.getMsg("dashboard.settings.usersandgroups.nowritepermissionforcurrentuser"));
    }
    if (data.dashboardId != null) {
      DashboardManager dashboardManager = DashboardManager.getInstance();
      DashboardDefinition dashboardDefinition = dashboardManager.getDashboard(userId, data.dashboardId);
      // A dashboard that is missing or not visible gets the same error as one without write
      // access.
      if (dashboardDefinition == null || !DashboardManager.userHasWriteAccess(userId, dashboardDefinition)) {
        throw new ClientMessageException(DashboardServerPlugin.MSG.getMsg("dashboard.settings.usersandgroups.nowritepermissionforcurrentuser"));
      }
    }
    // The integration list does not depend on the dashboard. Sorting uses String.compareTo, which
    // is case-sensitive, so "Zeta" sorts before "alpha".
    List<IntegrationDescription> integrations = ServerPluginManager.getInstance().get(DashboardIntegrationKey.class).stream()
        .sorted(Comparator.comparing(DashboardIntegrationKey::getDisplayName))
        .map(integrationKey -> new IntegrationDescription(integrationKey.getExtensionName(), integrationKey.getDisplayName(), integrationKey.getDescription()))
        .collect(Collectors.toList());
    return new GetDashboardSettingsResponse(integrations);
  }

  @Override
  public String getMethodName() {
    return "dashboard.getsettings";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * Thin object to provide information about an integration key.
   *
   * @param key         the extension name of the integration key
   * @param displayName the display name of the integration key to be shown
   * @param description the description of the integration key to be shown
   */
  @JsonData
  private record IntegrationDescription(@Nonnull String key, @Nonnull String displayName, @Nonnull String description) {
  }
}
