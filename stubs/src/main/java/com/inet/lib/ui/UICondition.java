// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.lib.ui;

import java.util.Map;
import java.util.Objects;

/** Compares one value of a map with a given value; numerically where both are numbers or numeric text. */
public class UICondition {

    private final UIConditionOperator op;

    private final String key;

    private final Object value;

    public UICondition( UIConditionOperator op, String key, Object value ) {
        this.op = op;
        this.key = key;
        this.value = value;
    }

    /**
     * @param values the map
     * @return whether values[key] op value holds
     */
    public boolean eval( Map<String, Object> values ) {
        Object actual = values.get( key );
        Double a = toNumber( actual );
        Double b = toNumber( value );
        int cmp;
        if( a != null && b != null ) {
            cmp = Double.compare( a, b );
        } else if( op == UIConditionOperator.EQ || op == UIConditionOperator.NE ) {
            boolean equal = Objects.equals( actual, value ) || ( actual != null && value != null && actual.toString().equals( value.toString() ) );
            return equal == ( op == UIConditionOperator.EQ );
        } else {
            return false;
        }
        return switch( op ) {
            case EQ -> cmp == 0;
            case NE -> cmp != 0;
            case LT -> cmp < 0;
            case LE -> cmp <= 0;
            case GT -> cmp > 0;
            case GE -> cmp >= 0;
        };
    }

    private static Double toNumber( Object value ) {
        if( value instanceof Number n ) {
            return n.doubleValue();
        }
        if( value instanceof String s ) {
            try {
                return Double.valueOf( s.trim() );
            } catch( NumberFormatException e ) {
                return null;
            }
        }
        return null;
    }
}
