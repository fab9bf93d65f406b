// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** When a property is shown on the client: any of the "or" clauses, and all of the "and" clauses. */
public class UIConditionChain {

    private final List<Map<String, Object>> any = new ArrayList<>();

    private final List<Map<String, Object>> all = new ArrayList<>();

    UIConditionChain( String key, UIConditionOperator op, Object value ) {
        or( key, op, value );
    }

    public UIConditionChain or( String key, UIConditionOperator op, Object value ) {
        any.add( Map.of( "key", key, "op", op.name(), "value", value ) );
        return this;
    }

    public UIConditionChain and( UIProperty property, UIConditionOperator op, Object value ) {
        all.add( Map.of( "key", property.getKey(), "op", op.name(), "value", value ) );
        return this;
    }
}
