/*
 * Shows a web fragment only when the project resolved from the render context has at least one of
 * a fixed set of plugin issue types. shouldDisplay gets the project from the helper service and
 * then checks each configured type in turn. A type counts only if the issue type service resolves
 * it to a Jira issue type and that instance is among the project's issue types. No project, no
 * configured types or no match all give false.
 */
package com.soldara.raven.condition;

import com.atlassian.jira.project.Project;
import com.atlassian.plugin.web.Condition;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;

@RavenComponent
public class IssueTypeAvailableCondition implements Condition {

    private final ConditionHelperService conditionHelperService;

    private final RavenIssueTypeService ravenIssueTypeService;

    /**
     * Fixed at construction: every RavenIssueType for the two-argument constructor, or only the
     * varargs given, as the single-type subclasses pass.
     */
    private final RavenIssueType[] issueTypes;

    public IssueTypeAvailableCondition(final ConditionHelperService conditionHelperService, final RavenIssueTypeService ravenIssueTypeService) {
        this.conditionHelperService = conditionHelperService;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.issueTypes = RavenIssueType.values();
    }

    public IssueTypeAvailableCondition(final ConditionHelperService conditionHelperService,
                                       final RavenIssueTypeService ravenIssueTypeService,
                                       RavenIssueType... issueTypes) {
        this.conditionHelperService = conditionHelperService;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.issueTypes = issueTypes;
    }

    @Override
    public void init(final Map<String, String> map) {
        // do nothing
    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> context) {
        return conditionHelperService.resolveProject(context)
                .map(this::hasIssueTypes)
                .orElse(Boolean.FALSE);
    }

    private boolean hasIssueTypes(final Project project) {
        // isNotEmpty also treats a null array as empty, so the varargs constructor called with no
        // types hides the fragment for every project.
        if (ArrayUtils.isNotEmpty(issueTypes)) {
            return Stream.of(issueTypes).anyMatch(issueType -> hasIssueType(project, issueType));
        }

        return false;
    }

    private boolean hasIssueType(final Project project, final RavenIssueType issueType) {
        return ravenIssueTypeService.safeGetIssueType(issueType)
                .map(issueTypeInstance -> project.getIssueTypes().contains(issueTypeInstance))
                .orElse(Boolean.FALSE);
    }
}
