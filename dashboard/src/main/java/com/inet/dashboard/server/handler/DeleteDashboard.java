package com.inet.dashboard.server.handler;

import com.inet.annotations.JsonData;
import com.inet.dashboard.DashboardServerPlugin;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.error.BaseErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Deletes a dashboard from the system.
 *
 * <p>
 * Only users with write access have the permission to delete a dashboard. This method
 * receives the dashboard id which is to be deleted.
 * </p>
 */
@JsonData
public class DeleteDashboard extends ServiceMethod<DeleteDashboard.DeleteDashboardRequest, Void> {

  /**
   * Thin object to receive information about a dashboard to delete.
   */
  @JsonData
  public static class DeleteDashboardRequest {
    private String id;
  }

  /**
   * Requires a logged-in user. An id matching no dashboard visible to that user is a silent no-op.
   * A visible dashboard without write access fails with a client message instead of being deleted.
   */
  @Override
  public Void invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, DeleteDashboardRequest data)
      throws IOException {
    DashboardManager manager = DashboardManager.getInstance();
    GUID userId = UserManager.getInstance().getCurrentUserAccountID();
    // A missing user is rejected as login required before any lookup happens.
    if (userId == null) {
      throw new AccessDeniedException(BaseErrorCode.UserLoginRequired, "");
    }

    DashboardDefinition dashboardDef = manager.getDashboard(userId, new GUID(data.id));

    if (dashboardDef != null) {
      if (DashboardManager.userHasWriteAccess(userId, dashboardDef)) {
        manager.delete(new GUID(data.id));
      } else {
        throw new ClientMessageException(
            DashboardServerPlugin.MSG.getMsg("dashboard.settings.usersandgroups.nowritepermissionforcurrentuser"));
      }
    }
    return null;
  }

  @Override
  public String getMethodName() {
    return "dashboard.delete";
  }

  @Override
  public short getMethodType() {
    return 1;
  }
}
