package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.RavenIssueLink;
import java.util.List;

/**
 * Sorts the tests of test plans.
 */
@RavenComponent
public interface TestPlanTestsSortHelper {
    /**
     * Sorts the list in place; nothing is returned.
     */
    void sortLinks(List<RavenIssueLink> linkList, String planKey);

    <T> void sortByKey(List<T> linkList, String planKey);
}
