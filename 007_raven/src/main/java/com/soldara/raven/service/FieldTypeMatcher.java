package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.ValueCompareBean;

/**
 * Tells whether two values of the same step field are equivalent, one method per kind of field.
 */
@RavenComponent
public interface FieldTypeMatcher {
    /**
     * Text, number, date and user values: equal text, or both empty.
     */
    boolean matchesValue(ValueCompareBean compare);

    /**
     * Toggle values: both on or both off (an empty toggle is off).
     */
    boolean matchesToggle(ValueCompareBean compare);

    /**
     * Option values: the same options selected, in any order.
     */
    boolean matchesOption(ValueCompareBean compare);

    /**
     * Native field values: the same raw wiki text, or both empty.
     */
    boolean matchesNative(ValueCompareBean compare);
}
