/*
 * Web condition that shows an item when the logged-in user's current project contains a configured
 * Raven issue type, or a second optional one. init reads the types from the module parameters
 * once. shouldDisplay then finds the project in the context map and computes hasIssueType, storing
 * the answer as a request attribute so repeated evaluations in one HTTP request reuse it.
 * Anonymous users and contexts with no project get false.
 */
package com.soldara.raven.condition;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CurrentProjectWithXrayIssueTypeCondition implements Condition {
    private final JiraAuthenticationContext authContext;
    private final ProjectManager projectManager;
    private final RavenConfiguration configuration;
    private final RavenIssueTypeService issueTypeService;

    /**
     * Default used only until init runs; init either replaces it from the issueType parameter or
     * throws.
     */
    private RavenIssueType issueTypeDef = RavenIssueType.TEST; //default value
    /**
     * Null unless the issueType2 parameter is given; when it is null, only the first type is
     * checked.
     */
    private RavenIssueType issueTypeDef2;

    public CurrentProjectWithXrayIssueTypeCondition(final JiraAuthenticationContext authContext,
                                                    final ProjectManager projectManager,
                                                    final RavenConfiguration configuration,
                                                    final RavenIssueTypeService issueTypeService) {
        this.authContext = authContext;
        this.projectManager = projectManager;
        this.configuration = configuration;
        this.issueTypeService = issueTypeService;
    }

    @Override
    public void init(Map<String,String> params) throws PluginParseException {
        // The name is upper-cased before valueOf, so 'test' and 'Test' both map to TEST. A missing
        // or unknown name makes init throw PluginParseException, keeping the cause.
        String issueTypeName = params.get("issueType");
        if (issueTypeName == null) {
            throw new PluginParseException("No 'issueType' parameter specified for condition: " + this.getClass().getName());
        }
        try {
            issueTypeDef = RavenIssueType.valueOf(issueTypeName.toUpperCase());
        } catch (Exception ex) {
            throw new PluginParseException("Invalid 'issueType' parameter specified for condition: " + this.getClass().getName(), ex);
        }
        // issueType2 is optional, but when present it must name a valid type, or init fails the
        // same way.
        String issueTypeName2 = params.get("issueType2");
        if (issueTypeName2 != null) {
            try {
                issueTypeDef2 = RavenIssueType.valueOf(issueTypeName2.toUpperCase());
            } catch (Exception ex) {
                throw new PluginParseException("Invalid 'issueType2' parameter specified for condition: " + this.getClass().getName(), ex);
            }
        }
    }

    @Override
    public boolean shouldDisplay(Map<String,Object> context) {
        ApplicationUser u = authContext.getLoggedInUser();
        final Project project = getProject(context);
        if (project != null && u != null) {
            // Without a current HTTP request, the answer is computed on every call.
            final HttpServletRequest req = ExecutingHttpRequest.get();
            if (req == null) {
                return hasIssueType(u, project);
            }
            else { // Optimisation to do the check only once per request
                // The key combines this class, the first issue type, the user name and the project
                // key. For issueType TEST, user name u and project key P, the key ends in
                // '(TEST):u:P', so different users, projects or first types get separate entries.
                String reqCacheKey = "com.soldara.raven.request.cache:CurrentProjectWithXrayIssueTypeCondition(" + issueTypeDef.name() + "):" + u.getName() + ":" + project.getKey();
                if (req.getAttribute(reqCacheKey) == null) {
                    req.setAttribute(reqCacheKey, hasIssueType(u, project));
                }
                // The stored value is a Boolean that is unboxed here. It is set just above from
                // the primitive result of hasIssueType, so it is not null on this path.
                return (boolean )req.getAttribute(reqCacheKey);
            }
        }
        return false;
    }

    private boolean hasIssueType(ApplicationUser u, Project proj) {
        // Each configured type is resolved through the issue type service and matched against the
        // project's issue types. Either match is enough.
        boolean hasIssueType = proj.getIssueTypes().contains(issueTypeService.getIssueType(issueTypeDef));
        boolean hasIssueType2 = false;
        if (issueTypeDef2 != null) {
            hasIssueType2 = proj.getIssueTypes().contains(issueTypeService.getIssueType(issueTypeDef2));
        }
        return (hasIssueType || hasIssueType2);
    }

    /**
     * Uses the same lookup order as the other project resolvers (project, issue, helper, version,
     * component), but returns null instead of an empty Optional. A helper without a project falls
     * through to the later keys, and an unknown component project id gives null.
     */
    private Project getProject(Map<String, Object> params) {
        if (params.containsKey("project")) {
            return (Project) params.get("project");
        }
        if (params.containsKey("issue")) {
            return ((Issue) params.get("issue")).getProjectObject();
        }
        if (params.containsKey("helper")) {
            JiraHelper jiraHelper = (JiraHelper) params.get("helper");
            if (jiraHelper.getProjectObject() != null) return jiraHelper.getProjectObject();
        }
        if (params.containsKey("version")) {
            return ((Version) params.get("version")).getProjectObject();
        }
        if (params.containsKey("component")) {
            Long projectId = (((ProjectComponent) params.get("component")).getProjectId());
            return projectManager.getProjectObj(projectId);
        }
        return null;
    }
}
