// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package javax.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Nullness marker, usable on types as well as on declarations. */
@Retention( RetentionPolicy.CLASS )
@Target( { ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE,
           ElementType.RECORD_COMPONENT } )
public @interface Nullable {
}
