package com.soldara.raven.parameterizedtest.list.bean;

import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.model.parameterizedtests.ListProjectLinkDBBean;
import com.soldara.raven.model.parameterizedtests.ParamTestListDBBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamTestListOptRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamTestListRestBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A parameter value list with its options. The project id is -1 for a list that belongs to no project (global).
 */
public class ParamTestListBean {

    private final int id;
    private final String name;
    private final long projectId;
    private final CreationScope scope;
    private final List<ParamListOptionBean> options;

    public ParamTestListBean(int id, String name, long projectId, CreationScope scope,
                             List<ParamListOptionBean> options) {
        this.id = id;
        this.name = name;
        this.projectId = projectId;
        this.scope = scope;
        // Null options become an empty list that cannot be modified. Any other list is copied, so
        // the caller's list and this bean do not share changes.
        this.options = options == null ? Collections.emptyList() : new ArrayList<>(options);
    }

    /**
     * The list with other options; null options keep the list's own.
     */
    public ParamTestListBean(ParamTestListBean list, List<ParamListOptionBean> options) {
        // Null options keep the source list's options. They are copied again by the main
        // constructor.
        this(list.id, list.name, list.projectId, list.scope, options == null ? list.options : options);
    }

    /**
     * The stored list without its options; a project list takes the project it is linked to.
     */
    public ParamTestListBean(ParamTestListDBBean list) {
        // Options are left empty here even if the stored list has some.
        this(list, Collections.emptyList());
    }

    public ParamTestListBean(ParamTestListDBBean list, List<ParamListOptionBean> options) {
        this(list.getID(), list.getName(), ownerProjectId(list), list.getCreationScope(), options);
    }

    private static long ownerProjectId(ParamTestListDBBean list) {
        ListProjectLinkDBBean[] usages = list.getListUsages();
        // Only a PROJECT-scope list whose first usage link carries a project id gets an owner.
        // Later links are ignored. Every other list gets -1, the global marker.
        if (list.getCreationScope() != CreationScope.PROJECT || usages == null || usages.length == 0
                || usages[0].getProjectId() == null) {
            return -1L;
        }
        return usages[0].getProjectId();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getProjectId() {
        return projectId;
    }

    public CreationScope getScope() {
        return scope;
    }

    public List<ParamListOptionBean> getOptions() {
        return options;
    }

    public ParamTestListRestBean toParamTestListRestBean() {
        List<ParamTestListOptRestBean> restOptions = options.stream()
                .map(ParamTestListOptRestBean::new)
                .collect(Collectors.toList());
        // The -1 marker is sent as a null project id.
        return new ParamTestListRestBean(id, name, projectId == -1L ? null : projectId, scope, restOptions);
    }
}
