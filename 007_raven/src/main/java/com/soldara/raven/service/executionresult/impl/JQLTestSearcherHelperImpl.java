/*
 * Finds the Test issue that an imported result refers to and returns it as an IssueMatch pairing
 * the issue with a test version id, which may be null. Every public lookup first checks
 * enterpriseService.isXrayEnterprise(). In enterprise mode matches come from stored test versions,
 * preferring a default, non-archived version whose issue still exists. Otherwise JQL searches on
 * the Test issue type match on summary plus test type, or on the test path field, ordered by issue
 * key ascending, and the winner is paired with its default version. Searches run as the logged-in
 * user, and a SearchException is logged and treated as no match instead of being thrown.
 */
package com.soldara.raven.service.executionresult.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.enterprise.EnterpriseService;
import com.soldara.raven.service.executionresult.JQLTestSearcherHelper;
import com.soldara.raven.service.executionresult.converter.model.IssueMatch;
import com.soldara.raven.service.testdefinition.GenericDefinitionManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JQLTestSearcherHelperImpl implements JQLTestSearcherHelper {
    private final RavenIssueTypeService issueTypeService;
    private final JqlStringSupport jqlStringSupport;
    private final IssueSearcher issueSearcher;
    private final EnterpriseService enterpriseService;
    private final GenericDefinitionManager genericDefinitionManager;
    private final ProjectManager projectManager;
    private final IssueManager issueManager;
    private final TestVersionManager testVersionManager;
    private final I18nHelper i18nHelper;
    private static final Logger logger = LoggerFactory.getLogger(JQLTestSearcherHelperImpl.class);

    public JQLTestSearcherHelperImpl(RavenIssueTypeService issueTypeService, JqlStringSupport jqlStringSupport, IssueSearcher issueSearcher,
                                     EnterpriseService enterpriseService,
                                     GenericDefinitionManager genericDefinitionManager,
                                     ProjectManager projectManager, IssueManager issueManager,
                                     TestVersionManager testVersionManager, I18nHelper i18nHelper) {
        this.issueTypeService = issueTypeService;
        this.jqlStringSupport = jqlStringSupport;
        this.issueSearcher = issueSearcher;
        this.enterpriseService = enterpriseService;
        this.genericDefinitionManager = genericDefinitionManager;
        this.projectManager = projectManager;
        this.issueManager = issueManager;
        this.testVersionManager = testVersionManager;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public Optional<IssueMatch> findTestByKey(@NotNull final String testKey) {
        // No project is given: in enterprise mode the version lookup searches all projects, and
        // otherwise the path search leaves out its project clause.
        return findTest(testKey, null);
    }

    @Override
    public OperationResult<IssueMatch> findTestForVersion(String testKey, TestType testType, String projectKey) {
        final ApplicationUser user = UserUtil.getLoggedInUser();
        // Matches issue type, summary and project; the test type condition is added only outside
        // enterprise mode.
        final Query query = buildTestQuery(testKey, projectKey, testType);
        try {
            final List<Issue> results = issueSearcher.search(query, user, PagerFilter.getUnlimitedFilter()).getResults();

            // No hits count as success with a null match, so callers can tell "not found" from a
            // failed lookup.
            if (CollectionUtils.isEmpty(results)) {
                return OperationResult.success(null);
            }

            // In enterprise mode the first hit in key order that has a version for testType wins.
            // A single hit without such a version is still returned, with a null version. Two or
            // more hits, none with a version, fail as ambiguous.
            if (enterpriseService.isXrayEnterprise()) {
                final Optional<IssueMatch> operationResult = results.stream()
                        .map(r -> findVersionForIssue(r, testType))
                        .filter(Optional::isPresent)
                        .map(Optional::get).findFirst();

                if (operationResult.isPresent()) {
                    return OperationResult.success(operationResult.get());
                }

                if (results.size() == 1) {
                    return OperationResult.success(new IssueMatch(results.get(0), null));
                }

                return OperationResult.fail(i18nHelper.getText("import-results.test-version.look-for-summary.ambiguous"));
            }

            // Outside Enterprise mode, the lowest issue key among exactly matching summaries wins,
            // paired with its default version.
            final Issue issue = results.stream()
                    .filter(r -> StringUtils.equals(r.getSummary(), testKey))
                    .findFirst().orElse(null);
            // The exact-equality filter above drops hits whose summary only partly matches
            // testKey; if none remain, the result is success with no match.
            if (issue == null) {
                return OperationResult.success(null);
            }
            final Integer versionId = testVersionManager.getDefaultVersionId(issue.getId());

            return OperationResult.success(new IssueMatch(issue, versionId));
        } catch (SearchException e) {
            logger.error("An error has occurred while searching issues.", e);
            return OperationResult.success(null);
        }
    }

    private Query buildTestQuery(String testKey, String projectKey, TestType testType) {
        // The test key is encoded before going into the summary clause so that special characters
        // in it do not break the JQL.
        String testName = jqlStringSupport.encodeValue(testKey);
        CustomField testTypeCF = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE);
        String testIssueTypeId = issueTypeService.getIssueType(RavenIssueType.TEST).getId();

        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        JqlClauseBuilder clauseBuilder = builder.where();
        clauseBuilder
                .issueType(testIssueTypeId)
                .and().summary(testName)
                .and().project(projectKey);

        // Adds a condition of the form cf[id] = value on the test type custom field, using the
        // field's numeric id.
        if(!enterpriseService.isXrayEnterprise()) {
            // Filter by test type
            clauseBuilder.and().addCondition("cf[" + testTypeCF.getIdAsLong() + "]").eq(testType.getValue());
        }

        // The ordering is set on the parent builder; clauseBuilder.buildQuery builds through that
        // same builder, so the query is sorted by issue key.
        builder.orderBy().issueKey(SortOrder.ASC);

        return clauseBuilder.buildQuery();
    }

    private Optional<IssueMatch> findVersionForIssue(Issue issue, TestType testType) {
        // Empty when the test version manager finds no version of the issue for this test type.
        return testVersionManager.findVersionId(issue, testType).map(it -> new IssueMatch(issue, it));
    }

    @Override
    public Optional<IssueMatch> findTest(@NotNull String testKey, String projectKey) {
        if (enterpriseService.isXrayEnterprise()) {
            return findTestVersion(testKey, projectKey);
        } else {
            return findFirstTestByPath(testKey, projectKey);
        }
    }

    private Optional<IssueMatch> findFirstTestByPath(String testKey, String projectKey) {
        // The issues are already in ascending key order and filtered to exact path matches, so the
        // first is the lowest-keyed exact match.
        final List<Issue> issues = searchTestsByPath(testKey, projectKey);
        if (issues.isEmpty()) {
            return Optional.empty();
        }

        final Issue it = issues.get(0);
        final Integer versionId = testVersionManager.getDefaultVersionId(it.getId());

        return Optional.of(new IssueMatch(it, versionId));
    }

    private Optional<IssueMatch> findTestVersion(final String uniqueId, final String projectKey) {
        // A null or unknown project key, or a project with no versions for this id, falls back to
        // findVersionsByValue across all projects.
        final List<TestVersion> defs = Optional.ofNullable(projectKey)
                .map(projectManager::getProjectObjByKey)
                .map(Project::getId)
                .map(id -> genericDefinitionManager.findVersions(id, uniqueId))
                .filter(CollectionUtils::isNotEmpty)
                .orElseGet(() -> genericDefinitionManager.findVersionsByValue(uniqueId));

        // Archived versions are never matched.
        final List<TestVersion> versions = defs.stream()
                .filter(it -> !it.getIsArchived())
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(versions)) {
            return Optional.empty();
        }

        //Let's try to find the default version
        return versions.stream()
                .filter(TestVersion::getIsDefault)
                .map(this::issueOptionForVersion)
                .filter(Optional::isPresent)
                .findFirst()
                .orElseGet(() -> firstVersionWithIssue(versions));
    }

    /**
     * Fallback when no default version has an existing issue: takes versions in list order and
     * returns the first whose issue exists.
     */
    private Optional<IssueMatch> firstVersionWithIssue(final List<TestVersion> definitions) {
        return definitions.stream()
                .filter(it -> issueManager.getIssueObject(it.getEntityId()) != null)
                .map(it -> new IssueMatch(issueManager.getIssueObject(it.getEntityId()),
                        it.getID()))
                .findFirst();
    }

    private Optional<IssueMatch> issueOptionForVersion(final TestVersion definition) {
        final MutableIssue issue = issueManager.getIssueObject(definition.getEntityId());

        // A version whose entity id resolves to no issue is skipped rather than matched.
        if (issue == null) {
            return Optional.empty();
        }

        return Optional.of(new IssueMatch(issue, definition.getID()));
    }

    @Override
    public Optional<IssueMatch> findTestOrDefault(@NotNull String testKey, String projectKey) {
        // First search is scoped to the project. In enterprise mode the retry in findTestByKey
        // only adds something when the project had versions but all were archived or lacked
        // issues. Outside enterprise mode the retry repeats the path search with no project
        // clause.
        final Optional<IssueMatch> searchByPath = findTest(testKey, projectKey);

        if (searchByPath.isPresent()) {
            return searchByPath;
        }

        return findTestByKey(testKey);
    }

    @Override
    public Optional<IssueMatch> findTestForIssue(@NotNull String uniqueId, Issue issue) {
        // Outside enterprise mode uniqueId is ignored and the given issue is always matched with
        // its default version.
        if (!enterpriseService.isXrayEnterprise()) {
            final Integer versionId = testVersionManager.getDefaultVersionId(issue.getId());
            return Optional.of(new IssueMatch(issue, versionId));
        }

        // Keeps only versions with this uniqueId that belong to the given issue, prefers a default
        // one, and otherwise takes the first. With none, the issue is still matched with a null
        // version, so this method always returns a present Optional.
        final List<TestVersion> defs = genericDefinitionManager.findVersionsByValue(uniqueId).stream()
                .filter(version -> issue.getId().equals(version.getEntityId())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(defs)) {
            final TestVersion definition = defs.stream()
                    .filter(TestVersion::getIsDefault)
                    .findFirst()
                    .orElseGet(() -> defs.get(0));

            return Optional.of(new IssueMatch(issue, definition.getID()));
        }

        return Optional.of(new IssueMatch(issue, null));
    }

    private List<Issue> searchTestsByPath(@NotNull String path, String projectKey) {
        final ApplicationUser user = UserUtil.getLoggedInUser();
        final String pathString = jqlStringSupport.encodeValue(path);
        // Despite its variable name, this is the test path custom field, whose value is compared
        // against path after the search.
        final CustomField testType = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PATH);
        final String typeId = issueTypeService.getIssueType(RavenIssueType.TEST).getId();

        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        final JqlClauseBuilder clauseBuilder = builder.where()
                .issueType(typeId)
                .and().addCondition("cf[" + testType.getIdAsLong() + "]")
                .like(pathString);

        // A blank project key leaves out the project clause, so the search spans all projects.
        if (StringUtils.isNotBlank(projectKey)) {
            clauseBuilder.and().project(projectKey);
        }

        builder.orderBy().issueKey(SortOrder.ASC);

        final Query query = builder.buildQuery();

        try {
            final List<Issue> results = issueSearcher.search(query, user, PagerFilter.getUnlimitedFilter()).getResults();

            return results.stream()
                    .filter(r -> StringUtils.equals(testType.getValue(r).toString(), path))
                    .collect(Collectors.toList());

        } catch (SearchException e) {
            // A failed search yields an empty list, which findFirstTestByPath turns into no match.
            logger.error("An error has occurred while searching issues.", e);
            return Collections.emptyList();
        }
    }
}
