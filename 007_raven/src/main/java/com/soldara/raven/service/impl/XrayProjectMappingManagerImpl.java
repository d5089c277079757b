/*
 * Adds the plugin's six test-related issue types to a project's issue type scheme, then attaches a
 * screen scheme for each of them. The current user's permission is checked before anything is
 * changed. The project's existing type ids are kept, and any of the six types not yet present are
 * appended. The scheme is then updated with the merged list. Next, the project's issue type screen
 * scheme is fetched, or created if it does not exist. Six screen-manager calls then add a screen
 * scheme for each type.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeImpl;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.screen.RavenScreenManager;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.XrayProjectMappingManager;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class XrayProjectMappingManagerImpl implements XrayProjectMappingManager {

    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;

    private final ConstantsManager constantsManager;
    private final RavenIssueTypeService issueTypeService;
    private final IssueTypeSchemeManager issueTypeSchemeManager;
    private final RavenScreenManager ravenScreenManager;

    private final PermissionService permissionService;

    public XrayProjectMappingManagerImpl(IssueTypeScreenSchemeManager issueTypeScreenSchemeManager, IssueTypeSchemeManager issueTypeSchemeManager, RavenIssueTypeService issueTypeService, ConstantsManager constantsManager, RavenScreenManager ravenScreenManager, PermissionService permissionService) {
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.issueTypeService = issueTypeService;
        this.constantsManager = constantsManager;
        this.ravenScreenManager = ravenScreenManager;
        this.permissionService = permissionService;
    }

    @Override
    public void configureProject(Project project) throws IllegalAccessException {
        if (!permissionService.canManageXrayIssueTypes()) {
            throw new IllegalAccessException("The current user does not belong to a user group with the permission to add Xray Issue Types");
        }

        // This scheme's type list is replaced at the `update` call with the merged id list built
        // below.
        FieldConfigScheme configScheme = issueTypeSchemeManager.getConfigScheme(project);
        Collection<IssueType> allType = constantsManager.getAllIssueTypeObjects();
        List<String> issueTypeIds = project.getIssueTypes()
                                       .stream()
                                       .map(IssueConstant::getId)
                                       .collect(Collectors.toList());

        // Each known issue type is compared with each of the six plugin types through
        // `getIssueType`, so the service is queried on every iteration.
        for (IssueType it : allType) {
            if (it.equals(issueTypeService.getIssueType(RavenIssueType.PRECONDITION)) ||
                    it.equals(issueTypeService.getIssueType(RavenIssueType.TEST)) ||
                    it.equals(issueTypeService.getIssueType(RavenIssueType.TESTEXECUTION)) ||
                    it.equals(issueTypeService.getIssueType(RavenIssueType.TESTSET)) ||
                    it.equals(issueTypeService.getIssueType(RavenIssueType.TESTPLAN)) ||
                    it.equals(issueTypeService.getIssueType(RavenIssueType.SUBTASKTESTEXECUTION))) {
                // Ids already in the project are skipped, so the list holds no duplicates.
                // Existing types keep their order, and new ones are appended in the order of
                // `getAllIssueTypeObjects`.
                if (!issueTypeIds.contains(it.getId())) {
                    issueTypeIds.add(it.getId());
                }
            }

        }
        // The update only adds ids; no type the project already had is removed.
        issueTypeSchemeManager.update(configScheme, issueTypeIds);
        try {
            IssueTypeScreenScheme scheme = issueTypeScreenSchemeManager.getIssueTypeScreenScheme(project);
            // When the project has no screen scheme, a new one is created, associated with the
            // project and stored before the six calls below use it.
            if (scheme == null) {
                scheme = new IssueTypeScreenSchemeImpl(issueTypeScreenSchemeManager);
                issueTypeScreenSchemeManager.addSchemeAssociation(project, scheme);
                scheme.store();
            }

            // The six calls match, one for one, the six issue types added to the type scheme
            // above.
            this.ravenScreenManager.addPreconditionScreenScheme(project, scheme);
            this.ravenScreenManager.addTestScreenScheme(project, scheme);
            this.ravenScreenManager.addTestExecutionScreenScheme(project, scheme);
            this.ravenScreenManager.addTestSetScreenScheme(project, scheme);
            this.ravenScreenManager.addTestPlanScreenScheme(project, scheme);
            this.ravenScreenManager.addSubTestExecutionScreenScheme(project, scheme);

        } catch (CreateException e) {
            // A CreateException is rethrown unchecked so the caller sees the failure. The type
            // scheme update above has already been applied and stays in place.
            throw new IllegalStateException("Could not add the Xray screen schemes to project " + project.getKey(), e);
        }
    }
}
