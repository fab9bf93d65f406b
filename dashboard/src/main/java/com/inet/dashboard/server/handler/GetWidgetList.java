/*
 * Lists the widgets a dashboard can add, grouped by category, for a widget picker. All registered
 * widgets are sorted by category and then by display name, case-insensitively. Unavailable widgets
 * and widgets that do not match the optional filter are skipped. Each remaining widget is added to
 * an insertion-ordered map keyed by category, so the sort order carries through to the response.
 * The client's request number is echoed back unchanged.
 */
package com.inet.dashboard.server.handler;

import com.inet.annotations.JsonData;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.server.data.WidgetStructureData;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Returns all available {@link DashboardWidget}'s
 */
@SuppressWarnings({"serial"})
@JsonData
public class GetWidgetList extends ServiceMethod<GetWidgetList.GetWidgetListRequest, GetWidgetList.GetWidgetListResponse>
{

    @Override
    public GetWidgetListResponse invoke( @Nonnull HttpServletRequest req,
                                         @Nonnull HttpServletResponse resp,
                                         GetWidgetListRequest data ) throws ClientMessageException
    {
        // Every DashboardWidget extension registered with the plugin manager.
        List<DashboardWidget> widgets = ServerPluginManager.getInstance( ).get( DashboardWidget.class );
        String filter = data.filter;
        int requestNumber = data.requestNumber;
        // A LinkedHashMap keeps categories in the order they are first met, which after the sort
        // below is alphabetical.
        LinkedHashMap<String, ArrayList<WidgetStructureData>> sortedWidgets = new LinkedHashMap<>( );
        // Category first and display name second, both ignoring case, so within one category the
        // widgets stay alphabetical when they are appended.
        widgets.sort( ( w1, w2 ) -> {
            int c = String.CASE_INSENSITIVE_ORDER.compare( w1.getCategory( ), w2.getCategory( ) );
            if ( c != 0 )
            {
                return c;
            }
            return String.CASE_INSENSITIVE_ORDER.compare( w1.getDisplayName( ), w2.getDisplayName( ) );
        } );
        for ( DashboardWidget widget : widgets )
        {
            // do not send unavailable widgets
            if ( !widget.isAvailable( ) )
            {
                continue;
            }
            // only send widgets that match on the displayname, description or category.
            if ( !StringFunctions.isEmpty( filter ) && !widget.getDisplayName( ).toLowerCase( ).contains( filter.toLowerCase( ) )
                            && !widget.getDescription( ).toLowerCase( ).contains( filter.toLowerCase( ) )
                            && !widget.getCategory( ).toLowerCase( ).contains( filter.toLowerCase( ) ) )
            {
                continue;
            }
            String category = widget.getCategory( );
            if ( StringFunctions.isEmpty( category ) )
            {
                // A widget without a category fails the whole request instead of being left out.
                throw new ClientMessageException( "Widget " + widget.getExtensionName( ) + " has no category defined!" );
            }
            sortedWidgets.computeIfAbsent( category, k -> new ArrayList<WidgetStructureData>( ) )
                         .add( new WidgetStructureData( widget.getExtensionName( ), widget.getDisplayName( ), widget.getDescription( ), category ) );
        }

        // Echoing the request number lets the client match this response to the request that
        // caused it.
        return new GetWidgetListResponse( sortedWidgets, requestNumber );
    }

    @Override
    public String getMethodName()
    {
        return "dashboard.getwidgetlist";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Response that is send back to the client
     */
    @SuppressWarnings({"serial"})
    @JsonData
    public static class GetWidgetListResponse
    {

        private HashMap<String, ArrayList<WidgetStructureData>> widgets;

        private int requestNumber;

        /**
         * @param widgets the widget data - key is the category of the {@link DashboardWidget}
         */
        public GetWidgetListResponse( @Nonnull HashMap<String, ArrayList<WidgetStructureData>> widgets, int requestNumber )
        {
            this.widgets = widgets;
            this.requestNumber = requestNumber;
        }

    }

    /**
     * The request sent from the client
     */
    @SuppressWarnings({"serial"})
    @JsonData
    public static class GetWidgetListRequest
    {

        // Free-text filter; empty means no filtering.
        private String filter;

        private int requestNumber;

        @SuppressWarnings("unused") // JSON Conversion
        public GetWidgetListRequest()
        {
        }

        public GetWidgetListRequest( @Nonnull String filter, int requestNumber )
        {
            this.filter = filter;
            this.requestNumber = requestNumber;
        }

    }

}
