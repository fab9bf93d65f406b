/*
 * Serves the icon of a registered dashboard widget type as static content through
 * AngularContentService. The type is selected by the extensionname request parameter. An unknown
 * or missing name writes nothing, and the method still returns normally.
 */
package com.inet.dashboard.server.handler;

import com.inet.annotations.JsonData;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Serves the icon of a widget.
 */
@JsonData
public class WidgetIconProvider extends ServiceMethod<Void, Void>
{

    @Override
    public Void invoke( @Nonnull HttpServletRequest httpservletrequest,
                        @Nonnull HttpServletResponse httpservletresponse,
                        Void payload )
        throws IOException
    {
        // The name comes from the servlet request parameters; the Void payload is not used.
        String extensionName = httpservletrequest.getParameter( "extensionname" );
        DashboardWidget widget = DashboardManager.getInstance().getWidget( extensionName );
        if( widget != null )
        {
            AngularContentService.serveStaticContent( httpservletrequest,
                                                      httpservletresponse,
                                                      widget.getIcon(),
                                                      extensionName,
                                                      true );
        }

        // Always returns null, because any response body is written directly by
        // serveStaticContent.
        return null;
    }

    @Override
    public String getMethodName()
    {
        return "getWidgetIcon";
    }

    @Override
    public short getMethodType()
    {
        return 2;
    }

}
