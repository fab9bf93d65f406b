// Stand-in for the platform: the select options "options.usergroup" over the groups of the users file.
package stubhost;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.id.GUID;
import com.inet.lib.ui.SelectOptionsRequest;
import com.inet.lib.ui.UISelectOptions;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.List;
import java.util.Locale;

/** The groups as choices, by their full name. */
class UserGroupOptions implements UISelectOptions {

    @Override
    public String getExtensionName() {
        return "options.usergroup";
    }

    @Override
    public SelectOption convertValue( Object value ) {
        UserGroupInfo group = UserGroupManager.getInstance().getGroup( GUID.valueOf( value.toString() ) );
        return new SelectOption( value.toString(), group == null ? value.toString() : UsersAndGroups.getFullGroupDisplayName( group ) );
    }

    @Override
    public SelectOptionResult getSelectValues( SelectOptionsRequest request ) {
        String term = request.getSearchTerm() == null ? "" : request.getSearchTerm().toLowerCase( Locale.ROOT );
        List<SelectOption> all = UsersAndGroups.groups().values().stream()
                                               .map( g -> new SelectOption( g.getID().toString(), UsersAndGroups.getFullGroupDisplayName( g ) ) )
                                               .filter( o -> o.getLabel().toLowerCase( Locale.ROOT ).contains( term ) )
                                               .sorted( ( a, b ) -> String.CASE_INSENSITIVE_ORDER.compare( a.getLabel(), b.getLabel() ) ).toList();
        int from = Math.min( request.getCurrentSize(), all.size() );
        return new SelectOptionResult( all.size(), all.subList( from, Math.min( from + request.getChunkSize(), all.size() ) ) );
    }
}
