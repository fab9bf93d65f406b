// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.setupwizard.api;

/** A step configuration without values. */
public class EmptyStepConfig implements StepConfiguration {
}
