package com.soldara.raven.rest.api.deprecated.v1.testrepository;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.beans.testrepository.TestAssociationBean;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.util.OperationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where the tests named by a test association request (its target issue keys) are associated.
 */
public enum AssociationContext {

    /**
     * The test repository of each test's own project: a test is associated when a folder of its
     * project's repository holds it; associating brings the leaves the test left in the
     * repositories of other projects (after a move) into its project's repository, at the same
     * path.
     */
    PROJECT {
        @Override
        public Set<String> getAssociatedTests(TestRepositoryManager testRepositoryManager, TestAssociationBean bean) {
            // the keys as the request spells them, so callers can match them with its target keys
            return findTests(bean).entrySet().stream()
                    .filter(test -> testRepositoryManager.findTestLeaf(test.getValue().getId(), test.getValue().getProjectId()).isPresent())
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        @Override
        public void associate(TestRepositoryManager testRepositoryManager, TestAssociationBean bean) {
            // Keys that name no test are skipped here, not failed; validate reports them.
            findTests(bean).values().forEach(test -> {
                logger.debug("Associating test {} with the test repository of its project", test.getKey());
                testRepositoryManager.updateRepositoryForProject(test, test.getProjectObject());
            });
        }
    };

    private static final Logger logger = LoggerFactory.getLogger(AssociationContext.class);

    /**
     * The context with the name, compared without case.
     */
    public static Optional<AssociationContext> ofNameIgnoreCase(String name) {
        // The name is trimmed and null taken as empty, so a null or blank name matches no context.
        return Stream.of(values())
                .filter(context -> context.name().equalsIgnoreCase(StringUtils.trimToEmpty(name)))
                .findFirst();
    }

    /**
     * The keys of the tests the request names, when it names at least one and every key is a
     * test; otherwise a failure naming the keys that are not.
     */
    public OperationResult<Set<String>> validate(TestRepositoryManager testRepositoryManager, TestAssociationBean bean) {
        // The keys are trimmed and kept once each, so " T-1" and "T-1" count as one key.
        List<String> keys = targetKeys(bean);
        if (keys.isEmpty()) {
            return OperationResult.fail("No tests to associate");
        }
        // findTests builds its keys the same way, so its map keys match these.
        Map<String, Issue> tests = findTests(bean);
        List<String> invalidKeys = keys.stream()
                .filter(key -> !tests.containsKey(key))
                .collect(Collectors.toList());
        // Invalid keys are listed in request order.
        if (!invalidKeys.isEmpty()) {
            return OperationResult.fail("Not valid tests: " + String.join(", ", invalidKeys));
        }
        // A linked set, so the keys keep request order.
        return OperationResult.success(new LinkedHashSet<>(keys));
    }

    /**
     * The keys of the tests of the request that are associated in this context.
     */
    public abstract Set<String> getAssociatedTests(TestRepositoryManager testRepositoryManager, TestAssociationBean bean);

    /**
     * Associates the tests of the request in this context.
     */
    public abstract void associate(TestRepositoryManager testRepositoryManager, TestAssociationBean bean);

    private static List<String> targetKeys(TestAssociationBean bean) {
        if (bean == null || bean.getTargetIssueKeys() == null) {
            return Collections.emptyList();
        }
        // Blank keys are dropped, the rest trimmed, and duplicates after trimming kept once in
        // first order: [" T-1", "T-1", ""] gives [T-1].
        return new ArrayList<>(bean.getTargetIssueKeys().stream()
                .filter(StringUtils::isNotBlank)
                .map(String::trim)
                .collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    /**
     * The test issues of the request by the key as given; keys that name no test are left out.
     */
    private static Map<String, Issue> findTests(TestAssociationBean bean) {
        // The components are looked up on every call.
        IssueManager issueManager = ComponentAccessor.getIssueManager();
        RavenIssueTypeService issueTypeService = ComponentAccessor.getOSGiComponentInstanceOfType(RavenIssueTypeService.class);
        Map<String, Issue> tests = new LinkedHashMap<>();
        for (String key : targetKeys(bean)) {
            Issue issue = issueManager.getIssueObject(key);
            // Issues without a project are left out too, since association goes by the test's
            // project.
            if (issue != null && issueTypeService.isTest(issue) && Objects.nonNull(issue.getProjectObject())) {
                tests.put(key, issue);
            }
        }
        return tests;
    }
}
