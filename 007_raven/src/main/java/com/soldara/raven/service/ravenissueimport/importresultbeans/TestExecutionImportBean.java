package com.soldara.raven.service.ravenissueimport.importresultbeans;

import com.soldara.raven.model.RavenIssueLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The tests of an execution import: those created or updated, those that failed, and the links
 * made from test plans to them.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class TestExecutionImportBean {
    /**
     * Successes and errors both come from this one list, split by isSuccessful and hasErrors.
     */
    private final List<TestImportResult> testResults = new ArrayList<>();
    private final List<RavenIssueLink> testPlanTestLinks = new ArrayList<>();

    public void addTestResult(TestImportResult result) {
        testResults.add(result);
    }

    public void addIssueLinks(List<RavenIssueLink> links) {
        testPlanTestLinks.addAll(links);
    }

    public List<TestImportResult> getTestResults() {
        return Collections.unmodifiableList(testResults);
    }

    public List<RavenIssueLink> getTestPlanTestLinks() {
        return Collections.unmodifiableList(testPlanTestLinks);
    }

    public boolean hasTests() {
        return !testResults.isEmpty();
    }

    /**
     * Computed on each call for serialization. It holds the issue result of every entry without an
     * error, in insertion order.
     */
    @XmlElement
    public List<TestIssueImportResult> getSuccess() {
        List<TestIssueImportResult> success = new ArrayList<>();
        testResults.stream().filter(TestImportResult::isSuccessful).forEach(r -> success.add(r.getTestIssueResult()));
        return success;
    }

    @XmlElement
    public List<TestImportError> getError() {
        List<TestImportError> errors = new ArrayList<>();
        // hasErrors is the negation of isSuccessful, so each result lands in exactly one of the
        // two lists.
        testResults.stream().filter(TestImportResult::hasErrors).forEach(r -> errors.add(r.getError()));
        return errors;
    }
}
