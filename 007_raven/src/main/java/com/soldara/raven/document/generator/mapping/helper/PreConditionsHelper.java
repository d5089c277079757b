/*
 * Collects the preconditions attached to a test run, a test issue or an execution for a specific
 * version, as PreConditionMementoBean lists for templates. A started run reads the precondition
 * snapshots stored for that run. Every other path follows precondition issue links through the
 * link manager, loads each target issue from the issue manager and converts it with
 * MementoBeanFactory. All lookups go through the passed MappingManagerService, so the helper keeps
 * no state of its own.
 */
package com.soldara.raven.document.generator.mapping.helper;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.MementoBeanFactory;
import com.soldara.raven.beans.PreConditionMementoBean;
import com.soldara.raven.beans.user.TestRunPreConditionMementoBean;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestType;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class PreConditionsHelper {

    public static List<PreConditionMementoBean> getPreConditions(TestRun testRun, MappingManagerService mappingManagerService, Issue issue) {

        // A non-null start date marks the run as started, so the snapshots stored for that run are
        // used rather than the issue's current links.
        if (!Objects.isNull(testRun.getStartDate())) {
            List<TestRunPreConditionMementoBean> preConditions = mappingManagerService.getTestRunService().listPreConditionMementos(testRun);
            // Each snapshot keeps its raw type string and also a kind resolved from that legacy
            // name, plus the raw conditions text.
            return preConditions.stream().map(pre -> new PreConditionMementoBean(pre.getKey(), pre.getSummary(), TestType.getKindByLegacyName(pre.getType()), pre.getType(), pre.getConditions().getRaw())).collect(Collectors.toList());
        } else {
            // For a run that has not started, the outward precondition links of the given issue
            // are read with no archived-issue filter, unlike the two methods below.
            return mappingManagerService.getRavenIssueLinkManager().getOutwardPreCondLinks(issue).stream()
                    .map(RavenIssueLink::getTargetIssue)
                    .map(issueId -> mappingManagerService.getIssueManager().getIssueObject(issueId))
                    .map(MementoBeanFactory::createPreConditionMementoBean)
                    .collect(Collectors.toList());
        }
    }

    public static List<PreConditionMementoBean> getTestPreCondtions(MappingManagerService mappingManagerService, Issue testIssue) {
        return mappingManagerService.getRavenIssueLinkManager().getPreCondLinksWithOutwardUnarchivedIssues(testIssue).getLinks().stream()
                .map(RavenIssueLink::getTargetIssue)
                .map(issueId -> mappingManagerService.getIssueManager().getIssueObject(issueId))
                .map(MementoBeanFactory::createPreConditionMementoBean)
                .collect(Collectors.toList());
    }

    public static List<PreConditionMementoBean> getVersionPreConditions(
            MappingManagerService mappingManagerService, Issue execution, Integer versionID) {
        // This is the same chain as in the test-issue method, but the link query is restricted to
        // the given version id.
        return mappingManagerService.getRavenIssueLinkManager().getPreCondLinksWithOutwardUnarchivedIssues(execution, versionID).getLinks().stream()
                .map(RavenIssueLink::getTargetIssue)
                .map(issueId -> mappingManagerService.getIssueManager().getIssueObject(issueId))
                .map(MementoBeanFactory::createPreConditionMementoBean)
                .collect(Collectors.toList());

    }
}
