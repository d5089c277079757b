package com.soldara.raven.repository.customTestType;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.soldara.raven.RavenComponent;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which options of the test type and pre-condition type fields the issues of a set of projects use, to check a
 * context of those fields against the issues it covers. Test types are read from the test versions, pre-condition
 * types from the pre-condition type field of the Pre-Condition issues.
 */
@RavenComponent
public interface ContextRepository {

    /**
     * Whether a Test of the projects has a test type that is none of the given options, or no test type.
     */
    boolean hasInvalidTestTypeOptions(List<Long> projectIds, List<Long> optionIds);

    /**
     * Whether a Pre-Condition of the projects has a type that is none of the given options, or no type.
     */
    boolean hasInvalidPreconditionTypeOptions(List<Long> projectIds, Long customFieldId, List<Long> optionIds,
                                              IssueType preconditionIssueType);

    /**
     * The ids of the Tests of the projects by the test type they use, for the test types that are none of the given
     * options; Tests without a test type are under the null key.
     */
    Map<Long, Set<Long>> getTestTypeOptionMappings(List<Long> projectIds, List<Long> optionIds);

    /**
     * The ids of the Pre-Conditions of the projects by the type they use, for the types that are none of the given
     * options; Pre-Conditions without a type are under the null key.
     */
    Map<Long, Set<Long>> getPreconditionTypeOptionMappings(List<Long> projectIds, Long customFieldId,
                                                           List<Long> optionIds, IssueType preconditionIssueType);

    /**
     * The number of Tests of the projects whose test type is one of the given options.
     */
    int countTestTypeOptions(List<Long> optionIds, List<Long> projectIds);

    /**
     * The number of Pre-Conditions of the projects whose type is one of the given options; 0 without the field or
     * the issue type.
     */
    int countPreconditionTypeOptions(List<Long> optionIds, Long customFieldId, List<Long> projectIds,
                                     IssueType preconditionIssueType);
}
