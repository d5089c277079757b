package com.soldara.raven.rest.internal.testrun.beans;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRunRequirement;

import java.util.Optional;

/**
 * Builds the beans of the statuses test runs give to requirements.
 */
@RavenComponent
public interface RequirementResultBeanFactory {

    /**
     * Makes no permission check; use createBeanIfVisible when the user must be able to browse the
     * requirement.
     */
    TestRunRequirementResultBean createBean(TestRunRequirement requirementResult);

    /**
     * The bean, when the user may browse the requirement issue.
     */
    Optional<TestRunRequirementResultBean> createBeanIfVisible(TestRunRequirement requirementResult, ApplicationUser user);
}
