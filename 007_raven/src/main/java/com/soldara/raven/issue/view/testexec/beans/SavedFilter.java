/*
 * Holds the saved-filter string read from a chart-filters bean; fromChartFilters throws
 * IllegalArgumentException on a null bean, while the constructor accepts any string, null
 * included.
 */
package com.soldara.raven.issue.view.testexec.beans;

import com.google.common.base.Preconditions;

public class SavedFilter
{
    private final String savedFilter;

    public static final SavedFilter fromChartFilters(TestExecChartFiltersBean bean)
    {
        Preconditions.checkArgument(bean != null, "null filters bean");
        return new SavedFilter(bean.getSavedFilter());
    }

    public SavedFilter(String savedFilter)
    {
        this.savedFilter = savedFilter;
    }

    public String getSavedFilter()
    {
        return savedFilter;
    }
}
