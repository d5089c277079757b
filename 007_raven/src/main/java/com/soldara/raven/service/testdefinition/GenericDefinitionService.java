package com.soldara.raven.service.testdefinition;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.testdefinition.GenericDefinitionBean;
import com.soldara.raven.util.OperationResult;

/**
 * Generic test definitions of issues, with the checks of permissions and versions.
 */
@RavenComponent
public interface GenericDefinitionService {
    /**
     * A null versionId means the default version of the issue.
     */
    ServiceResultBean<GenericDefinitionBean> getDefinition(long issueId, Integer versionId);

    /**
     * When the version is the default one, the issue's field is written as well.
     */
    ServiceResultBean<GenericDefinitionBean> saveDefinition(long issueId, String value, Integer versionId);

    OperationResult<String> copyDefinition(long issueId, int fromVersionId, int toVersionId);
}
