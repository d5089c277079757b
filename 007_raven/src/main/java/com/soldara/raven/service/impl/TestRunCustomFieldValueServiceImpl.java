/*
 * Stores and reads a cached test status value per test issue in TestRunStatusRepository, keeping
 * only the newest value by timestamp. saveStatusValue compares timestamps: an older or equal new
 * value is rejected with an empty result, which tells the caller to calculate it again. A stored
 * value whose timestamp lies in the future is deleted so that the next save can succeed.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.exception.InvalidTestIssueException;
import com.soldara.raven.customfield.bean.TestStatusCustomFieldValue;
import com.soldara.raven.repository.TestRunStatusRepository;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunCustomFieldValueService;

import java.sql.Timestamp;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRunCustomFieldValueServiceImpl implements TestRunCustomFieldValueService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestRunCustomFieldValueServiceImpl.class);

    private final RavenIssueTypeService issueTypeService;
    private final TestRunStatusRepository statusRepository;

    public TestRunCustomFieldValueServiceImpl(final RavenIssueTypeService issueTypeService,
                                              final TestRunStatusRepository statusRepository) {
        this.issueTypeService = issueTypeService;
        this.statusRepository = statusRepository;
    }

    @Override
    public Optional<TestStatusCustomFieldValue> getStatusValue(final Issue issue) {
        // Reading requires a Test issue and throws InvalidTestIssueException naming the issue id
        // otherwise; saving and deleting make no such check.
        if (!issueTypeService.isTest(issue)) {
            String message = "An error occurred while getting the TestRunStatus value for issue with id '%s'. It is not a Test issue.";
            message = String.format(message, issue.getId());
            throw new InvalidTestIssueException(message);
        }
        return statusRepository.findByIssueId(issue.getId());
    }

    @Override
    public Optional<TestStatusCustomFieldValue> saveStatusValue(final Issue issue,
                                                                final TestStatusCustomFieldValue newValue) {
        final Optional<TestStatusCustomFieldValue> persistedValue = statusRepository.findByIssueId(issue.getId());
        // Example: with a stored timestamp of 1000, a new value at 1500 is saved, while a new
        // value at 1000 is rejected because the comparison is strictly greater.
        if (!persistedValue.isPresent() || isNewerThan(newValue, persistedValue.get())) {
            return Optional.of(statusRepository.save(issue.getId(), newValue));
        } else {
            // A future timestamp would win every later comparison and block all saves. Deleting it
            // lets the next save go through, although this call still returns empty.
            if(isTimestampInFuture(persistedValue.get())) {
                LOGGER.warn("The persisted TestRunStatus for issue '{}' has an invalid timestamp. Its value will be " +
                        "deleted and recalculated again.", issue.getId());
                statusRepository.deleteByIssueId(issue.getId());
            } else {
                LOGGER.info("Persisted TestRunStatus value is more recent than the new value. " +
                        "The new value needs to be calculated again");
            }
            return Optional.empty();
        }
    }

    private boolean isTimestampInFuture(final TestStatusCustomFieldValue persistedValue) {
        java.util.Date today = new java.util.Date();
        Timestamp now = new Timestamp(today.getTime());
        // The stored timestamp is non-null here, because isNewerThan returns true when it is null
        // and the value is then saved instead. The value is read as epoch milliseconds.
        Timestamp timestamp =  new Timestamp(persistedValue.getTimestamp().longValue());
        return timestamp.after(now);
    }

    protected boolean isNewerThan(final TestStatusCustomFieldValue newValue,
                                  final TestStatusCustomFieldValue persistedValue) {
        // A stored value without a timestamp always loses. A new value without a timestamp loses
        // against any stored timestamp.
        if(persistedValue.getTimestamp() == null) {
            return true;
        }
        return (newValue.getTimestamp() != null) &&
                newValue.getTimestamp() > persistedValue.getTimestamp();
    }

    @Override
    public void clearAllStatusValues() {
        statusRepository.deleteAll();
    }

    @Override
    public void deleteStatusValue(final Issue issue) {
        statusRepository.deleteByIssueId(issue.getId());
    }
}
