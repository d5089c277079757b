/*
 * Bundles global settings into one JSON object: a free-form settings map, test types,
 * document-generation templates, the test status configuration, test step statuses, global
 * parameterized test lists and the test-run archive configuration. The full constructor wraps each
 * of the four lists in an unmodifiable view. The map and the two nested beans are kept as given,
 * and the getters return the fields directly.
 */
package com.soldara.raven.cmj.beans.globalsettings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.testrunarchive.TestExecArchiveConfigBean;
import com.soldara.raven.cmj.beans.projectsettings.DocGenTemplateCMJBean;
import com.soldara.raven.cmj.beans.projectsettings.TestTypeCMJBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamTestListRestBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A global settings bean.
 */
@DoNotObfuscate
public class GlobalSettingsCMJBean {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Map<String, Object> settings;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestTypeCMJBean> testTypes;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<DocGenTemplateCMJBean> docGenTemplates;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private TestStatusConfigCMJBean testStatuses;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestStepStatusCMJBean> testStepStatuses;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<ParamTestListRestBean> globalParamTestLists;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private TestExecArchiveConfigBean testExecArchiveConfig;

    /**
     * Used for deserialization. Lists that Jackson assigns to the fields are not wrapped, so they
     * stay modifiable.
     */
    public GlobalSettingsCMJBean() {
    }

    public GlobalSettingsCMJBean(final Map<String, Object> settings,
                                 final List<TestTypeCMJBean> testTypes,
                                 final List<DocGenTemplateCMJBean> docGenTemplates,
                                 final TestStatusConfigCMJBean testStatuses,
                                 final List<TestStepStatusCMJBean> testStepStatuses,
                                 final List<ParamTestListRestBean> globalParamTestLists,
                                 final TestExecArchiveConfigBean testExecArchiveConfig) {
        // The map is stored unwrapped, so callers can still change it through getSettings.
        this.settings = settings;
        // Collections.unmodifiableList returns a view, not a copy. Later changes to the caller's
        // list still show through, while add or remove on a getter's result throws
        // UnsupportedOperationException. A null argument throws NullPointerException, so each of
        // the four lists must be non-null, even if empty.
        this.testTypes = Collections.unmodifiableList(testTypes);
        this.docGenTemplates = Collections.unmodifiableList(docGenTemplates);
        this.testStatuses = testStatuses;
        this.testStepStatuses = Collections.unmodifiableList(testStepStatuses);
        this.globalParamTestLists = Collections.unmodifiableList(globalParamTestLists);
        this.testExecArchiveConfig = testExecArchiveConfig;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public List<TestTypeCMJBean> getTestTypes() {
        return testTypes;
    }

    public List<DocGenTemplateCMJBean> getDocGenTemplates() {
        return docGenTemplates;
    }

    public TestStatusConfigCMJBean getTestStatuses() {
        return testStatuses;
    }

    public List<TestStepStatusCMJBean> getTestStepStatuses() {
        return testStepStatuses;
    }

    public List<ParamTestListRestBean> getGlobalParamTestLists() {
        return globalParamTestLists;
    }

    public TestExecArchiveConfigBean getTestExecArchiveConfig() {
        return testExecArchiveConfig;
    }
}
