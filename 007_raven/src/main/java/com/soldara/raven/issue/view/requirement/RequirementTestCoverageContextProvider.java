/*
 * Builds the template context for the requirement test-coverage panel of an issue view. It starts
 * from the parent provider's map, reads the issue from the web-fragment context, and adds issue
 * and issue type identifiers, permission flags, custom field ids, the earliest unreleased version
 * and the configured link type names. A second map holds the issue's summary, description, labels,
 * fix versions, components and environment, and is serialized to JSON so the client can prefill a
 * dialog. Whether the issue already has tests is found by following inward links of the configured
 * tests link type and expanding test sets into their tests.
 */
package com.soldara.raven.issue.view.requirement;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.collect.MapBuilder;
import com.google.gson.Gson;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issue.view.AbstractRavenContextProvider;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.AnalysisGroup;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueExportManager;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementProjectMappingManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Context provider for the requirement test coverage view
 */
public class RequirementTestCoverageContextProvider extends AbstractRavenContextProvider {

    private final RavenIssueTypeService issueTypeService;
    private final RequirementProjectMappingManager requirementProjectMappingManager;
    private final IssueTypeMappingManager issueTypeMappingManager;
    private final RavenConfigurationService ravenConfigurationService;
    private final RavenIssueExportManager ravenIssueExportManager;
    /**
     * Jira's link manager finds the links pointing into the requirement, while the product's own
     * link manager expands a test set into its linked tests.
     */
    private final IssueLinkManager issueLinkManager;
    private final RavenIssueLinkManager ravenIssueLinkManager;
    private final IssueManager issueManager;

    public RequirementTestCoverageContextProvider(LicenseService licenseService,
                                                  PermissionService permissionService,
                                                  JiraAuthenticationContext jiraAuthenticationContext,
                                                  RavenIssueTypeService issueTypeService,
                                                  RequirementProjectMappingManager requirementProjectMappingManager,
                                                  IssueTypeMappingManager issueTypeMappingManager,
                                                  RavenConfigurationService ravenConfigurationService,
                                                  RavenIssueExportManager ravenIssueExportManager,
                                                  IssueLinkManager issueLinkManager,
                                                  RavenIssueLinkManager ravenIssueLinkManager,
                                                  IssueManager issueManager,
                                                  I18nHelper i18nHelper) {
        super(licenseService, permissionService, jiraAuthenticationContext, i18nHelper);
        this.issueTypeService = issueTypeService;
        this.requirementProjectMappingManager = requirementProjectMappingManager;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.ravenConfigurationService = ravenConfigurationService;
        this.ravenIssueExportManager = ravenIssueExportManager;
        this.issueLinkManager = issueLinkManager;
        this.ravenIssueLinkManager = ravenIssueLinkManager;
        this.issueManager = issueManager;
    }

    @Override
    public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
        Map<String, Object> map = super.getContextMap(user, jiraHelper);
        MapBuilder<String, Object> mapBuilder = MapBuilder.newBuilder();
        // Holds only the fields used to prefill the issue dialog; it is not returned directly but
        // turned into JSON under the issueDialogPopulateObject key.
        MapBuilder<String, Object> issueMapBuilder = MapBuilder.newBuilder();

        // The builder used for the returned map is seeded with every entry of the parent context
        // before the panel's own keys are added.
        MapBuilder<String, Object> issueDialogBuilder = mapBuilder.addAll(map);
        // The web fragment must supply an Issue under the key issue; without it the calls below
        // throw a NullPointerException.
        Issue issue = (Issue) jiraHelper.getContextParams().get("issue");
        // True only for an issue that is not itself a sub-task and whose project's issue types
        // contain the sub-task test execution type; the same flag later decides whether
        // subTaskTestExecIssueId is added.
        boolean hasSubTaskTestExecIssueType = !issue.isSubTask() && issue.getProjectObject().getIssueTypes().contains(issueTypeService.getIssueType(RavenIssueType.SUBTASKTESTEXECUTION));
        String testExecTestsCustomFieldId = CustomFieldUtil.getStoredCustomFieldId(CustomFieldKey.TESTEXEC_TESTS);

