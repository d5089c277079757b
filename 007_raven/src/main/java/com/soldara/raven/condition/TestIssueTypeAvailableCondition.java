/*
 * Narrows the issue type availability check to the test issue type alone, so the fragment appears
 * only in projects whose issue types include it.
 */
package com.soldara.raven.condition;

import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;

public class TestIssueTypeAvailableCondition extends IssueTypeAvailableCondition {

    public TestIssueTypeAvailableCondition(final ConditionHelperService conditionHelperService, final RavenIssueTypeService ravenIssueTypeService) {
        super(conditionHelperService, ravenIssueTypeService, RavenIssueType.TEST);
    }
}
