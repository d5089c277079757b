package com.soldara.raven.cmj.services;

import com.botronsoft.cmj.spi.issue.IssueImportContext;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;

import java.util.Optional;

/**
 * Reads the dataset of an entity for the Configuration Manager export, and stores it again on
 * import.
 */
@RavenComponent
public interface DatasetService {

    /**
     * Callers get an Optional and must cover an entity that has no dataset.
     */
    Optional<DatasetRestBean> getDataset(DatasetKey keys);

    void importDataset(DatasetRestBean dataset, DatasetKey keys, IssueImportContext context);
}
