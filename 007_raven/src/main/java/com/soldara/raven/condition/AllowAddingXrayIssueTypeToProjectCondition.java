/*
 * Web condition that shows an item only when the project found in the rendering context does not
 * yet have the Raven TEST issue type and the permission service grants permission. shouldDisplay
 * resolves the project with getProject, then checks the project's issue types against the type the
 * issue type service returns for TEST. If no project is found, the item is hidden.
 */
package com.soldara.raven.condition;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Map;
import java.util.Optional;

public class AllowAddingXrayIssueTypeToProjectCondition implements Condition {

    private final ProjectManager projectManager;
    private final RavenIssueTypeService issueTypeService;
    private final PermissionService permissionService;

    public AllowAddingXrayIssueTypeToProjectCondition(final ProjectManager projectManager, final RavenIssueTypeService issueTypeService, final PermissionService permissionService) {
        this.projectManager = projectManager;
        this.issueTypeService = issueTypeService;
        this.permissionService = permissionService;
    }

    @Override
    public void init(Map<String, String> map) throws PluginParseException {
        //nothing to do
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // The permission check runs only when the TEST type is missing, because && short-circuits.
        // An empty project Optional gives false without running either check.
        return getProject(context)
                .map(p -> !hasTestIssueType(p) && userHasPermission())
                .orElse(false);
    }

    private boolean hasTestIssueType(Project project) {
        return project.getIssueTypes().contains(this.issueTypeService.getIssueType(RavenIssueType.TEST));
    }

    /**
     * Keys are tried in a fixed order: project, issue, helper, version, component. The first key
     * present decides, except that a helper whose project is null falls through to version and
     * component. Values are cast to the expected types, so a value of another type throws
     * ClassCastException. A component supplies only a project id, which is looked up through
     * ProjectManager; an unknown id gives an empty result.
     */
    private Optional<Project> getProject(Map<String, Object> context){
        final Project project;

        //project is directly there:
        if (context.containsKey("project")){
            return Optional.ofNullable((Project)context.get("project"));
        }

        //from the issue
        else if (context.containsKey("issue")){
            return Optional.ofNullable(((Issue)context.get("issue")).getProjectObject());
        }

        //from the helper
        else if (context.containsKey("helper") && null != (project = ((JiraHelper)context.get("helper")).getProject())){
            return Optional.of(project);

        //from the version
        }else if (context.containsKey("version")){
            return Optional.ofNullable(((Version)context.get("version")).getProject());
        }

        //from the component, usually we get the ID
        else if (context.containsKey("component")){
            Long projectId = (((ProjectComponent)context.get("component")).getProjectId());
            return Optional.ofNullable(projectManager.getProjectObj(projectId));
        }
        return Optional.empty();
    }

    private boolean userHasPermission() {
        return this.permissionService.hasPermission();
    }
}
