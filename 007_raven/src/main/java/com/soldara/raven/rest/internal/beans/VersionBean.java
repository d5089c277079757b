package com.soldara.raven.rest.internal.beans;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A version offered in the issue search filters, with the project it belongs to.
 */
@DoNotObfuscate
public class VersionBean {

    /**
     * The field names are the JSON keys. The project key and name travel with each version because
     * versions of different projects may share a name.
     */
    @JsonProperty
    private String projectName;

    @JsonProperty
    private String projectKey;

    @JsonProperty
    private String versionName;

    public VersionBean(String projectName, String projectKey, String versionName) {
        this.projectName = projectName;
        this.projectKey = projectKey;
        this.versionName = versionName;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getVersionName() {
        return versionName;
    }
}
