/*
 * Builds the chunked option list for a dashboard group picker. getSelectValues collects the
 * distinct, non-blank group names of the dashboards the current user can access and keeps those
 * containing the search term. It puts the typed term first as its own choice when it is not
 * already an exact group name, so a new group name can be entered. convertValue turns a stored
 * value back into an option whose value and label are both its string form.
 */
package com.inet.dashboard.server.handler;

import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.id.GUID;
import com.inet.lib.ui.SelectOptionsRequest;
import com.inet.lib.ui.UISelectOptions;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Provides a simple dropdown with all existing groups of dashboards the current user can see.
 */
public class DashboardGroupOptions implements UISelectOptions
{
    @Override
    public @Nonnull String getExtensionName()
    {
        return "options.dashboardgroup";
    }

    @Override
    public SelectOption convertValue( Object value )
    {
        return new SelectOption( value.toString(), value.toString() );
    }

    @Override
    public @Nonnull
    SelectOptionResult getSelectValues( @Nonnull SelectOptionsRequest request )
    {
        String searchTerm = request.getSearchTerm();
        if( searchTerm == null )
        {
            searchTerm = "";
        }
        // A null term is treated as empty, and trimming means a term of only spaces matches every
        // group and adds no extra option.
        searchTerm = searchTerm.trim();

        GUID userId = UserManager.getInstance().getCurrentUserAccountID();

        String finalSearchTerm = searchTerm.toLowerCase();
        List<SelectOption> selectables = new ArrayList<>();
        List<String> groups = DashboardManager.getInstance().getDashboards( userId ).stream() //
                                              .map( DashboardDefinition::getGroup ) //
                                              .distinct() //
                                              .filter( name -> name != null
                                                  && !name.trim().isEmpty()
                                                  && name.toLowerCase().contains( finalSearchTerm ) ) //
                                              .sorted( String.CASE_INSENSITIVE_ORDER ) //
                                              .collect( Collectors.toList() );
        // Example: with groups "Sales" and "Support", the term "sal" leaves ["Sales"], so the
        // options are "sal" and "Sales"; the exact term "Sales" yields only "Sales". This test is
        // case-sensitive, so "sales" still adds its own entry before "Sales".
        if( !groups.contains( searchTerm ) && !searchTerm.isEmpty() )
        {
            selectables.add( new SelectOption( searchTerm, searchTerm ) );
        }
        for( String group : groups )
        {
            selectables.add( new SelectOption( group, group ) );
        }

        // Both bounds are clamped to the list size, so a current size past the end gives an empty
        // page. With 3 options, current size 0 and chunk size 10 return all 3, while the reported
        // total is always the full count.
        List<SelectOption> sublist = selectables.subList( Math.min( request.getCurrentSize(), selectables.size() ),
                                                          Math.min( request.getCurrentSize() + request.getChunkSize(),
                                                                    selectables.size() ) );
        return new SelectOptionResult( selectables.size(), sublist );
    }
}
