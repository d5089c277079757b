package com.soldara.raven.service.impl;

import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetProjectManager;
import com.soldara.raven.service.ParamTypePermissionService;
import com.soldara.raven.service.PermissionService;

/**
 * Decides who may change a dataset, by the issue its key belongs to.
 */
public class ParamTypePermissionServiceImpl implements ParamTypePermissionService {

    private final DatasetProjectManager datasetProjectManager;
    private final PermissionService permissionService;

    public ParamTypePermissionServiceImpl(DatasetProjectManager datasetProjectManager, PermissionService permissionService) {
        this.datasetProjectManager = datasetProjectManager;
        this.permissionService = permissionService;
    }

    @Override
    public boolean hasDatasetPermission(DatasetKey key) {
        if (key == null) {
            return false;
        }
        // Test run datasets need execute permission, all others edit permission. No key, or no
        // issue for the key, means no permission.
        return datasetProjectManager.findIssue(key.getEntityType(), key.getEntityId())
                .map(issue -> key.getEntityType() == DatasetEntityType.TEST_RUN
                        ? permissionService.canExecute(issue)
                        : permissionService.hasEditPermission(issue))
                .orElse(false);
    }
}
