package com.soldara.raven.service.impl;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.rest.internal.beans.ComponentBean;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenFieldSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the values of Jira fields from the projects the logged-in user may browse.
 */
public class RavenFieldSearchServiceImpl implements RavenFieldSearchService {

    private static final Logger LOG = LoggerFactory.getLogger(RavenFieldSearchServiceImpl.class);

    private final ProjectManager projectManager;
    private final PermissionService permissionService;

    public RavenFieldSearchServiceImpl(final ProjectManager projectManager, final PermissionService permissionService) {
        this.projectManager = projectManager;
        this.permissionService = permissionService;
    }

    /**
     * The components of the projects, as {@link ComponentBean}s sorted by name; unknown projects and projects
     * the user may not browse are left out.
     */
    @Override
    public ServiceResultBean findComponentsByProjectIds(final Set<Long> projectIds) {
        // A null or empty set gives an empty success, not a failure.
        if (projectIds == null || projectIds.isEmpty()) {
            return ServiceResultBean.success(Collections.<ComponentBean>emptyList());
        }
        final List<ComponentBean> components = new ArrayList<>();
        for (Long projectId : projectIds) {
            // A null id in the set is skipped like an unknown project instead of being looked up.
            final Project project = projectId == null ? null : projectManager.getProjectObj(projectId);
            if (project == null) {
                LOG.debug("Project {} not found", projectId);
                continue;
            }
            // Projects the user may not browse add no components and raise no error; they are only
            // logged at debug.
            if (!permissionService.canBrowseProject(project)) {
                LOG.debug("No browse permission for project {}", project.getKey());
                continue;
            }
            for (ProjectComponent component : project.getComponents()) {
                components.add(new ComponentBean(component.getId(), component.getName()));
            }
        }
        // Name ignoring case first, then id, so equal names keep a fixed order: "Backend" id 7 and
        // "backend" id 3 come out as id 3, then id 7. Null names and ids go last.
        components.sort(Comparator.comparing(ComponentBean::getComponentName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
                .thenComparing(ComponentBean::getComponentId, Comparator.nullsLast(Comparator.naturalOrder())));
        return ServiceResultBean.success(components);
    }
}
