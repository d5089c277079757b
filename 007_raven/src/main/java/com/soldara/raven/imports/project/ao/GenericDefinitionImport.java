/*
 * Imports generic test definitions from a backup into the current project, one row at a time. Each
 * row is read from its columns and skipped unless its test issue is part of this import. It is
 * then linked to the target test issue and to the test version id that the test version import
 * registered earlier, so that table must already be mapped when these rows arrive. Each created
 * definition bumps a counter, which endTable adds to the import results and then resets.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.testversion.GenericDefinition;
import com.soldara.raven.repository.testdefinition.GenericDefinitionRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = GenericDefinition.class)
@RavenComponent
public class GenericDefinitionImport extends AbstractEntityImport {

  private static final Logger logger = LoggerFactory.getLogger(GenericDefinitionImport.class);

  private final GenericDefinitionRepository genericDefinitionRepository;
  private final IssueManager issueManager;
  private final I18nHelper i18nHelper;

  /**
   * Number of definitions created since the last endTable; reported and reset to zero there.
   */
  private final AtomicLong importedCount = new AtomicLong();

  public GenericDefinitionImport(final GenericDefinitionRepository genericDefinitionRepository, final IssueManager issueManager, final I18nHelper i18nHelper) {
    super(GenericDefinition.class);
    this.genericDefinitionRepository = genericDefinitionRepository;
    this.issueManager = issueManager;
    this.i18nHelper = i18nHelper;
  }

  @Override
  public void handleEntity(final String entityName, final Map<String, Object> entityValues) throws ParseException, AbortImportException {
    if (!handlesEntity(entityName)) {
      return;
    }

    // Missing or wrongly typed columns become null through safeCast. Id, entity and test version
    // are required, while value and hash may stay null and are passed on as they are.
    final Long id = ClassUtil.safeCast(entityValues.get("ID"), Long.class).orElse(null);
    final Long entityId = ClassUtil.safeCast(entityValues.get("ENTITY_ID"), Long.class).orElse(null);
    final Long testVersionId = ClassUtil.safeCast(entityValues.get("TEST_VERSION_ID"), Long.class).orElse(null);

    final String value = ClassUtil.safeCast(entityValues.get("VALUE"), String.class).orElse(null);
    final String hash = ClassUtil.safeCast(entityValues.get("HASH_VALUE"), String.class).orElse(null);

    if (id == null || entityId == null || testVersionId == null) {
      logger.error("Incorrect entry: {}, {}, {}", id, entityId, testVersionId);
      return;
    }

    // Rows whose test issue is not part of this import are dropped without any log entry.
    if (!importContext.containsIssue(entityId.toString())) {
      return;
    }

    final Optional<Issue> maybeTestIssue = findTestIssue(entityId);
    if (!maybeTestIssue.isPresent()) {
      logger.error("Test issue with id {} does not exist", entityId);
      return;
    }

    final Optional<Integer> maybeTestVersionId = findTestVersion(testVersionId);
    if (!maybeTestVersionId.isPresent()) {
      logger.error("Test version with id {} does not exist", testVersionId);
      return;
    }

    // Uses the target issue id rather than the backup entity id, together with the mapped test
    // version id narrowed to int.
    final GenericDefinition definition = genericDefinitionRepository.createGenericDefinition(maybeTestIssue.get().getId(), value, hash,
        maybeTestVersionId.get());

    if (definition == null) {
      logger.error("Error creating generic definition. Old Id {}", id);
    } else {
      importedCount.incrementAndGet();
    }
  }

  /**
   * Unlike handleEntity, this has no handlesEntity check, so the current count is added to the
   * results at the end of every table and then reset.
   */
  @Override
  public void endTable(final String entityName) {
    importResults.addResult(importedCount.get(), i18nHelper.getText("raven-import-generic-definition"));
    importedCount.set(0);
  }

  /**
   * Resolves the backup issue id to an issue key and looks that key up in the target, returning
   * empty when no issue has that key.
   */
  private Optional<Issue> findTestIssue(final long entityId) {
    final String projectKey = issueKeyResolver.getIssueKeyForId(String.valueOf(entityId));
    return Optional.ofNullable(issueManager.getIssueObject(projectKey));
  }

  /**
   * Looks up the id registered under the test version import's key for this backup test version;
   * the long is narrowed with intValue, so only values within int range keep their value.
   */
  private Optional<Integer> findTestVersion(final long testVersionId) {
    return findMappedId(TestVersionImport.NEW_TEST_VERSION_KEY, testVersionId).map(Long::intValue);
  }

}
