// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.setupwizard.api;

/** The configuration of a setup step. */
public interface StepConfiguration {
}
