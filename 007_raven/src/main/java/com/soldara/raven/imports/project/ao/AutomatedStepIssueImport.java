/*
 * Restores links between automated steps and Test or Pre-Condition issues. The row's issue ID is
 * translated through the issue mapper, and its step ID through the mapping AutomatedStepImport
 * saved; the row is dropped when either translation is missing. The target issue's type then picks
 * the path. A Test link also needs a test version, translated through TestVersionImport's key and
 * checked by TestVersionManager. A Pre-Condition link is stored without a version.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.model.AutomatedStepIssue;
import com.soldara.raven.repository.AutomatedStepLibraryRepository;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
@RavenTargetClass(AutomatedStepIssue.class)
public class AutomatedStepIssueImport extends AbstractEntityImport {
    private static final Logger logger = LoggerFactory.getLogger(AutomatedStepIssueImport.class);

    private final AutomatedStepLibraryRepository automatedStepLibraryRepository;
    private final IssueManager issueManager;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final TestVersionManager testVersionManager;
    private final RavenIssueTypeService issueTypeService;

    public AutomatedStepIssueImport(
        final AutomatedStepLibraryRepository automatedStepLibraryRepository,
        final IssueManager issueManager,
        final RavenCustomFieldValueProvider customFieldValueProvider,
        final TestVersionManager testVersionManager,
        final RavenIssueTypeService issueTypeService
    ) {
        super(AutomatedStepIssue.class);
        this.automatedStepLibraryRepository = automatedStepLibraryRepository;
        this.issueManager = issueManager;
        this.customFieldValueProvider = customFieldValueProvider;
        this.testVersionManager = testVersionManager;
        this.issueTypeService = issueTypeService;
    }

    @Override
    public void handleEntity(String tableName, Map<String, Object> row) {
        if (!handlesEntity(tableName)) {
            return;
        }

        final Optional<Long> oldIdOpt = ClassUtil.safeCast(row.get("ID"), Long.class);
        final Optional<Long> oldIssueIdOpt = ClassUtil.safeCast(row.get("ISSUE_ID"), Long.class);
        final Optional<Long> oldAutomatedStepIdOpt = ClassUtil.safeCast(row.get("AUTOMATED_STEP_ID"), Long.class);
        final Optional<Long> oldTestVersionIdOpt = ClassUtil.safeCast(row.get("TEST_VERSION_ID"), Long.class);

        // TEST_VERSION_ID is not required here because only Test links use it, so Pre-Condition
        // rows may lack it.
        if (!oldIdOpt.isPresent() || !oldIssueIdOpt.isPresent() || !oldAutomatedStepIdOpt.isPresent()) {
            logger.error("Incorrect entry: {}, {}, {}", oldIdOpt.orElse(null), oldIssueIdOpt.orElse(null), oldAutomatedStepIdOpt.orElse(null));
            return;
        }

        String mappedIssueId = projectImportMapper.getIssueMapper().getMappedId(oldIssueIdOpt.get().toString());
        Optional<Long> newAutomatedStepIdOpt = findNewId(
            AutomatedStepImport.automatedStepEventName,
            oldAutomatedStepIdOpt.get()
        );

        // Rows whose issue or step has no mapping are skipped without a log message, unlike rows
        // with missing columns above.
        if (mappedIssueId == null || !newAutomatedStepIdOpt.isPresent()) {
            return;
        }

        // Use the new ID to add the AutoStep
        Long newIssueId = Long.valueOf(mappedIssueId);
        Long newAutomatedStepId = newAutomatedStepIdOpt.get();

        // Identify if the Issue is a Test or a Pre-Condition
        MutableIssue issue = issueManager.getIssueObject(newIssueId);
        if (isTestIssue(issue)) {
            if (!oldTestVersionIdOpt.isPresent()) {
                logger.error("Cannot map version, since it does not have value");
                return;
            }
            // Version IDs come back from the mapping as longs but the repository takes an int, so
            // findTestVersion narrows them; for example, 42L becomes 42.
            Optional<Integer> testVersionIdOp = findTestVersion(oldTestVersionIdOpt.get());
            if (!testVersionIdOp.isPresent()) {
                logger.error("Cannot map version, since it was not possible to find it");
                return;
            }

            // Versions that the manager rejects are dropped without a log message.
            if (testVersionManager.isTestVersionValid(testVersionIdOp.get())) {
                automatedStepLibraryRepository.findOrCreateStepIssue(
                    newIssueId,
                    newAutomatedStepId,
                    testVersionIdOp.get()
                );
            }
        } else if (isPreConditionIssue(issue)) {
            // Pre-Condition links carry no test version, so null is passed.
            automatedStepLibraryRepository.findOrCreateStepIssue(
                newIssueId,
                newAutomatedStepId,
                null
            );
        } else {
            // Issues of any other type are logged by their target ID and not linked.
            logger.error("Issue {} in Jira-Target is not a Test or Pre-condition. Skipping Automated Step Issue association import.", mappedIssueId);
        }
    }

    private boolean isTestIssue(Issue issue) {
        return issueTypeService.isTest(issue);
    }

    /**
     * Translates a backup test version ID through TestVersionImport's mapping and narrows it to
     * int. It is empty when no mapping exists.
     */
    private Optional<Integer> findTestVersion(long oldId) {
        return findNewId(
            TestVersionImport.NEW_TEST_VERSION_KEY,
            oldId
        ).map(Long::intValue);
    }

    /**
     * An IllegalArgumentException from the type service counts as "not a Pre-Condition". The row
     * then reaches the error branch instead of the exception propagating out of handleEntity.
     */
    private boolean isPreConditionIssue(Issue issue) {
        try {
            return issueTypeService.isPreCondition(issue);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