        // These defaults keep the version entries in the context as an empty name and a null id
        // when no earliest unreleased version resolves for the issue.
        String earliestUnreleasedVersionLabel = "";
        Long earliestUnreleasedVersionId = null;
        Version earliestUnreleasedVersion = AnalysisGroup.EARLIEST_UNRELEASED.resolveVersion(issue);
        if (earliestUnreleasedVersion != null) {
            earliestUnreleasedVersionId = earliestUnreleasedVersion.getId();
            earliestUnreleasedVersionLabel = earliestUnreleasedVersion.getName();
        }
        CustomField testEnvironmentsCustomField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);

        // Wiki markup is rendered only for a description that is not blank, with the word Tests
        // prepended before rendering; a null, empty or whitespace-only description gives an empty
        // string.
        String renderedTestDescription = StringUtils.isNoneBlank(issue.getDescription()) ? TextUtils.renderWikiFieldToHTML("Tests " + issue.getDescription()) : "";

        Gson gson = new Gson();

        // Fix versions and components become hand-built JSON text per item, with the name escaped
        // for JSON and the numeric id left unquoted, so a version named Beta with id 10 becomes
        // the string { "name":"Beta", "id": 10}. Gson later serializes these items as strings, so
        // the client receives JSON text nested inside the JSON array.
        issueMapBuilder
                .add("summary", issue.getSummary())
                .add("description", issue.getDescription())
                .add("labels", issue.getLabels().stream().map(Label::getLabel).collect(Collectors.toList()))
                .add("fixedVersions", issue.getFixVersions().stream().map(version -> "{ \"name\":\"" + StringEscapeUtils.escapeJson(version.getName()) + "\", \"id\": " + version.getId() + "}").collect(Collectors.toList()))
                .add("components", issue.getComponents().stream().map(component -> "{ \"name\":\"" + StringEscapeUtils.escapeJson(component.getName()) + "\", \"id\": " + component.getId() + "}").collect(Collectors.toList()))
                .add("environment", issue.getEnvironment())
                .add("descriptionRendered", renderedTestDescription);

        // Follows each inward link of the configured tests link type to its source issue, drops
        // ids that resolve to no issue, and expands the source into test issues: a test counts as
        // itself and a test set counts through its outward test-set-to-test links. The result is
        // true as soon as one non-null test is found, so a link from an empty test set or from an
        // issue of another type does not count.
        boolean hasExistingTests = issueLinkManager.getInwardLinks(issue.getId()).stream()
                .filter(this::isTestsLink)
                .map(IssueLink::getSourceId)
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .map(this::resolveTestIssues)
                .flatMap(Collection::stream)
                .anyMatch(Objects::nonNull);

        // isRequirement needs both a mapped project and an issue type listed among the requirement
        // types; the issue type ids and the two environment ids are passed to the client as given.
        issueDialogBuilder.add("issueKey", issue.getKey())
                .add("isRequirement", requirementProjectMappingManager.isMappedProject(issue.getProjectObject()) && issueTypeMappingManager.getRequirementIssueTypes().contains(issue.getIssueType()))
                .add("issueId", issue.getId())
                .add("hasTests", hasExistingTests)
                .add("testIssueId", issueTypeService.getIssueType(RavenIssueType.TEST).getId())
                .add("testSetIssueId", issueTypeService.getIssueType(RavenIssueType.TESTSET).getId())
                .add("testExecIssueId", issueTypeService.getIssueType(RavenIssueType.TESTEXECUTION).getId())
                .add("hasSubTaskTestExecutionIssueType", hasSubTaskTestExecIssueType)
                .add("testExecTestsCustomFieldId", testExecTestsCustomFieldId)
                .add("earliestversionId", earliestUnreleasedVersionId)
                .add("earliestversionName", earliestUnreleasedVersionLabel)
                .add("issueDialogPopulateObject", gson.toJson(issueMapBuilder.toMap()))
                .add("canCreateIssues", permissionService.canCreateIssues(issue))
                .add("canEdit", permissionService.canEdit(issue))
                .add("testEnvironnmentsCfId", testEnvironmentsCustomField.getIdAsLong())
                .add("allEnvironmentId", "-1")
                .add("emptyEnvironmentId", "__NULL__")
                .add("isEditable", issue.isEditable())
                .add("isExportableAsCucumber", ravenIssueExportManager.isExportableAsCucumber(issue));

        // Added only when the flag computed above is true, so the client must cope with this key
        // being absent.
        if (hasSubTaskTestExecIssueType) {
            issueDialogBuilder.add("subTaskTestExecIssueId", issueTypeService.getIssueType(RavenIssueType.SUBTASKTESTEXECUTION).getId());
        }
        // Each link type direction is added only when configured; an empty Optional leaves that
        // key out of the map.
        ravenConfigurationService.getTestsLinkTypeInward().ifPresent(issueLinkName -> issueDialogBuilder.add("testsLinkTypeInward", issueLinkName));
        ravenConfigurationService.getTestsLinkTypeOutward().ifPresent(issueLinkName -> issueDialogBuilder.add("testsLinkTypeOutward", issueLinkName));

        return issueDialogBuilder.toMap();
    }

    /**
     * With no tests link type name configured every link is rejected and hasTests ends up false;
     * otherwise the link type's name must match exactly, including case.
     */
    private boolean isTestsLink(IssueLink link) {
        return ravenConfigurationService.getTestsLinkTypeName().map(name -> name.equals(link.getIssueLinkType().getName())).orElse(false);
    }

    /**
     * Returns the issue itself for a test, its outward test-set-to-test linked issues for a test
     * set, and an empty list for any other type; the test check runs first, so an issue passing
     * both checks is treated as a test.
     */
    private List<Issue> resolveTestIssues(Issue issue) {
        if (issueTypeService.isTest(issue)) {
            return Collections.singletonList(issue);
        } else if (issueTypeService.isTestSet(issue)) {
            return ravenIssueLinkManager.getOutwardIssueLinks(issue, RavenIssueLinkType.TESTSET_TEST);
        }

        return Collections.emptyList();
    }
}
