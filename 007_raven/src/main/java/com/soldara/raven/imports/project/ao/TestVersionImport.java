/*
 * Imports test versions from a backup and maps each old version id to a version in the target Jira
 * instance under NEW_TEST_VERSION_KEY, which TestStepImport reads. Each row's backup issue id is
 * resolved to a current Jira issue. Rows for issues in the imported project create a new version
 * with a mapped creator and test type. Rows for outside issues reuse an existing version of the
 * same name, but only when that issue id is referenced by test runs, test calls or issue links.
 * endTable reports how many versions were created and resets the count.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.ImportEntityTypes.EntityType;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.repository.TestVersionRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestVersion.class)
@RavenComponent
public class TestVersionImport extends AbstractEntityImport {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestVersionImport.class);

    private final TestVersionRepository testVersionRepository;
    private final IssueManager issueManager;
    private final I18nHelper i18nHelper;
    /**
     * Versions created since the last endTable; reused versions are not counted.
     */
    private final AtomicLong importedCount = new AtomicLong();

    /**
     * Old version id to new or reused version id. TestStepImport drops step rows whose version is
     * missing here, so this table must be processed first.
     */
    static final String NEW_TEST_VERSION_KEY = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(TestVersion.class) + "-new-test-version";

    public TestVersionImport(TestVersionRepository testVersionRepository,
                             IssueManager issueManager,
                             I18nHelper i18nHelper){
        super(TestVersion.class);
        this.testVersionRepository = testVersionRepository;
        this.issueManager = issueManager;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public void handleEntity(final String entityName, final Map<String, Object> attributeValues) throws ParseException, AbortImportException {

        if (!handlesEntity(entityName)) {
            return;
        }

        final Long id = ClassUtil.safeCast(attributeValues.get("ID"), Long.class ).orElse(null );
        final String name = ClassUtil.safeCast(attributeValues.get("NAME"), String.class ).orElse(null );
        final Long issueId = ClassUtil.safeCast(attributeValues.get("ENTITY_ID"), Long.class ).orElse(null );
        final Long rank = ClassUtil.safeCast(attributeValues.get("RANK"), Long.class ).orElse(null );
        // Dates are cast directly, so an absent value gives null and a value of another type
        // throws ClassCastException.
        final Date created_date = (Date) attributeValues.get("CREATED_DATE");
        final Date updated_date = (Date) attributeValues.get("UPDATED_DATE");
        final String creator = ClassUtil.safeCast(attributeValues.get("CREATOR"), String.class ).orElse(null );
        final String test_type = ClassUtil.safeCast(attributeValues.get("TEST_TYPE"), String.class ).orElse(null );
        // Flags default to false when safeCast returns empty.
        final Boolean is_default = ClassUtil.safeCast(attributeValues.get("IS_DEFAULT"), Boolean.class ).orElse(false );
        final Boolean is_archived = ClassUtil.safeCast(attributeValues.get("IS_ARCHIVED"), Boolean.class ).orElse(false );
        final Boolean is_deleted = ClassUtil.safeCast(attributeValues.get("IS_DELETED"), Boolean.class ).orElse(false );

        // The name must contain non-whitespace text; dates, creator and test type may be absent.
        if (id == null ||
            StringUtils.isBlank(name) ||
            issueId == null ||
            rank == null) {

            LOGGER.error("Incorrect entry: {}, {}, {}, {}", id, issueId, name, rank);
            return;
        }

        // Rows whose backup issue does not resolve to a current Jira issue are skipped without
        // logging.
        Optional<Issue> issue = findIssue(issueId);

        if (!issue.isPresent()) {
            return;
        }

        if (!backupProject.containsIssue(issueId.toString())) {

            // Outside issues never get a new version. When the name has no match on the issue, the
            // old id stays unmapped.
            if (isReferencedByTestData(issueId)) {
                testVersionRepository.findByName(issue.get().getId(), name)
                                     .ifPresent(testVersion -> putMapping(NEW_TEST_VERSION_KEY, id, testVersion.getID()));
            }
        } else {

            // Creator and test type are translated through the project import mappers; a null in
            // either stays null.
            TestVersion newTestVersion = testVersionRepository.createTestVersion(name,
                                                                 issue.get().getId(),
                                                                 rank.intValue(),
                                                                 mapUserKey(creator),
                                                                 mapCustomFieldOptionId(test_type),
                                                                 created_date,
                                                                 updated_date,
                                                                 is_default,
                                                                 is_archived,
                                                                 is_deleted);

            // A null from the repository leaves the old id unmapped, so steps of this version are
            // skipped later.
            if (newTestVersion == null) {
                LOGGER.error("Error creating Test Version. Old Id {}", id);
                return;
            }
            importedCount.incrementAndGet();
            putMapping(NEW_TEST_VERSION_KEY, id, newTestVersion.getID());
        }
    }

    private boolean isReferencedByTestData(final Long oldTestVersionId) {
        return isReferencedBy(EntityType.TEST_RUN, oldTestVersionId)         ||
               isReferencedBy(EntityType.TEST_CALL, oldTestVersionId)        ||
               isReferencedBy(EntityType.RAVEN_ISSUE_LINK, oldTestVersionId);
    }

    private String mapUserKey(final String userKey) {
        return Optional.ofNullable(userKey)
                       .map(oldValue -> projectImportMapper.getUserMapper().getMappedUserKey(oldValue))
                       .orElse(null);
    }

    private String mapCustomFieldOptionId(final String customFieldId) {
        return Optional.ofNullable(customFieldId)
                       .map(oldValue -> projectImportMapper.getCustomFieldOptionMapper().getMappedId(oldValue))
                       .orElse(null);
    }

    @Override
    public void endTable(final String entityName) {
        // Runs for any entity name and reports only created versions.
        importResults.addResult(importedCount.get(), i18nHelper.getText("raven-import-test-version"));
        importedCount.set(0L);
    }

    /**
     * Translates the backup issue id to a key through the backup information, then loads the
     * current issue by that key. An issue that cannot be found gives an empty Optional.
     */
    private Optional<Issue> findIssue(final long oldIssueId){
        final String jiraIssueKey = backupSystemInformation.getIssueKeyForId(String.valueOf(oldIssueId));
        return Optional.ofNullable(issueManager.getIssueObject(jiraIssueKey));
    }
}
