// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.ui;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.plugin.NamedExtension;

/** Provides the choices of a select field, by name. */
public interface UISelectOptions extends NamedExtension {

    SelectOption convertValue( Object value );

    SelectOptionResult getSelectValues( SelectOptionsRequest request );
}
