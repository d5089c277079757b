package com.soldara.raven.service.testversion;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.testversion.TestVersion;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Versions of test issues: the default version of each test, archiving, names and test types.
 */
@RavenComponent
public interface TestVersionManager {
    /**
     * State of a version as shown to users.
     */
    enum VersionStatus {
        /**
         * A default version reports DEFAULT even when it is also archived.
         */
        DEFAULT,
        ACTIVE,
        ARCHIVED
    }

    /**
     * Takes the test type of the issue's default version, or the issue's test type field when it
     * has no version.
     */
    Optional<TestVersion> create(Issue issue, String name, boolean isDefault);

    Optional<TestVersion> createVersion(String name, Long issueId, String testType);

    /**
     * Returns the id of the default version and creates one only when the issue has no version.
     */
    int createInitialVersion(Long issueId);

    /**
     * Empty when the source is missing, deleted or of another issue. Only its test type is carried
     * over.
     */
    Optional<TestVersion> copy(Long issueId, Integer fromVersionId, String name, boolean isDefault);

    /**
     * An existing non-deleted version of that name is returned unchanged, and testTypeId and
     * creator are then ignored.
     */
    Optional<TestVersion> findOrCreate(String name, long issueId, Long testTypeId, String creator);

    /**
     * Removes the row itself, unlike the deleted flag that every lookup filters on.
     */
    void delete(int versionId);

    boolean exists(Integer versionId);

    boolean existsByName(Long issueId, String name);

    int countVersions(long issueId);

    int countByIssueId(Long issueId);

    int countTestTypeUsage(Long testTypeId);

    Optional<TestVersion> findById(Integer versionId);

    /**
     * Ids above Integer.MAX_VALUE give empty instead of wrapping when cast.
     */
    Optional<TestVersion> findVersion(long versionId);

    Optional<TestVersion> findTestVersionById(int versionId);

    Optional<TestVersion> findTestVersion(Integer versionId);

    /**
     * The default version of the test issue.
     */
    Optional<TestVersion> findTestVersion(Long issueId);

    Optional<TestVersion> findTestVersion(Issue issue, String versionName);

    List<TestVersion> findByIssueId(Long issueId);

    Optional<TestVersion> findCurrentVersion(Long issueId);

    Optional<TestVersion> findDefaultVersion(Long issueId);

    Integer findTestVersionId(Long issueId);

    Integer findVersionId(Long issueId);

    Optional<Integer> findVersionId(Issue issue, TestType testType);

    Optional<TestVersion> getVersion(int versionId);

    /**
     * Falls back to the default version when the id is null, unknown, deleted or of another issue.
     * The result can be null.
     */
    TestVersion getVersion(Integer versionId, Long issueId);

    /**
     * The version of a test run, or the default version of the issue when the run has none.
     */
    TestVersion getTestVersion(Integer versionId, Issue issue);

    TestVersion getTestVersion(Integer versionId, Long issueId);

    Integer getTestVersion(Long issueId);

    TestVersion getTestVersionForIssue(Integer versionId, Issue issue);

    TestVersion getTestVersionForIssueId(Integer versionId, Long issueId);

    TestVersion getDefaultVersion(Long issueId);

    TestVersion getDefaultTestVersion(Long issueId);

    List<TestVersion> getTestVersions(Long issueId);

    List<TestVersion> getTestVersionsByIssueId(Long issueId);

    List<Integer> getVersionIds(long issueId);

    /**
     * The ids among the given ones that name no version.
     */
    List<Integer> getMissingVersionIds(List<Integer> versionIds);

    Integer getDefaultVersionId(Long issueId);

    /**
     * Nulls and duplicates are dropped. Only rows flagged default are returned, in no fixed
     * relation to the input order.
     */
    List<Integer> getDefaultVersionIds(Collection<Long> issueIds);

    Integer getDefaultTestVersionId(Long issueId);

    Integer getCurrentVersionId(Long issueId);

    Integer getCurrentVersion(Long issueId);

    int getCurrentTestVersion(Long issueId);

    Integer getCurrentTestVersionId(Long issueId);

    Integer getLatestVersionId(Long issueId);

    Integer getVersionId(Long issueId);

    int getTestVersionId(Long issueId);

    int resolveVersionId(Long issueId);

    int getEditableVersionId(Long issueId);

    int getNextVersionId(Long issueId);

    String getAvailableVersionName(Issue issue, String name);

    /**
     * Issue id and version id joined by a dash, e.g. issue 10200 and version 7 give "10200-7".
     */
    String getKey(TestVersion version);

    VersionStatus getStatus(TestVersion version);

    /**
     * Returns TestType.NONE when the version is missing or deleted, or its stored type is not an
     * option id.
     */
    TestType getTestType(int versionId);

    TestType getTestTypeByVersionId(int versionId);

    String getTestTypeName(int versionId);

    boolean isArchived(Integer versionId);

    boolean isVersionArchived(int versionId);

    boolean isVersionUsed(int versionId);

    boolean isVersionUndefined(TestVersion version);

    boolean isTestVersionValid(Integer versionId);

    boolean isEditable(TestVersion version);

    boolean isMigratable(TestVersion version);

    boolean isManual(Integer versionId);

    boolean isManualVersion(int versionId);

    boolean isCucumber(int versionId);

    boolean isCucumberVersion(int versionId);

    boolean isCucumberVersion(TestVersion version);

    boolean isParameterized(Integer versionId);

    boolean hasParameters(Integer versionId);

    Optional<TestVersion> setArchived(Integer versionId, boolean archived);

    Optional<TestVersion> setDefault(Long issueId, Integer versionId);

    Optional<TestVersion> updateName(Integer versionId, String name);

    /**
     * Empty when the version is of another issue. A null issue skips that check, and a null type
     * id clears the type.
     */
    Optional<TestVersion> updateTestType(Issue issue, int versionId, Long testTypeId);

    void updateTestVersion(Long issueId, Integer versionId);

    void markVersionUpdated(Long issueId, Integer versionId);

    /**
     * Every version with that type is rewritten, deleted ones included.
     */
    void replaceTestType(Long fromTestTypeId, Long toTestTypeId);

    void replaceTestTypeForIssues(Long fromTestTypeId, Long toTestTypeId, Set<Long> issueIds);
}
