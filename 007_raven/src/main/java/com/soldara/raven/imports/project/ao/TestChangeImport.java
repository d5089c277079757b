/*
 * Recreates test change history rows from a backup; each row ties a change group to a test issue
 * and one of its test versions. Old ids are translated through the backup's issue keys, the
 * NEW_TEST_VERSION_KEY mapping of TestVersionImport and the project import's change group mapper,
 * so those must be in place first. Each change that is created is counted, and endTable adds the
 * count to the import results and clears it.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.TestChange;
import com.soldara.raven.repository.TestChangeRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestChange.class)
@RavenComponent
public class TestChangeImport extends AbstractAoEntityImport
{
    private static final Logger log = LoggerFactory.getLogger(TestChangeImport.class);
    private final TestChangeRepository testChangeRepository;
    private final IssueManager issueManager;
    private final I18nHelper i18nHelper;

    /**
     * Number of test changes created since the last endTable call; only a successful create
     * increments it.
     */
    private final AtomicLong changeCounter = new AtomicLong();

    public TestChangeImport(TestChangeRepository testChangeRepository,
                            IssueManager issueManager,
                            I18nHelper i18nHelper)
    {
        super(TestChange.class);
        this.testChangeRepository = testChangeRepository;
        this.issueManager = issueManager;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> entityValues) throws ParseException, AbortImportException
    {
        if (!handlesEntity(entityName)) return;

        final Long id = ClassUtil.safeCast(entityValues.get("ID"), Long.class).orElse(null);
        final Long versionId = ClassUtil.safeCast(entityValues.get("TEST_VERSION_ID"), Long.class).orElse(null);
        final Long changeId = ClassUtil.safeCast(entityValues.get("CHANGE_ID"), Long.class).orElse(null);
        final Long oldTestId = ClassUtil.safeCast(entityValues.get("ISSUE_ID"), Long.class).orElse(null);

        if (id == null || oldTestId == null || versionId == null || changeId == null)
        {
            log.error("Incorrect entry: {}, {}, {}, {}", id, oldTestId, versionId, changeId);
            return;
        }

        // Rows for issues outside the backed-up project are skipped without logging; only an issue
        // inside it that cannot be found is an error.
        if (!backupProject.containsIssue(oldTestId.toString())) return;
        final Optional<Issue> testIssue = findIssue(oldTestId);
        if (!testIssue.isPresent())
        {
            log.error("Test issue with id {} does not exist", oldTestId);
            return;
        }

        final Optional<Integer> testVersionId = findTestVersion(versionId);
        if (!testVersionId.isPresent())
        {
            log.error("Test version with id {} does not exist", versionId);
            return;
        }

        // The change group mapper returns the new id as a string; a blank result means that change
        // group was not imported.
        final String newChangeId = projectImportMapper.getChangeGroupMapper().getMappedId(changeId.toString());
        if (StringUtils.isBlank(newChangeId))
        {
            log.error("Could no find change entry, with old id {}", changeId);
            return;
        }

        // Long.parseLong throws NumberFormatException if the mapped id is not numeric, and that
        // exception is not caught here.
        final TestChange newChange = testChangeRepository.createTestChange(Long.parseLong(newChangeId), testIssue.get().getId(), testVersionId.get());

        if (newChange == null)
        {
            log.error("Error creating test change history. Old Id {}", id);
            return;
        }

        changeCounter.incrementAndGet();
    }

    @Override
    public void endTable(String tableName)
    {
        // Reports the count under the raven-import-test-change message, then resets it to zero so
        // the next count starts fresh. The tableName argument is not checked.
        projectImportResults.addResult(changeCounter.get(), i18nHelper.getText("raven-import-test-change"));
        changeCounter.set(0);
    }

    /**
     * Returns empty when the issue key taken from the backup does not resolve to an issue in Jira.
     */
    private Optional<Issue> findIssue(final long testIssueId)
    {
        final String projectTestKey = backupSystemInformation.getIssueKeyForId(String.valueOf(testIssueId));
        return Optional.ofNullable(issueManager.getIssueObject(projectTestKey));
    }

    /**
     * Narrows the mapped Long to int with intValue, so an id above Integer.MAX_VALUE wraps; for
     * example, 2147483648 becomes -2147483648.
     */
    private Optional<Integer> findTestVersion(final long testVersionId)
    {
        return findNewId(TestVersionImport.NEW_TEST_VERSION_KEY, testVersionId).map(Long::intValue);
    }
}
