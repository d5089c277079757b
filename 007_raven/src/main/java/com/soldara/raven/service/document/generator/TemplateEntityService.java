package com.soldara.raven.service.document.generator;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.rest.internal.document.generator.beans.config.TemplateEntityBean;

import java.util.List;

/**
 * The entities a document template exports: the issue types and the groups of issue types
 * (requirements, defects) that the configuration maps.
 */
@RavenComponent
public interface TemplateEntityService {

    /**
     * Every entity: the issue type groups first, then the issue types.
     */
    List<TemplateEntityBean> getEntities();

    /**
     * The ids among the given ones that the project can use: the issue type groups and the issue
     * types of the project. Project id 0 (global templates) can use every issue type.
     */
    List<String> getAvailableEntityIds(long projectId, List<String> entityIds);
}
