/*
 * Creates Cucumber definitions for Tests that are part of the import. Each row is checked against
 * the tests cache. Its Test issue is found by turning the backup issue ID into an issue key
 * through backupSystemInformation and loading that issue. Its test version is translated through
 * TestVersionImport's mapping, and its TYPE is translated as a custom field option ID. Successful
 * creations are counted in createdCount, which endTable reports to projectImportResults and then
 * resets.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.testversion.CucumberDefinition;
import com.soldara.raven.repository.testdefinition.CucumberDefinitionRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
@RavenTargetClass(CucumberDefinition.class)
public class CucumberDefinitionImport extends AbstractEntityImport {
    private static final Logger logger = LoggerFactory.getLogger(CucumberDefinitionImport.class);
    private final CucumberDefinitionRepository cucumberDefinitionRepository;
    private final IssueManager issueManager;
    private final I18nHelper i18nHelper;
    /**
     * Number of definitions created in the current table pass. It is reset to zero in endTable.
     */
    private final AtomicLong createdCount = new AtomicLong();

    public CucumberDefinitionImport(
        final CucumberDefinitionRepository cucumberDefinitionRepository,
        final IssueManager issueManager,
        final I18nHelper i18nHelper
    ) {
        super(CucumberDefinition.class);
        this.cucumberDefinitionRepository = cucumberDefinitionRepository;
        this.issueManager = issueManager;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public void handleEntity(String tableName, Map<String, Object> row) throws ParseException, AbortImportException {
        if (!handlesEntity(tableName)) {
            return;
        }

        final Optional<Long> oldIdOpt = ClassUtil.safeCast(row.get("ID"), Long.class);
        final Optional<Long> oldEntityIdOpt = ClassUtil.safeCast(row.get("ENTITY_ID"), Long.class);
        final Optional<Long> oldTestVersionIdOpt = ClassUtil.safeCast(row.get("TEST_VERSION_ID"), Long.class);
        final Optional<String> valueOpt = ClassUtil.safeCast(row.get("VALUE"), String.class);
        final Optional<String> typeOpt = ClassUtil.safeCast(row.get("TYPE"), String.class);

        // VALUE and TYPE may be absent; they are passed to the repository as null.
        if (!oldIdOpt.isPresent() || !oldEntityIdOpt.isPresent() || !oldTestVersionIdOpt.isPresent()) {
            logger.error("Incorrect entry: {}, {}, {}", oldIdOpt.orElse(null), oldEntityIdOpt.orElse(null), oldTestVersionIdOpt.orElse(null));
            return;
        }

        // check if test is already on export file
        if (!ravenTestsPresentCache.containsIssue(oldEntityIdOpt.get().toString())) {
            // Rows for tests outside the export file are skipped without logging.
            return;
        }

        // The backup ID is resolved to an issue key, and that key loads the target issue.
        Optional<Issue> issue = findIssue(oldEntityIdOpt.get());

        if (!issue.isPresent()) {
            logger.error("Test issue with id {} does not exist", oldEntityIdOpt.get());
            return;
        }

        Optional<Integer> testVersionId = findTestVersionId(oldTestVersionIdOpt.get());

        if (!testVersionId.isPresent()) {
            logger.error("Test version with id {} does not exist", oldTestVersionIdOpt.get());
            return;
        }

        // Create the cucumber definition
        CucumberDefinition createdCucumberDefinition = cucumberDefinitionRepository.create(
            issue.get().getId(),
            mapOptionId(typeOpt.orElse(null)),
            valueOpt.orElse(null),
            testVersionId.get()
        );

        // A null result is logged and not added to createdCount.
        if (createdCucumberDefinition == null) {
            logger.error("Error creating cucumber definition. Old Id {}", oldIdOpt.orElse(null));
        } else {
            createdCount.incrementAndGet();
        }
    }

    /**
     * A null option ID stays null. Otherwise the mapper's answer is returned, and that answer may
     * itself be null when the option has no mapping.
     */
    private String mapOptionId(String optionId) {
        return Optional
            .ofNullable(optionId)
            .map(id -> projectImportMapper.getCustomFieldOptionMapper().getMappedId(id))
            .orElse(null);
    }

    @Override
    public void endTable(String tableName) {
        // Reports the count under the localized label, then resets it so a later table pass starts
        // from zero.
        projectImportResults.addResult(createdCount.get(), i18nHelper.getText("raven-import-cucumber-definition"));
        createdCount.set(0);
    }

    /**
     * Returns empty when issueManager finds no issue for the resolved key.
     */
    private Optional<Issue> findIssue(long testIssueId) {
        String mappedId = backupSystemInformation.getIssueKeyForId(
            String.valueOf(testIssueId)
        );
        return Optional.ofNullable(
            issueManager.getIssueObject(
                mappedId
            )
        );
    }

    /**
     * Translates a backup test version ID through TestVersionImport's mapping and narrows it to
     * int; for example, 7L becomes 7. It is empty when no mapping exists.
     */
    private Optional<Integer> findTestVersionId(long oldId) {
        return findNewId(
            TestVersionImport.NEW_TEST_VERSION_KEY,
            oldId
        ).map(Long::intValue);
    }
}
