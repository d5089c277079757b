/*
 * Gathers a project's settings into one setter-less bean for transfer: a free-form map, several
 * lists of settings beans, a remote job list, two feature flags and a folder structure. The full
 * constructor wraps five of the lists in unmodifiable views. The map, the job list bean and the
 * folder list are stored as passed. After construction, only Jackson can change the state, by
 * writing the annotated fields directly.
 */
package com.soldara.raven.cmj.beans.projectsettings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.cmj.beans.TestFolderCMJBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamTestListRestBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@DoNotObfuscate
public class ProjectSettingsCMJBean {
    
    /**
     * Values are typed Object, so readers must check and cast each entry themselves.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Map<String, Object> settings;
    
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestTypeCMJBean> testTypes;
    
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<RavenCustomFieldCMJBean> testRunCustomFields;
    
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<RavenCustomFieldCMJBean> testStepCustomFields;
    
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<ParamTestListRestBean> paramTestLists;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private RemoteJobListCMJBean remoteJobListCMJBean;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<DocGenTemplateCMJBean> docGenTemplates;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private boolean requirementProjectEnabled;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private boolean documentGeneratorEnabled;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestFolderCMJBean> testRepositoryStructure;

    /**
     * Lets Jackson create an empty instance. Lists it then deserializes go straight into the
     * fields, without the unmodifiable wrapping the full constructor applies.
     */
    public ProjectSettingsCMJBean() {
        
    }

    public ProjectSettingsCMJBean(final Map<String, Object> settings, final List<TestTypeCMJBean> testTypes,
            final List<RavenCustomFieldCMJBean> testRunCustomFields, final List<RavenCustomFieldCMJBean> testStepCustomFields,
            final List<ParamTestListRestBean> paramTestLists,final RemoteJobListCMJBean remoteJobListCMJBean,
            final List<DocGenTemplateCMJBean> docGenTemplates, final boolean requirementProjectEnabled,
            final boolean documentGeneratorEnabled, final List<TestFolderCMJBean> testRepositoryStructure) {
        this.settings = settings;
        // Collections.unmodifiableList throws NullPointerException on null, so each of these five
        // list arguments must be non-null, though an empty list is accepted. The wrapper is a
        // view, not a copy. Nobody can modify the list through the getters, but later changes to
        // the caller's original list still show through.
        this.testTypes = Collections.unmodifiableList(testTypes);
        this.testRunCustomFields = Collections.unmodifiableList(testRunCustomFields);
        this.testStepCustomFields = Collections.unmodifiableList(testStepCustomFields);
        this.paramTestLists = Collections.unmodifiableList(paramTestLists);
        this.remoteJobListCMJBean = remoteJobListCMJBean;
        this.docGenTemplates = Collections.unmodifiableList(docGenTemplates);
        this.requirementProjectEnabled = requirementProjectEnabled;
        this.documentGeneratorEnabled = documentGeneratorEnabled;
        // Stored as passed, unlike the five wrapped lists above. getTestRepositoryStructure()
        // therefore returns the very list given here, and null is accepted.
        this.testRepositoryStructure = testRepositoryStructure;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    /**
     * On an instance built by the full constructor, this returns the unmodifiable view, so add or
     * remove calls on it throw UnsupportedOperationException. The same holds for the other four
     * wrapped lists.
     */
    public List<TestTypeCMJBean> getTestTypes() {
        return testTypes;
    }

    public List<RavenCustomFieldCMJBean> getTestRunCustomFields() {
        return testRunCustomFields;
    }

    public List<RavenCustomFieldCMJBean> getTestStepCustomFields() {
        return testStepCustomFields;
    }

    public List<ParamTestListRestBean> getParamTestLists() {
        return paramTestLists;
    }

    public RemoteJobListCMJBean getRemoteJobListCMJBean() {
        return remoteJobListCMJBean;
    }

    public List<DocGenTemplateCMJBean> getDocGenTemplates() {
        return docGenTemplates;
    }

    public boolean getRequirementProjectEnabled() {
        return requirementProjectEnabled;
    }

    public boolean getDocumentGeneratorEnabled() {
        return documentGeneratorEnabled;
    }

    public List<TestFolderCMJBean> getTestRepositoryStructure() {
        return testRepositoryStructure;
    }
}
