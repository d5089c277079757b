/*
 * Holds the settings for archiving test runs: an enabled flag, a time value, a list of project
 * ids, a map of schedule properties and a user-valid flag. Each property is annotated for both
 * Jackson 2 (com.fasterxml) and Jackson 1 (org.codehaus). Unknown JSON properties are ignored on
 * read, so extra fields in an incoming payload do not fail deserialization.
 */
package com.soldara.raven.beans.testrunarchive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class TestExecArchiveConfigBean {

    /**
     * The field itself has no JSON annotation; its JSON name comes from the annotated isEnabled()
     * getter below.
     */
    private boolean isEnabled;

    @JsonProperty("archivingTimeValue")
    @org.codehaus.jackson.annotate.JsonProperty("archivingTimeValue")
    private int archivingTimeValue;

    @JsonProperty("projectIds")
    @org.codehaus.jackson.annotate.JsonProperty("projectIds")
    private List<Long> projectIds;

    @JsonProperty("scheduledCronProperties")
    @org.codehaus.jackson.annotate.JsonProperty("scheduledCronProperties")
    private Map<String, Object> scheduledCronProperties;

    /**
     * In the shown code this is set only through the five-argument constructor, because there is
     * no setter. It is written to JSON as "isUserValid" by the annotated getter.
     */
    private boolean isUserValid;

    public TestExecArchiveConfigBean() {
    }

    public TestExecArchiveConfigBean(final boolean isEnabled, final int archivingTimeValue, final List<Long> projectIds, final Map<String, Object> scheduledCronProperties, final boolean isUserValid) {
        this.isEnabled = isEnabled;
        this.archivingTimeValue = archivingTimeValue;
        this.projectIds = projectIds;
        this.scheduledCronProperties = scheduledCronProperties;
        this.isUserValid = isUserValid;
    }

    /**
     * The annotation makes the JSON key "isEnabled" rather than the "enabled" that bean naming
     * would derive from an is-prefixed boolean getter.
     */
    @JsonProperty("isEnabled")
    @org.codehaus.jackson.annotate.JsonProperty("isEnabled")
    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public int getArchivingTimeValue() {
        return archivingTimeValue;
    }

    public void setArchivingTimeValue(int archivingTimeValue) {
        this.archivingTimeValue = archivingTimeValue;
    }

    /**
     * The accessor pair is named for "projects", while the field's JSON name stays "projectIds".
     * The list is returned and stored as given, not copied, so changes made through either side
     * show through.
     */
    public List<Long> getProjects() {
        return projectIds;
    }

    public void setProjects(List<Long> projects) {
        this.projectIds = projects;
    }

    public Map<String, Object> getScheduledCronProperties() {
        return scheduledCronProperties;
    }

    public void setScheduledCronProperties(Map<String, Object> scheduledCronProperties) {
        this.scheduledCronProperties = scheduledCronProperties;
    }

    @JsonProperty("isUserValid")
    @org.codehaus.jackson.annotate.JsonProperty("isUserValid")
    public boolean isUserValid() {
        return isUserValid;
    }
}
