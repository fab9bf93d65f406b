// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.config.structure.model;

/** A number setting with units. */
public class UnitConfigProperty {

    /** A unit: a label and its factor to the base unit. */
    public static class Unit {
        private final double factor;

        private final String label;

        public Unit( double factor, String label ) {
            this.factor = factor;
            this.label = label;
        }
    }
}
