/*
 * Streams the stored background image of the dashboard whose id is in the request parameter. It
 * returns without writing anything to the response in each of these cases: no id, an id for which
 * GUID.valueOf yields null, no dashboard returned for the current user, or no image.
 */
package com.inet.dashboard.server.handler;

import com.inet.annotations.JsonData;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.http.utils.MimeTypes;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Serves the background image of a dashboard
 */
@JsonData
public class DashboardBgImage extends ServiceMethod<Void, Void> {

    @Override
    public Void invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Void data)
            throws IOException {

        String id = req.getParameter("id");
        if (StringFunctions.isEmpty(id)) {
            return null;
        }
        GUID guid = GUID.valueOf(id);
        if (guid == null) {
            return null;
        }

        DashboardDefinition dashboard =
                DashboardManager.getInstance().getDashboard(UserManager.getInstance().getCurrentUserAccountID(), guid);
        if (dashboard == null) {
            return null;
        }

        byte[] imageBytes = dashboard.getBgImage();
        if (imageBytes != null) {
            FastByteArrayInputStream is = new FastByteArrayInputStream(imageBytes);
            // The content type is detected from the image bytes themselves rather than taken from
            // the request.
            String mimeType = MimeTypes.getMimeTypeFromData(imageBytes);
            // The current time is passed as the modification time, so each response reports the
            // content as just changed.
            AngularContentService.serveStaticContent(req, resp, is, System.currentTimeMillis(), mimeType, true);
        }
        return null;
    }

    @Override
    public String getMethodName() {
        return "dashboard.bgimage";
    }

    @Override
    public short getMethodType() {
        return 2;
    }
}
