package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;

import java.util.List;

/**
 * The predefined filters offered by the issue search dialogs, per Raven issue type.
 */
@RavenComponent
public interface IssueSearchFilterManager {
    /**
     * One list per Raven issue type; each entry gives a filter name and the key of its label.
     */
    List<FilterDescriptor> getTestFilters();

    List<FilterDescriptor> getTestSetFilters();

    List<FilterDescriptor> getPreconditionFilters();

    List<FilterDescriptor> getTestPlanFilters();

    List<FilterDescriptor> getTestExecutionFilters();
}
