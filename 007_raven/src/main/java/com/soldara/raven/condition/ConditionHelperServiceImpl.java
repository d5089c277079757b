/*
 * Resolves the project of a web-fragment context map by checking, in order, the project, issue,
 * helper, version and component keys, and returning the project of the first one that applies.
 */
package com.soldara.raven.condition;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;

import java.util.Map;
import java.util.Optional;

public class ConditionHelperServiceImpl implements ConditionHelperService {

    private final ProjectManager projectManager;

    public ConditionHelperServiceImpl(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    /**
     * The project and version paths wrap their values with Optional.of, so a null there throws
     * NullPointerException instead of giving an empty result. The issue path maps through
     * getProjectObject and gives an empty result when the issue has no project. A helper with no
     * project falls through to the later keys.
     */
    @Override
    public Optional<Project> resolveProject(Map<String, Object> map) {

        Project project;

        //project is directly there:
        if (map.containsKey("project")){
            return Optional.of( (Project) map.get("project"));
        }

        //from the issue
        else if (map.containsKey("issue")){
            return Optional.of( (Issue) map.get("issue")).map(Issue::getProjectObject);
        }

        //from the helper
        else if (map.containsKey("helper") && null != (project = ((JiraHelper)map.get("helper")).getProject())){
            return Optional.of(project);

        //from the version
        }else if (map.containsKey("version")){
            return Optional.of(((Version)map.get("version")).getProject());
        }

        //from the component, usually we get the ID
        else if (map.containsKey("component")){
            Long projectId = (((ProjectComponent)map.get("component")).getProjectId());
            return Optional.ofNullable(projectManager.getProjectObj(projectId));
        }
        return Optional.empty();
    }
}
