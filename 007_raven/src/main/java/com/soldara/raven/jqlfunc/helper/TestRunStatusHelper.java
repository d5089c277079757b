package com.soldara.raven.jqlfunc.helper;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.statuses.TestRunStatus;

import java.util.List;

/**
 * Reads test run statuses from a JQL function argument.
 */
@RavenComponent
public interface TestRunStatusHelper {

    /**
     * Parses a "|"-separated list of status names; unknown names are left out.
     */
    List<TestRunStatus> parseStatuses(String testStatuses);
}
