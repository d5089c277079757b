/*
 * Immutable JSON payload for one folder of a test repository. It holds the folder's own id,
 * project, test plan, parent folder and name, the test ids it contains, the ids of its subfolders
 * and a root flag. Parents and children are tied together only by matching id strings across
 * instances: parentFolderId and folders point at other folders' folderId.
 */
package com.soldara.raven.appmigration.beans.testrepository;

import com.soldara.raven.DoNotObfuscate;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestRepositoryBean {

    @JsonProperty
    private final String folderId;

    @JsonProperty
    private final String projectId;

    @JsonProperty
    private final String testPlanId;

    @JsonProperty
    private final String parentFolderId;

    @JsonProperty
    private final String name;

    @JsonProperty
    private final List<String> tests;

    @JsonProperty
    private final List<String> folders;

    @JsonProperty
    private final boolean isRoot;

    /**
     * tests and folders must be non-null and become read-only views. The id and name strings,
     * including parentFolderId, are stored unchecked, so null is allowed for them.
     */
    public MigrationTestRepositoryBean(String folderId, String projectId, String testPlanId, String parentFolderId, String name, List<String> tests, List<String> folders, boolean isRoot) {
        this.folderId = folderId;
        this.projectId = projectId;
        this.testPlanId = testPlanId;
        this.parentFolderId = parentFolderId;
        this.name = name;
        this.tests = Collections.unmodifiableList(tests);
        this.folders = Collections.unmodifiableList(folders);
        this.isRoot = isRoot;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getTestPlanId() {
        return testPlanId;
    }

    public String getParentFolderId() {
        return parentFolderId;
    }

    public String getName() {
        return name;
    }

    public List<String> getTests() {
        return tests;
    }

    public List<String> getFolders() {
        return folders;
    }

    /**
     * Jackson maps both this getter and the annotated isRoot field to the same isRoot property.
     */
    public boolean getIsRoot() {
        return isRoot;
    }

    public String getFolderId() {
        return folderId;
    }
}
