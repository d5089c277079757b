package com.soldara.raven.layout.columns.testset;

import com.soldara.raven.layout.columns.NavigableFieldColumnItem;

/**
 * A field column of the Tests of a Test Set
 */
public interface TestSetTestLayoutItem extends NavigableFieldColumnItem {
}
