package com.soldara.raven.datatable;

import com.soldara.raven.RavenComponent;

/**
 * Creates the data sets of the issue tables, for the current user.
 */
@RavenComponent
public interface DataSetFactory {

    /** Links of an issue to the issues it points to (targets), e.g. the tests of a test set. */
    IssueLinkDataSet create();

    /** The issue data set, as used to check filters. */
    IssueDataSource createDataSet();

    /** The pre-conditions of a test (link targets). */
    IssueLinkDataSet getPreConditionLinkDataSet();

    /** The test sets of a test (link sources). */
    IssueLinkDataSet getTestTestSetDataSet();

    /** The test plans of a test (link sources). */
    IssueLinkDataSet getDataSetProcessor();
}
