/*
 * Runs the link pre-import of AbstractLinkPreImport over TestPlanTestLink rows and stores the
 * results under TestPlanValidation.TEST_PLAN_TEST_LINK_VALIDATION_KEY, where TestPlanValidation
 * reads them back alongside the execution link results.
 */
package com.soldara.raven.imports.project.validation;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestPlanTestLink;

@RavenComponent
public class TestPlanTestLinkPreImport extends AbstractLinkPreImport {

    public TestPlanTestLinkPreImport(ProjectManager projectManager, IssueManager issueManager) {
        super(TestPlanTestLink.class, TestPlanValidation.TEST_PLAN_TEST_LINK_VALIDATION_KEY, projectManager, issueManager);
    }
}
