package com.soldara.raven.service.project;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.rest.internal.project.beans.PriorityBean;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PriorityServiceImpl implements PriorityService {
    /**
     * Named as a string and loaded by reflection, because older hosts do not have this class.
     */
    static final String PRIORITY_SCHEME_MANAGER = "com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager";
    private static final Logger LOG = LoggerFactory.getLogger(PriorityServiceImpl.class);

    private final ProjectManager projectManager;
    private final ConstantsManager constantsManager;

    public PriorityServiceImpl(ProjectManager projectManager, ConstantsManager constantsManager) {
        this.projectManager = projectManager;
        this.constantsManager = constantsManager;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<PriorityBean> getPriorities(String projectKey)
            throws ClassNotFoundException, InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        // An unknown project returns before any reflection is tried.
        final Project project = projectManager.getProjectObjByKey(projectKey);
        if (project == null) {
            return Collections.emptyList();
        }
        // The options of the field configuration of the project's scheme are the priority ids, in scheme order.
        final List<String> priorityIds = (List<String>) invokeOnSchemeConfig(project, "getOptions");
        // Scheme ids with no matching priority are dropped; the rest keep scheme order.
        final Map<String, Priority> prioritiesById = prioritiesById();
        return priorityIds.stream()
                .map(prioritiesById::get)
                .filter(Objects::nonNull)
                .map(priority -> new PriorityBean(priority.getId(), priority.getName()))
                .collect(Collectors.toList());
    }

    @Override
    public Optional<String> getDefaultPriority(String projectKey) {
        final Project project = projectManager.getProjectObjByKey(projectKey);
        if (project == null) {
            return Optional.empty();
        }
        try {
            final Object defaultId = invokeOnSchemeConfig(project, "getDefaultOption");
            // A scheme without a default option gives empty. The id is turned into a string
            // because the map is keyed by string ids.
            return Optional.ofNullable(defaultId)
                    .map(id -> prioritiesById().get(String.valueOf(id)))
                    .map(Priority::getName);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, not only a missing class, is taken as having no scheme and
            // is logged at debug.
            LOG.debug("No priority scheme to read the default priority of project {} from", projectKey, e);
            return Optional.empty();
        }
    }

    private Object invokeOnSchemeConfig(Project project, String configMethod)
            throws ClassNotFoundException, InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        final Class<?> managerClass = Class.forName(PRIORITY_SCHEME_MANAGER);
        // Steps in order: the project's scheme, then its config for the default mapping, then the
        // asked method on that config. An exception thrown inside any of them surfaces as
        // InvocationTargetException.
        final Object manager = ComponentAccessor.getComponent(managerClass);
        final Object scheme = managerClass.getMethod("getScheme", Project.class).invoke(manager, project);
        final Object config = managerClass.getMethod("getFieldConfigForDefaultMapping", FieldConfigScheme.class)
                .invoke(manager, scheme);
        return managerClass.getMethod(configMethod, FieldConfig.class).invoke(manager, config);
    }

    private Map<String, Priority> prioritiesById() {
        return constantsManager.getPriorities().stream()
                .collect(Collectors.toMap(Priority::getId, Function.identity(), (a, b) -> a));
    }
}
