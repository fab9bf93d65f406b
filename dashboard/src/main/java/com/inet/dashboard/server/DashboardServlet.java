/*
 * Serves the dashboard single-page application at "/dashboard" by filling module metadata and
 * handing it to AngularContentService for template rendering.
 */
package com.inet.dashboard.server;

import com.inet.dashboard.DashboardServerPlugin;
import com.inet.http.servlet.ClientLocale;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * Servlet for dashboard module
 *
 */
public class DashboardServlet extends AngularApplicationServlet
{

    /**
     * Constructor
     */
    public DashboardServlet()
    {
        super( "/dashboard" );
    }

    @Override
    public void handleGet( HttpServletRequest req, HttpServletResponse res, String session,
                           HashMap<String, String> segments ) throws IOException
    {
        // The metadata is built on every GET so the name and description follow the locale of the
        // current request thread.
        ModuleMetaData metaData = new ModuleMetaData( getPath(),
                                                      getClass().getResource( "/com/inet/dashboard/client/html/dashboard.html" ) );
        metaData.setName( DashboardServerPlugin.CLIENT_MSG.getMsg( ClientLocale.getThreadLocale(), "dashboard.module.id" ) );
        metaData.setDescription( DashboardServerPlugin.CLIENT_MSG.getMsg( ClientLocale.getThreadLocale(), "dashboard.module.description" ) );
        // The i18n script is added before the application script.
        metaData.addJsPath( "dashboard-i18n.js" );
        metaData.addJsPath( "dashboard-angular.js" );
        // Turns on progressive web app support and its install prompt for this module.
        metaData.setPWAEnabled( true );
        metaData.setShowPwaPrompt( true );
        AngularContentService.serveTemplate( req, res, null, metaData );
    }

}
