// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marker annotation. */
@Retention( RetentionPolicy.CLASS )
public @interface JsonData {
}
