// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes a server plug-in; the host reads id and version. */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo {
    String id();

    String version();

    String group() default "";

    String dependencies() default "";

    String optionalDependencies() default "";

    String internal() default "";

    String packages() default "";

    String icon() default "";
}
