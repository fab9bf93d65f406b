// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Suppresses a static analysis warning. */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings {
    String[] value() default {};

    String justification() default "";
}
