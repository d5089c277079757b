package com.soldara.raven.repository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.bean.TestStatusCustomFieldValue;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * The stored Test Run Status values of tests, one for each test issue.
 */
@RavenComponent
public interface TestRunStatusRepository {

    /**
     * The test's stored value with the lowest row ID, or empty when the test has none.
     */
    Optional<TestStatusCustomFieldValue> findByIssueId(Long issueId);

    /**
     * Stores the value as the test's only value, replacing any stored before; the value as stored.
     */
    TestStatusCustomFieldValue save(Long issueId, TestStatusCustomFieldValue value);

    /**
     * Removes every stored row of the test. A test without one is left as it is.
     */
    void deleteByIssueId(Long issueId);

    /**
     * Removes the stored values of all tests.
     */
    void deleteAll();

    /**
     * Hands each stored value of the given tests to the consumer; tests without a value are skipped.
     */
    void forEachStatusValue(List<Long> issueIds, Consumer<TestStatusCustomFieldValue> consumer);
}
