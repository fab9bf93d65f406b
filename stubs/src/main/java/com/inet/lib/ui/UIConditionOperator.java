// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.ui;

/** Comparison operators of conditions. */
public enum UIConditionOperator {
    EQ, NE, LT, LE, GT, GE
}
