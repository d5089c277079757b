package com.soldara.raven.dao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;

import java.util.Collection;
import java.util.Set;

/**
 * Reads dataset rows of tests, test plans and test runs.
 */
@RavenComponent
public interface DatasetDAO {

    /**
     * The dataset keys of the given ids, read for one entity type.
     */
    Set<DatasetKey> findDatasetsByIds(Collection<Long> ids, DatasetEntityType entityType);

    /**
     * Ids of test parameter rows with no issue.
     */
    Set<Integer> findTestParamIdsWithoutIssue();

    /**
     * Ids of test plan parameter rows with no link.
     */
    Set<Integer> findTestPlanParamIdsWithoutLink();
}
