package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.ProjectFields;
import java.util.List;

/**
 * Values of test step fields.
 */
@RavenComponent
public interface TestStepValueProvider {
    /**
     * Takes an entity id and type alongside the step id. buildFieldValues takes only the step id.
     */
    List<CustomFieldValueBean> populateValueBeans(ProjectFields projectFields, long entityId, int entityType, int stepId);

    List<CustomFieldValueBean> buildFieldValues(ProjectFields projectFields, int stepId);
}
