package com.soldara.raven.appmigration.beans.settings;

import com.soldara.raven.DoNotObfuscate;

import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The Raven settings of one migrated project.
 */
@DoNotObfuscate
public class ProjectSettingsBean {

    /**
     * Two test types count as duplicates only when both value and kind match, because of
     * TestTypeBean.equals.
     */
    @JsonProperty
    private final Set<TestTypeBean> testTypes;

    @JsonProperty
    private final Set<String> environments;

    /**
     * The custom fields are lists, so they keep the caller's order and duplicates are not removed.
     */
    @JsonProperty
    private final List<TestRunCustomFieldBean> testRunCustomFields;

    @JsonProperty
    private final List<TestStepCustomFieldBean> testStepCustomFields;

    @JsonProperty
    private final String defaultTestType;

    /**
     * Collections are stored as passed. Nothing checks that defaultTestType is among testTypes.
     */
    public ProjectSettingsBean(Set<TestTypeBean> testTypes, Set<String> environments, List<TestRunCustomFieldBean> testRunCustomFields, List<TestStepCustomFieldBean> testStepCustomFields, String defaultTestType) {
        this.testTypes = testTypes;
        this.environments = environments;
        this.testRunCustomFields = testRunCustomFields;
        this.testStepCustomFields = testStepCustomFields;
        this.defaultTestType = defaultTestType;
    }

    public Set<TestTypeBean> getTestTypes() {
        return testTypes;
    }

    public Set<String> getEnvironments() {
        return environments;
    }

    public List<TestRunCustomFieldBean> getTestRunCustomFields() {
        return testRunCustomFields;
    }

    public List<TestStepCustomFieldBean> getTestStepCustomFields() {
        return testStepCustomFields;
    }

    public String getDefaultTestType() {
        return defaultTestType;
    }
}
