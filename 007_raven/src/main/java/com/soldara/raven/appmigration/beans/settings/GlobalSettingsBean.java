package com.soldara.raven.appmigration.beans.settings;

import com.soldara.raven.DoNotObfuscate;

import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The global Raven settings of a migration: configuration, environments, test types and the ids of the Raven custom fields and issue types.
 */
@DoNotObfuscate
public class GlobalSettingsBean {

    /**
     * The values are typed Object, so their JSON shape follows each value's runtime type.
     */
    @JsonProperty
    private final Map<String, Object> configuration;

    @JsonProperty
    private final Set<String> environments;

    /**
     * Set membership relies on TestTypeBean.equals, which compares both value and kind.
     */
    @JsonProperty
    private final Set<TestTypeBean> testTypes;

    @JsonProperty
    private final String defaultTestType;

    @JsonProperty
    private final Map<String, String> customFieldIds;

    @JsonProperty
    private final Map<String, String> issueTypeIds;

    /**
     * Every map and set is stored as passed, with no copy or null check. Nothing checks that
     * defaultTestType names one of testTypes.
     */
    public GlobalSettingsBean(Map<String, Object> configuration, Set<String> environments, Set<TestTypeBean> testTypes, String defaultTestType, Map<String, String> customFieldIds, Map<String, String> issueTypeIds) {
        this.configuration = configuration;
        this.environments = environments;
        this.testTypes = testTypes;
        this.defaultTestType = defaultTestType;
        this.customFieldIds = customFieldIds;
        this.issueTypeIds = issueTypeIds;
    }

    public Map<String, Object> getConfiguration() {
        return configuration;
    }

    public Set<String> getEnvironments() {
        return environments;
    }

    public Set<TestTypeBean> getTestTypes() {
        return testTypes;
    }

    public String getDefaultTestType() {
        return defaultTestType;
    }

    public Map<String, String> getCustomFieldIds() {
        return customFieldIds;
    }

    public Map<String, String> getIssueTypeIds() {
        return issueTypeIds;
    }
}
