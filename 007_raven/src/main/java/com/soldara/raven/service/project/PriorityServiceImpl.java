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
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class PriorityServiceImpl implements PriorityService {
    static final String PRIORITY_SCHEME_MANAGER = "com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager";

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
        final Project project = projectManager.getProjectObjByKey(projectKey);
        if (project == null) {
            return Collections.emptyList();
        }
        // The scheme of the project gives a field configuration whose options are the priority ids, in scheme order.
        final Class<?> managerClass = Class.forName(PRIORITY_SCHEME_MANAGER);
        final Object manager = ComponentAccessor.getComponent(managerClass);
        final Method getScheme = managerClass.getMethod("getScheme", Project.class);
        final Method getConfig = managerClass.getMethod("getFieldConfigForDefaultMapping", FieldConfigScheme.class);
        final Method getOptions = managerClass.getMethod("getOptions", FieldConfig.class);

        final Object scheme = getScheme.invoke(manager, project);
        final Object config = getConfig.invoke(manager, scheme);
        final List<String> priorityIds = (List<String>) getOptions.invoke(manager, config);

        final Map<String, Priority> prioritiesById = constantsManager.getPriorities().stream()
                .collect(Collectors.toMap(Priority::getId, Function.identity(), (a, b) -> a));
        return priorityIds.stream()
                .map(prioritiesById::get)
                .filter(Objects::nonNull)
                .map(priority -> new PriorityBean(priority.getId(), priority.getName()))
                .collect(Collectors.toList());
    }
}
