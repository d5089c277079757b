package com.soldara.raven.appmigration;

import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.parameterizedtest.list.bean.ParamTestListBean;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The parameter value lists a migration exports: the lists each project sees, and the global lists.
 */
@RavenComponent
public interface MigrationProjectParamListProvider {

    /**
     * The lists visible to each project, by project id.
     */
    Map<Long, List<ParamTestListBean>> getProjectParamLists(Set<Project> projects);

    List<ParamTestListBean> getGlobalParamLists();

    /**
     * This delegates to getProjectParamLists, so implementations only need to provide that method.
     */
    default Map<Long, List<ParamTestListBean>> getProjectLists(Set<Project> projects) {
        return getProjectParamLists(projects);
    }

    /**
     * This delegates to getGlobalParamLists.
     */
    default List<ParamTestListBean> getGlobalLists() {
        return getGlobalParamLists();
    }
}
