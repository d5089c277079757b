package com.soldara.raven.repository.customTestType;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.google.common.collect.Iterables;
import com.soldara.raven.model.testversion.TestVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.ofbiz.core.entity.GenericEntityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextRepositoryImpl implements ContextRepository {

    private static final Logger logger = LoggerFactory.getLogger(ContextRepositoryImpl.class);

    /**
     * Issue ids are read and bound in chunks of this size, which keeps each IN list within the
     * 1,000 entries some databases allow. For example, 2,500 ids give batches of 1,000, 1,000 and
     * 500.
     */
    private static final int IN_BATCH_SIZE = 1_000;

    private final ActiveObjects activeObjects;
    private final IssueManager issueManager;
    private final CustomFieldManager customFieldManager;

    public ContextRepositoryImpl(ActiveObjects activeObjects, IssueManager issueManager,
            CustomFieldManager customFieldManager) {
        this.activeObjects = activeObjects;
        this.issueManager = issueManager;
        this.customFieldManager = customFieldManager;
    }

    @Override
    public boolean hasInvalidTestTypeOptions(List<Long> projectIds, List<Long> optionIds) {
        return !getTestTypeOptionMappings(projectIds, optionIds).isEmpty();
    }

    @Override
    public boolean hasInvalidPreconditionTypeOptions(List<Long> projectIds, Long customFieldId, List<Long> optionIds,
            IssueType preconditionIssueType) {
        return !getPreconditionTypeOptionMappings(projectIds, customFieldId, optionIds, preconditionIssueType)
                .isEmpty();
    }

    @Override
    public Map<Long, Set<Long>> getTestTypeOptionMappings(List<Long> projectIds, List<Long> optionIds) {
        return outside(findTestIssuesByOption(projectIds), optionIds);
    }

    @Override
    public Map<Long, Set<Long>> getPreconditionTypeOptionMappings(List<Long> projectIds, Long customFieldId,
            List<Long> optionIds, IssueType preconditionIssueType) {
        return outside(findPreconditionIssuesByOption(projectIds, customFieldId, preconditionIssueType), optionIds);
    }

    @Override
    public int countTestTypeOptions(List<Long> optionIds, List<Long> projectIds) {
        return countWithin(findTestIssuesByOption(projectIds), optionIds);
    }

    @Override
    public int countPreconditionTypeOptions(List<Long> optionIds, Long customFieldId, List<Long> projectIds,
            IssueType preconditionIssueType) {
        return countWithin(findPreconditionIssuesByOption(projectIds, customFieldId, preconditionIssueType),
                optionIds);
    }

    /**
     * The entries whose option is none of the given ones; the null key (no option) is always outside.
     */
    private Map<Long, Set<Long>> outside(Map<Long, Set<Long>> issuesByOption, List<Long> optionIds) {
        // A null option list allows nothing, so every entry is returned as outside.
        Set<Long> allowed = optionIds == null ? Collections.emptySet() : new HashSet<>(optionIds);
        Map<Long, Set<Long>> result = new HashMap<>();
        issuesByOption.forEach((optionId, issueIds) -> {
            // The null key holds issues with no type. It is reported even when the list of allowed
            // options is empty.
            if (optionId == null || !allowed.contains(optionId)) {
                result.put(optionId, issueIds);
            }
        });
        return result;
    }

    /**
     * The number of distinct issues that use one of the given options.
     */
    private int countWithin(Map<Long, Set<Long>> issuesByOption, List<Long> optionIds) {
        // With no options the count is 0, whatever the issues use.
        if (CollectionUtils.isEmpty(optionIds)) {
            return 0;
        }
        // An issue under two of the options counts once. For example, option A with {1, 2} and
        // option B with {2, 3} gives 3.
        return (int) optionIds.stream()
                .filter(Objects::nonNull)
                .distinct()
                .map(issuesByOption::get)
                .filter(Objects::nonNull)
                .flatMap(Set::stream)
                .distinct()
                .count();
    }

    /**
     * The Tests of the projects by the option ids of the test types held by their test versions; deleted versions
     * are left out. A Test whose versions hold several test types is under each of them.
     */
    private Map<Long, Set<Long>> findTestIssuesByOption(List<Long> projectIds) {
        Map<Long, Set<Long>> issuesByOption = new HashMap<>();
        for (List<Long> batch : Iterables.partition(findIssueIds(projectIds), IN_BATCH_SIZE)) {
            // Each id gets its own placeholder, so the ids are bound as parameters and never
            // joined into the SQL text.
            String in = batch.stream().map(id -> "?").collect(Collectors.joining(", "));
            TestVersion[] versions = activeObjects.find(TestVersion.class,
                    Query.select().where("ENTITY_ID IN (" + in + ")", batch.toArray()));
            for (TestVersion version : versions) {
                // A Test whose versions are all deleted appears under no key at all.
                if (!version.getIsDeleted()) {
                    issuesByOption.computeIfAbsent(toOptionId(version.getTestType(), version.getEntityId()),
                            key -> new HashSet<>()).add(version.getEntityId());
                }
            }
        }
        return issuesByOption;
    }

    /**
     * The Pre-Conditions of the projects by the option id of their pre-condition type field; no option gives the
     * null key. Without the field or the issue type the result is empty.
     */
    private Map<Long, Set<Long>> findPreconditionIssuesByOption(List<Long> projectIds, Long customFieldId,
            IssueType preconditionIssueType) {
        // Returning empty here makes hasInvalidPreconditionTypeOptions false and the count 0.
        if (customFieldId == null || preconditionIssueType == null) {
            logger.error("Pre-Condition type field or issue type not found, no Pre-Condition types can be read");
            return Collections.emptyMap();
        }

        CustomField customField = customFieldManager.getCustomFieldObject(customFieldId);
        if (customField == null) {
            logger.error("Custom field with id {} not found", customFieldId);
            return Collections.emptyMap();
        }

        Map<Long, Set<Long>> issuesByOption = new HashMap<>();
        for (List<Long> batch : Iterables.partition(findIssueIds(projectIds), IN_BATCH_SIZE)) {
            List<Issue> issues = issueManager.getIssueObjects(batch);
            for (Issue issue : issues) {
                // Only issues of the Pre-Condition issue type, compared by id, are kept. Null
                // entries in the result are skipped.
                if (issue != null && StringUtils.equals(preconditionIssueType.getId(), issue.getIssueTypeId())) {
                    issuesByOption.computeIfAbsent(toOptionId(issue.getCustomFieldValue(customField)),
                            key -> new HashSet<>()).add(issue.getId());
                }
            }
        }
        return issuesByOption;
    }

    private List<Long> findIssueIds(List<Long> projectIds) {
        if (CollectionUtils.isEmpty(projectIds)) {
            return Collections.emptyList();
        }
        List<Long> issueIds = new ArrayList<>();
        // The set drops duplicate project ids, so no project's issues are read twice.
        for (Long projectId : new HashSet<>(projectIds)) {
            if (projectId == null) {
                continue;
            }
            try {
                Collection<Long> ids = issueManager.getIssueIdsForProject(projectId);
                if (ids != null) {
                    issueIds.addAll(ids);
                }
            } catch (GenericEntityException e) {
                logger.error("Could not read the issues of project {}", projectId, e);
            }
        }
        return issueIds;
    }

    /**
     * Test versions hold the option id as a string; a blank one means no test type.
     */
    private Long toOptionId(String testType, Long issueId) {
        if (StringUtils.isBlank(testType)) {
            return null;
        }
        try {
            return Long.valueOf(testType.trim());
        } catch (NumberFormatException e) {
            logger.warn("Test {} has a test type that is no option id: {}", issueId, testType);
            return null;
        }
    }

    private Long toOptionId(Object value) {
        // A null or non-Option value has no option, which gives the null key.
        return value instanceof Option ? ((Option) value).getOptionId() : null;
    }
}
