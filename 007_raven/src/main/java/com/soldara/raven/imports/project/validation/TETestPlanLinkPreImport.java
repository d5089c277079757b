/*
 * Runs the link pre-import of AbstractLinkPreImport over TETestPlanLink rows and stores the
 * results under TestPlanValidation.TETEST_PLAN_LINK_VALIDATION_KEY, where TestPlanValidation reads
 * them back together with the test plan test link results.
 */
package com.soldara.raven.imports.project.validation;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TETestPlanLink;

@RavenComponent
public class TETestPlanLinkPreImport extends AbstractLinkPreImport {

    public TETestPlanLinkPreImport(ProjectManager projectManager, IssueManager issueManager) {
        super(TETestPlanLink.class, TestPlanValidation.TETEST_PLAN_LINK_VALIDATION_KEY, projectManager, issueManager);
    }
}
