package com.soldara.raven.dao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.dao.bean.StepFieldValue;
import com.soldara.raven.dao.bean.StepGroup;

import java.util.List;
import java.util.Set;

/**
 * Reads test step rows and their field values with plain SQL.
 */
@RavenComponent
public interface TestStepDAO {

    /**
     * The step groups of the given issues.
     */
    List<StepGroup> findStepsByIssueIds(Set<Integer> issueIds);

    /**
     * The values of the custom field across test steps.
     */
    List<StepFieldValue> findStepValuesByField(CustomFieldBean customFieldBean);

    /**
     * The text values of the steps of the test at one version.
     */
    Set<String> getStepTextValues(long issueId, int versionId);

    /**
     * The step ids of the test at one version.
     */
    List<Integer> getStepIds(long issueId, int versionId);
}
