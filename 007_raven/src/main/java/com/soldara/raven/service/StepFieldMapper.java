package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.InternalTestStepValueBean;
import com.soldara.raven.beans.TestStepFieldValuesBean;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.util.OperationResult;
import java.util.List;

/**
 * Maps test step field values.
 */
@RavenComponent
public interface StepFieldMapper {
    /**
     * Only maps the values into a bean; nothing is created on the issue.
     */
    OperationResult<TestStepFieldValuesBean> mapTestSteps(Issue issue, List<InternalTestStepValueBean> internalTestStepValue, CustomFieldConstants customFieldConstants, Integer testVersionId);

    /**
     * Maps the values like mapTestSteps and also creates the steps on the test issue;
     * testVersionId is boxed.
     */
    OperationResult<String> mapAndCreateTestSteps(Issue testIssue, List<InternalTestStepValueBean> testStepValue, CustomFieldConstants customFieldConstants, Integer testVersionId);
}
