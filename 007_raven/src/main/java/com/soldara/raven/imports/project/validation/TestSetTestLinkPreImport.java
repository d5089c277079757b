/*
 * Binds the shared link-row flow to test set to test link rows, validated under
 * TestSetTestLinkValidation's key.
 */
package com.soldara.raven.imports.project.validation;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestSetTestLink;

@RavenComponent
public class TestSetTestLinkPreImport extends AbstractLinkPreImport {

    public TestSetTestLinkPreImport(final ProjectManager projectManager,
                                    final IssueManager issueManager) {
        super(TestSetTestLink.class, TestSetTestLinkValidation.testSetTestLinkKey, projectManager, issueManager);
    }

}
