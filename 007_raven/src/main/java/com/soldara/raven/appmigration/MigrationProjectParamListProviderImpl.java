package com.soldara.raven.appmigration;

import com.atlassian.jira.project.Project;
import com.soldara.raven.parameterizedtest.list.bean.ParamTestListBean;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the parameter value lists of a migration from the list store: for each project the lists linked to
 * it (its own lists and the global lists it references), and all global lists.
 */
public class MigrationProjectParamListProviderImpl implements MigrationProjectParamListProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(MigrationProjectParamListProviderImpl.class);

    private final ParamTestListManager paramTestListManager;

    public MigrationProjectParamListProviderImpl(ParamTestListManager paramTestListManager) {
        this.paramTestListManager = paramTestListManager;
    }

    @Override
    public Map<Long, List<ParamTestListBean>> getProjectParamLists(Set<Project> projects) {
        // A null or empty set gives an empty, unmodifiable map without touching the list store.
        if (projects == null || projects.isEmpty()) {
            return Collections.emptyMap();
        }
        // The map keeps the iteration order of the given set.
        Map<Long, List<ParamTestListBean>> listsByProject = new LinkedHashMap<>();
        // Null projects and null ids are skipped, and each id is queried once even if two projects
        // share it.
        projects.stream()
                .filter(Objects::nonNull)
                .map(Project::getId)
                .filter(Objects::nonNull)
                .distinct()
                .forEach(projectId -> {
                    List<ParamTestListBean> lists = paramTestListManager.getListsByProject(projectId);
                    LOGGER.debug("Project {} sees {} parameter value lists", projectId, lists.size());
                    // The manager's list is stored as returned, without a copy.
                    listsByProject.put(projectId, lists);
                });
        return listsByProject;
    }

    @Override
    public List<ParamTestListBean> getGlobalParamLists() {
        // All global lists are returned, whether or not a migrated project uses them.
        return paramTestListManager.getGlobalLists();
    }
}
