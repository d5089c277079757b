/*
 * Runs the link pre-import of AbstractLinkPreImport over TestPreCondLink rows. The validation key
 * is written as a literal here rather than as a shared constant, so anything reading these results
 * has to use the same string.
 */
package com.soldara.raven.imports.project.validation;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestPreCondLink;

@RavenComponent
public class TestPreCondLinkPreImport extends AbstractLinkPreImport {

    public TestPreCondLinkPreImport(ProjectManager projectManager, IssueManager issueManager) {
        super(TestPreCondLink.class, "com.soldara.plugins.xray-test-pre-cond-link-validation", projectManager, issueManager);
    }
}
