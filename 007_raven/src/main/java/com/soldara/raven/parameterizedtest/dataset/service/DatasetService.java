package com.soldara.raven.parameterizedtest.dataset.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.execution.IterationBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.rest.api.v2.dataset.beans.DatasetExportResult;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetInfoBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Datasets of tests, tests in test plans, test runs and called tests: reading, changing, copying,
 * importing and exporting them, with the checks of permission and content.
 */
@RavenComponent
public interface DatasetService {

    ServiceResultBean<Boolean> deleteDataset(long entityId, DatasetEntityType entityType);

    /**
     * As deleteDataset, also taking the parameterized test id that buildDatasetKey uses to form
     * the key.
     */
    ServiceResultBean<Boolean> deleteDatasetWithId(long entityId, DatasetEntityType entityType, Long parameterizedTestId);

    ServiceResultBean<DatasetBean> getDataset(long entityId, DatasetEntityType entityType);

    /**
     * As getDataset, also taking the parameterized test id, as in buildDatasetKey.
     */
    ServiceResultBean<DatasetBean> getDatasetWithId(long entityId, DatasetEntityType entityType, Long parameterizedTestId);

    void clearDataset(long entityId, DatasetEntityType entityType);

    /** Replaces the dataset of the entity; the result carries a message on failure. */
    ServiceResultBean<String> updateDataset(long entityId, DatasetEntityType entityType, DatasetRestBean restBean);

    /**
     * As updateDataset, also taking the parameterized test id, as in buildDatasetKey.
     */
    ServiceResultBean<String> updateDatasetWithId(long entityId, DatasetEntityType entityType, Long parameterizedTestId, DatasetRestBean restBean);

    ServiceResultBean<String> validateDataset(DatasetRestBean restBean);

    /** Checks the iterations of an imported test run as a dataset. */
    ServiceResultBean<String> convertIterations(TestRunBean iterations);

    DatasetRestBean iterationsToDataset(List<IterationBean> iterations);

    boolean datasetExists(long entityId, DatasetEntityType entityType);

    boolean isAllowed(DatasetKey datasetKey);

    /** The dataset of one entity made fit for another one (ids of its parameters dropped). */
    ServiceResultBean<DatasetRestBean> copyDatasetBetween(long entityId, String fromEntityType, long parameterizedTestId, String toEntityType);

    /**
     * The key-based form of copyDatasetBetween: both ends are given as dataset keys instead of an
     * id and type names.
     */
    ServiceResultBean<DatasetRestBean> copyDataset(DatasetKey fromKey, DatasetKey toKey);

    /** Makes the dataset fit for the entity: its list parameters are checked against the entity's project. */
    ServiceResultBean<DatasetRestBean> assignEntity(DatasetRestBean dataset, long entityId, String entityType, long parameterizedTestId);

    ServiceResultBean<String> validateExport(DatasetRestBean restBean, DatasetKey key);

    /**
     * The entity issue and the parameterized test id may be null. The result carries the exported
     * file, or an error.
     */
    ServiceResultBean<DatasetExportResult> exportDatasetFile(Issue testIssue, @Nullable Issue testEntityIssue, Boolean includeEmptyDataset,
                                                            DatasetEntityType entityType, @Nullable Long parameterizedTestId);

    ServiceResultBean<DatasetInfoBean> getDatasetInfo(long entityId, DatasetEntityType entityType, Long parameterizedTestId);

    ServiceResultBean<DatasetInfoBean> getDatasetInfoById(long parameterizedTestId);

    /**
     * Unlike exportDatasetFile, only the parameterized test id is marked nullable here. Problems
     * come back in the returned error collection.
     */
    ErrorCollection importDatasetFile(Issue testIssue, Issue testEntityIssue, DatasetEntityType entityType, FilePart filePart,
                                      @Nullable Long parameterizedTestId);

    /** Copies the dataset of the source key to the target key. */
    ErrorCollection importDatasetBetween(DatasetKey sourcedatasetKey, DatasetKey currentProjectKey);

    /** The key of a dataset; a test's dataset without version is that of its default version. */
    DatasetKey buildDatasetKey(long entityId, DatasetEntityType entityType, Long parameterizedTestId);
}
