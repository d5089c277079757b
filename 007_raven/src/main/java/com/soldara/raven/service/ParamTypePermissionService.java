package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;

/**
 * Permission checks on parameter types.
 */
@RavenComponent
public interface ParamTypePermissionService {

    /**
     * True when the current user may change the dataset: edit permission on the issue that holds it
     * (execute permission for the dataset of a test run).
     */
    boolean hasDatasetPermission(DatasetKey key);
}
