package com.soldara.raven.appmigration.beans.paramtestlist;

import com.soldara.raven.DoNotObfuscate;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A migrated parameter value list: its id, name, project ("-1" for a global list), option values,
 * and whether it is a global list seen through that project.
 */
@DoNotObfuscate
public class MigrationParamTestListBean {

    /**
     * The id is kept as a string.
     */
    @JsonProperty
    private final String id;

    @JsonProperty
    private final String name;

    @JsonProperty
    private final String projectId;

    @JsonProperty
    private final List<String> options;

    /**
     * True only when the bean is built through createProjectGlobalListBean.
     */
    @JsonProperty
    private final boolean projectGlobal;

    /**
     * The constructor is private, so the flag can only be set through the two factory methods.
     */
    private MigrationParamTestListBean(String id, String name, String projectId, List<String> options, boolean projectGlobal) {
        this.id = id;
        this.name = name;
        this.projectId = projectId;
        // The caller's list is stored as it is, without a copy, so later changes to it show up in
        // this bean.
        this.options = options;
        this.projectGlobal = projectGlobal;
    }

    public static MigrationParamTestListBean createListBean(String id, String name, String projectId, List<String> options) {
        return new MigrationParamTestListBean(id, name, projectId, options, false);
    }

    public static MigrationParamTestListBean createProjectGlobalListBean(String id, String name, String projectId, List<String> options) {
        return new MigrationParamTestListBean(id, name, projectId, options, true);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProjectId() {
        return projectId;
    }

    public List<String> getOptions() {
        return options;
    }

    public boolean isProjectGlobal() {
        return projectGlobal;
    }
}
