/*
 * Turns a pipe-separated string of test run status names into the status objects the status
 * manager knows about.
 */
package com.soldara.raven.jqlfunc.helper;

import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public class TestRunStatusHelperImpl implements TestRunStatusHelper {

    private final TestStatusManager statusManager;

    public TestRunStatusHelperImpl(TestStatusManager statusManager) {
        this.statusManager = statusManager;
    }

    @Override
    public List<TestRunStatus> parseStatuses(String testStatuses) {
        try {
            // Each segment is trimmed and blank segments are skipped, so " PASS | |FAIL" leads to
            // two lookups. Names the manager resolves to null are dropped instead of raising an
            // error.
            return Stream.of(testStatuses.split("\\|"))
                    .map(StringUtils::trim)
                    .filter(StringUtils::isNotBlank)
                    .map(statusManager::findTestRunStatus)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Any failure, including a null input string breaking on split, is rethrown as
            // IllegalArgumentException wrapping the cause.
            throw new IllegalArgumentException("Invalid Test run status", e);
        }
    }
}
