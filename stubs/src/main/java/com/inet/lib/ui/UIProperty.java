// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.ui;

import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.field.SelectOption;

import java.util.List;

/** One field of a settings form: its type, key, texts and choices, as sent to the client. */
public class UIProperty {

    private String type;

    private String key;

    private String label;

    private String tooltip;

    private String placeholder;

    private List<SelectOption> options;

    private String optionsProvider;

    private List<UnitConfigProperty.Unit> unitList;

    private UIConditionChain visibleWhen;

    protected UIProperty( String type, String key, String label, String tooltip ) {
        this.type = type;
        this.key = key;
        this.label = label;
        this.tooltip = tooltip;
    }

    UIProperty placeholder( String placeholder ) {
        this.placeholder = placeholder;
        return this;
    }

    UIProperty options( List<SelectOption> options ) {
        this.options = options;
        return this;
    }

    UIProperty optionsProvider( String provider ) {
        this.optionsProvider = provider;
        return this;
    }

    UIProperty units( List<UnitConfigProperty.Unit> units ) {
        this.unitList = units;
        return this;
    }

    public String getKey() {
        return key;
    }

    /**
     * Shows this field on the client only while the condition holds.
     * @return the condition, to add more clauses
     */
    public UIConditionChain visibleWhen( String key, UIConditionOperator op, Object value ) {
        visibleWhen = new UIConditionChain( key, op, value );
        return visibleWhen;
    }
}
