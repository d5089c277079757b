// Stand-in for the Jira host API (com.atlassian.jira.plugin.issuelink).
package com.atlassian.jira.plugin.issuelink;

import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.plugin.ModuleDescriptor;

/**
 * A plug-in module that renders remote issue links of some application types.
 */
public interface IssueLinkRendererModuleDescriptor extends ModuleDescriptor<Object>
{
    boolean handlesApplicationType(String applicationType);

    boolean isDefaultHandler();

    String getFinalHtml(RemoteIssueLink remoteIssueLink);
}
