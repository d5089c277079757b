package com.soldara.raven.service.testversion;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.testversion.BasicTestVersionBean;
import com.soldara.raven.beans.testversion.TestVersionBean;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.rest.internal.testversion.bean.CreateVersionBean;
import java.util.List;
import java.util.Optional;

/**
 * Test versions of test issues.
 */
@RavenComponent
public interface TestVersionService {
    ServiceResultBean<BasicTestVersionBean> createVersion(String issueKey, CreateVersionBean bean);

    /**
     * The argument order differs from TestVersionManager.updateTestType, which takes the issue
     * first.
     */
    ServiceResultBean<BasicTestVersionBean> updateTestType(int versionId, Long testTypeId, String issueKey);

    ServiceResultBean<TestVersionBean> renameVersion(Integer versionId, String name, String issueKey);

    ServiceResultBean<List<TestVersionBean>> getVersionsByIssueKey(String issueKey);

    Optional<TestVersionBean> findVersionById(int versionId);

    List<TestVersionBean> getVersionsForIssue(Issue issue);

    TestVersionBean toBean(TestVersion version);

    ServiceResultBean<BasicTestVersionBean> archiveVersion(Integer versionId, boolean archive);

    ServiceResultBean<BasicTestVersionBean> setDefaultVersion(Long issueId, Integer versionId);

    /**
     * Returns the version directly, not an Optional as findVersionById does.
     */
    TestVersion getVersion(long versionId);

    boolean isVersioningEnabled(Issue issue);

    boolean isVersionArchived(int versionId);

    boolean isVersionUsed(int versionId);

    ServiceResultBean<TestVersion> getVersionByName(String name, Issue issue);

    /**
     * Failure is reported through the returned ErrorCollection, not a ServiceResultBean.
     */
    ErrorCollection deleteVersion(long issueId, int versionId);

    boolean isManual(Integer versionId);

    boolean supportsSteps(Integer versionId);

    boolean supportsCucumber(Integer versionId);

    /**
     * Whether changing the test type may delete the current definition: only without versioning,
     * since a version keeps its own definition.
     */
    boolean canDeleteTestDefinition(Issue issue);
}
