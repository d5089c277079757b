package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.parameterizedtest.dataset.bean.Dataset;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamDefinition;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.ParameterSearchService;
import com.soldara.raven.service.testversion.TestVersionManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the parameters of the dataset used by an entity. For a test the dataset is the test's own, of the
 * given test version (of its default version when none is given); for the other entity types (a test within a
 * test plan, a test run, a called test) the sub entity id is the id of that entity (its test plan link, test run
 * or test call), and its dataset is inherited from the parent entity when it has none of its own.
 */
public class ParameterSearchServiceImpl implements ParameterSearchService {

    private static final Logger LOG = LoggerFactory.getLogger(ParameterSearchServiceImpl.class);

    private final DatasetManager datasetManager;
    private final TestVersionManager testVersionManager;

    public ParameterSearchServiceImpl(final DatasetManager datasetManager, final TestVersionManager testVersionManager) {
        this.datasetManager = datasetManager;
        this.testVersionManager = testVersionManager;
    }

    @Override
    public List<ParamDefinition> searchParameters(final Issue issue, final String entityType, final Long subEntityId,
                                                  final String searchTerm) {
        // No issue means no parameters.
        if (issue == null) {
            return Collections.emptyList();
        }
        final Optional<DatasetKey> key = buildKey(issue, entityType, subEntityId);
        if (!key.isPresent()) {
            LOG.debug("No dataset for entity type '{}' and sub entity {} of issue {}", entityType, subEntityId, issue.getKey());
            return Collections.emptyList();
        }
        // The dataset may be inherited from the parent entity, so an entity with no dataset of its
        // own can still have parameters.
        final Dataset dataset = datasetManager.getDataset(key.get());
        if (dataset == null || dataset.getContent() == null) {
            return Collections.emptyList();
        }
        // A blank term keeps every parameter; otherwise it is a case-insensitive substring of the
        // name, so "user" matches "UserName".
        final String term = StringUtils.trimToEmpty(searchTerm);
        // Ordered by rank; the stable sort keeps the dataset's order for equal ranks.
        return dataset.getContent().getParameters().stream()
                .filter(Objects::nonNull)
                .filter(param -> term.isEmpty() || StringUtils.containsIgnoreCase(param.getName(), term))
                .sorted(Comparator.comparingInt(ParamDefinition::getRank))
                .collect(Collectors.toList());
    }

    @Override
    public List<ParamDefinition> findParams(final Issue issue, final String entityType, final Long subEntityId,
                                            final String searchTerm) {
        return searchParameters(issue, entityType, subEntityId, searchTerm);
    }

    /**
     * The key of the entity's dataset; empty for an unknown entity type, or for a sub entity without id. A blank
     * entity type stands for the test.
     */
    private Optional<DatasetKey> buildKey(final Issue issue, final String entityType, final Long subEntityId) {
        // Entity types are matched after trimming; an unknown one gives no key.
        final Optional<DatasetEntityType> type = StringUtils.isBlank(entityType)
                ? Optional.of(DatasetEntityType.TEST)
                : DatasetEntityType.forValue(entityType.trim());
        if (!type.isPresent()) {
            return Optional.empty();
        }
        if (type.get() == DatasetEntityType.TEST) {
            // For a test the sub entity id is the test version id. Without one the default version
            // is used; the key's version is null when the test has no default version either.
            final Long versionId = subEntityId != null ? subEntityId
                    : Optional.ofNullable(testVersionManager.getDefaultVersionId(issue.getId())).map(Integer::longValue).orElse(null);
            return Optional.of(DatasetKey.of(issue.getId(), DatasetEntityType.TEST, versionId));
        }
        // Other entity types are keyed by their sub entity id alone; the issue plays no part.
        return Optional.ofNullable(subEntityId).map(id -> DatasetKey.of(id, type.get()));
    }
}
