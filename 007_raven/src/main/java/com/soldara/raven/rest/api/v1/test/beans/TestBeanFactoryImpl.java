package com.soldara.raven.rest.api.v1.test.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.rest.api.deprecated.v1.teststep.beans.TestStepBeanFactory;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.service.testversion.TestVersionManager;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Every public method goes through build. Build picks one version, and the version name, steps and
 * preconditions are all read for that same version.
 */
public class TestBeanFactoryImpl implements TestBeanFactory {

    private final JiraBaseUrls jiraBaseUrls;
    private final RavenIssueLinkManager issueLinkManager;
    private final TestStepService testStepService;
    private final TestStepBeanFactory testStepBeanFactory;
    private final TestVersionManager testVersionManager;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final ArchivableEntityFilter archivableEntityFilter;

    public TestBeanFactoryImpl(JiraBaseUrls jiraBaseUrls, RavenIssueLinkManager issueLinkManager, TestStepService testStepService,
                               TestStepBeanFactory testStepBeanFactory, TestVersionManager testVersionManager,
                               RavenCustomFieldValueProvider customFieldValueProvider,
                               ArchivableEntityFilter archivableEntityFilter) {
        this.jiraBaseUrls = jiraBaseUrls;
        this.issueLinkManager = issueLinkManager;
        this.testStepService = testStepService;
        this.testStepBeanFactory = testStepBeanFactory;
        this.testVersionManager = testVersionManager;
        this.customFieldValueProvider = customFieldValueProvider;
        this.archivableEntityFilter = archivableEntityFilter;
    }

    @Override
    public TestBean createBean(Issue test) {
        return build(test, null, null, true);
    }

    @Override
    public TestBean getTestBean(Issue test) {
        return createBean(test);
    }

    @Override
    public TestBean createTestBean(Issue test, int rank, boolean testDefinition) {
        return build(test, null, rank, testDefinition);
    }

    @Override
    public TestBean createTestBean(Issue test, Integer testVersionId) {
        return build(test, testVersionId, null, false);
    }

    private TestBean build(Issue test, Integer testVersionId, Integer rank, boolean withSteps) {
        // A given version wins over the default. When neither exists, versionId stays null and is
        // passed on as null to the step and precondition lookups.
        Integer versionId = testVersionId != null ? testVersionId : testVersionManager.getDefaultVersionId(test.getId());
        // A null id, or a version the manager does not return, gives a null name rather than an
        // exception.
        String versionName = Optional.ofNullable(versionId)
                .map(id -> testVersionManager.getTestVersion(id, test))
                .map(TestVersion::getName)
                .orElse(null);
        // A test without a test kind gets a null type, which TestBean then omits.
        String type = Optional.ofNullable(customFieldValueProvider.getTestKind(test)).map(TestType::getName).orElse(null);
        // Steps are loaded only when asked for. Preconditions are always loaded. Reporter and
        // assignee may each be null.
        return new TestBean(test.getId(), test.getKey(), self(test), userName(test.getReporter()), userName(test.getAssignee()),
                type, versionName, rank, withSteps ? steps(test, versionId) : null, preconditions(test, versionId),
                archivableEntityFilter.isArchived(test));
    }

    /**
     * Steps keep the order the step service returns them in.
     */
    private List<com.soldara.raven.beans.TestStepWikiBean> steps(Issue test, Integer versionId) {
        return testStepService.getIssueTestSteps(test, versionId).stream()
                .map(testStepBeanFactory::createTestStepWikiBean)
                .collect(Collectors.toList());
    }

    private List<PreconditionBean> preconditions(Issue test, Integer versionId) {
        // Only unarchived preconditions linked outward for this version are listed. None gives an
        // empty list, not null.
        List<Issue> preconditions = issueLinkManager.getOutwardPreCondLinkedUnarchivedIssuesWithVersion(test, versionId);
        // Ranks follow list position plus one: three preconditions get ranks 1, 2 and 3.
        return IntStream.range(0, preconditions.size())
                .mapToObj(index -> toPreconditionBean(preconditions.get(index), index + 1))
                .collect(Collectors.toList());
    }

    private PreconditionBean toPreconditionBean(Issue precondition, int rank) {
        return new PreconditionBean(precondition.getId(), rank, precondition.getKey(), self(precondition),
                userName(precondition.getReporter()), userName(precondition.getAssignee()),
                Optional.ofNullable(customFieldValueProvider.getPreconditionKind(precondition)).map(TestType::getName).orElse(null),
                customFieldValueProvider.getPreconditionConditions(precondition),
                archivableEntityFilter.isArchived(precondition));
    }

    private String self(Issue issue) {
        // Adds no separator before "issue/", so the link is well formed only when the base URL
        // already ends with one. For example, id 10001 gives base + "issue/10001".
        return jiraBaseUrls.restApi2BaseUrl() + "issue/" + issue.getId();
    }

    private static String userName(ApplicationUser user) {
        // A missing user gives null instead of a NullPointerException.
        return user == null ? null : user.getName();
    }
}
