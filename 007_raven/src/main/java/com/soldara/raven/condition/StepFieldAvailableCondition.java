/*
 * Shows a fragment only when the render context holds a project for which
 * PermissionService.canConfigureTestStepFields returns true. The init parameters are ignored.
 */
package com.soldara.raven.condition;

import com.atlassian.jira.project.Project;
import com.atlassian.plugin.web.Condition;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.service.PermissionService;

import java.util.Map;
import java.util.Optional;

@RavenComponent
public class StepFieldAvailableCondition implements Condition {

    private final PermissionService permissionService;

    public StepFieldAvailableCondition(final PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    @Override
    public void init(final Map<String, String> params) {
        // do nothing
    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> context) {
        return getProject(context)
                .map(permissionService::canConfigureTestStepFields)
                .orElse(Boolean.FALSE);
    }

    private Optional<Project> getProject(final Map<String, ?> context) {
        // The 'project' entry is cast directly; a missing entry gives an empty Optional, so
        // shouldDisplay returns false.
        return Optional.ofNullable((Project) context.get("project"));
    }
}
