package com.soldara.raven.layout.columns.test;

import com.soldara.raven.layout.columns.NavigableFieldColumnItem;

/**
 * A field column of the Test Plans of a Test
 */
public interface TestColumnItem extends NavigableFieldColumnItem {
}
