/*
 * Stores generic test definitions per test version in a repository and records each change in the
 * change history under the test path field. A save updates the version's row if one exists, or
 * creates one, then logs the old and new values. A find falls back to an empty-valued bean when
 * nothing is stored, which lets a copy read from a version that has no definition. The remaining
 * methods look up versions by path or by value.
 */
package com.soldara.raven.service.testdefinition.impl;

import com.atlassian.jira.issue.Issue;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.testdefinition.GenericDefinitionBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.history.RavenChangeHistoryManager;
import com.soldara.raven.history.ChangeItemBeanBuilder;
import com.soldara.raven.model.testversion.GenericDefinition;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.repository.testdefinition.GenericDefinitionRepository;
import com.soldara.raven.service.testdefinition.GenericDefinitionManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.java.ao.Entity;

public class GenericDefinitionManagerImpl implements GenericDefinitionManager {

    private final GenericDefinitionRepository definitionRepository;
    private final TestVersionManager testVersionManager;
    private final RavenChangeHistoryManager changeHistoryManager;

    public GenericDefinitionManagerImpl(final GenericDefinitionRepository definitionRepository,
                                        final RavenChangeHistoryManager changeHistoryManager,
                                        final TestVersionManager testVersionManager) {
        this.definitionRepository = definitionRepository;
        this.changeHistoryManager = changeHistoryManager;
        this.testVersionManager = testVersionManager;
    }

    /**
     * The row is found by version id alone; the issue supplies only the entity id of a new row and
     * the history entry. History is written even when update or create yields nothing, so an empty
     * result can come with a recorded change.
     */
    @Override
    public Optional<GenericDefinitionBean> saveDefinition(Issue issue, final String value, final Integer versionId) {
        Optional<GenericDefinition> existingDefinition = definitionRepository.findByVersionId(versionId);
        Optional<GenericDefinitionBean> result;
        if (existingDefinition.isPresent()) {
            String previousValue = existingDefinition.get().getValue();
            result = definitionRepository.update(existingDefinition.get(), value)
                    .flatMap(this::toBean);
            recordHistory(issue, versionId, previousValue, value);
        } else {
            result = Optional.ofNullable(definitionRepository
                            .create(issue.getId(), value, versionId))
                    .flatMap(this::toBean);
            // A null old value makes recordHistory omit the old value, so the entry reads as a
            // creation.
            recordHistory(issue, versionId, null, value);
        }
        return result;
    }

    /**
     * Never empty: a missing row gives a bean with the issue id, an empty value and the requested
     * version id. toBean always returns a present Optional, so map yields a nested Optional that
     * orElse unwraps.
     */
    @Override
    public Optional<GenericDefinitionBean> findDefinition(Issue issue, final Integer versionId) {
        return definitionRepository.findByVersionId(versionId)
                .map(this::toBean)
                .orElse(Optional.of(new GenericDefinitionBean(issue.getId(), "", versionId)));
    }

    /**
     * Copies within one issue by saving the source value under the target version, which also
     * records history for the target. It fails only if saveDefinition returns empty. For example,
     * a source without a definition saves an empty string to the target.
     */
    @Override
    public OperationResult<String> copyDefinition(Issue fromIssue, int fromVersion, int toVersion) {
        return findDefinition(fromIssue, fromVersion)
                .flatMap(field -> saveDefinition(fromIssue, field.getValue(), toVersion))
                .map(__ -> OperationResult.success(""))
                .orElse(OperationResult.fail("Failed to copy generic definition of version " + fromVersion));
    }

    /**
     * One change item is built for the test path field, with the old value added only when it is
     * non-null. Without a logged-in user, the history gets a null user.
     */
    private void recordHistory(Issue issue, Integer versionId, String oldValue, String newValue) {
        final ChangeItemBeanBuilder changeItemBeanBuilder = new ChangeItemBeanBuilder()
                .withField(CustomFieldKey.TEST_PATH.getFieldName())
                .withNewValue(newValue, null);
        if(oldValue != null) {
           changeItemBeanBuilder.withOldValue(oldValue, null);
        }
        changeHistoryManager.addChangeItems(
                UserUtil.getLoggedInUserOpt().orElse(null),
                issue,
                versionId,
                Lists.newArrayList(changeItemBeanBuilder.build()));
    }

    private Optional<GenericDefinitionBean> toBean(GenericDefinition definition) {
        // A definition with no linked test version gives a bean whose version id is null.
        Integer versionId = Optional.ofNullable(definition.getTestVersion()).map(Entity::getID).orElse(null);
        return Optional.of(new GenericDefinitionBean(definition.getEntityId(),
                definition.getValue(),
                versionId));
    }

    /**
     * Returns the repository's versions for the path directly, whereas findTestVersions resolves
     * ids through the version manager.
     */
    @Override
    public List<TestVersion> findVersions(long projectId, String path) {
        return definitionRepository.findVersionsByPath(projectId, path);
    }


    @Override
    public List<TestVersion> findTestVersions(final long projectId, final String path) {
        // Ids that no longer resolve to a version are dropped, so the result can be shorter than
        // the id list.
        return definitionRepository.findVersionIdsByPath(projectId, path)
                .stream()
                .map(testVersionManager::findVersion)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Unlike the two lookups above, this takes no project id.
     */
    @Override
    public List<TestVersion> findVersionsByValue(String path) {
        return definitionRepository.findVersionsByValue(path);
    }
}
