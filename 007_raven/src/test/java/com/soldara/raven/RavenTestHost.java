package com.soldara.raven;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.startup.InMemoryPermissionManager;
import com.atlassian.jira.startup.InMemoryProjectManager;
import com.atlassian.jira.startup.InMemoryUserManager;
import com.atlassian.jira.startup.Launcher;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Starts the plug-in on the stand-in host for the job tests, with a project and a user with its project permissions. */
final class RavenTestHost {

    private static final String FILLER_TYPE = "Task";

    final Launcher launcher;
    final ApplicationUser tester;
    final Project project;

    private RavenTestHost(Launcher launcher, Project project, String userName, String displayName, String email,
            ProjectPermissionKey... permissions) {
        this.launcher = launcher;
        this.project = project;
        this.tester = createUser(userName, displayName, email, permissions);
    }

    /**
     * Starts the launcher and creates the project, led by the user, and the user with the permissions in it; issue
     * ids the database still holds are skipped.
     */
    static RavenTestHost start(String projectKey, String projectName, String userName, String displayName, String email,
            ProjectPermissionKey... permissions) throws Exception {
        Launcher launcher = new Launcher();
        try {
            launcher.start();
            Project project = ((InMemoryProjectManager) ComponentAccessor.getComponent(ProjectManager.class))
                    .createProject(projectKey, projectName, userName);
            RavenTestHost host = new RavenTestHost(launcher, project, userName, displayName, email, permissions);
            host.skipIssueIdsTheDatabaseHolds();
            return host;
        } catch (Throwable failed) {
            launcher.stop();
            throw failed;
        }
    }

    void stop() {
        launcher.stop();
    }

    /** Creates a user of the host with the permissions in the project. */
    ApplicationUser createUser(String userName, String displayName, String email, ProjectPermissionKey... permissions) {
        ApplicationUser user = ((InMemoryUserManager) ComponentAccessor.getComponent(UserManager.class))
                .createUser(userName, displayName, email);
        InMemoryPermissionManager granted = (InMemoryPermissionManager) ComponentAccessor.getComponent(PermissionManager.class);
        for (ProjectPermissionKey permission : permissions) {
            granted.grant(permission, project, user);
        }
        return user;
    }

    void logIn(ApplicationUser user) {
        ComponentAccessor.getComponent(JiraAuthenticationContext.class).setLoggedInUser(user);
    }

    <T> T bean(Class<T> type) {
        return launcher.getContext().getBean(type);
    }

    /**
     * Creates the JQL function of the descriptor with the components of the launcher's context and hands it the
     * host's texts as its module descriptor does.
     */
    <T extends JqlFunction> T jqlFunction(Class<T> type) {
        T function = type.cast(launcher.getContext().getAutowireCapableBeanFactory()
                .createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
        function.init(() -> ComponentAccessor.getComponent(JiraAuthenticationContext.class).getI18nHelper());
        return function;
    }

    /** The host issue type of the name, made if missing, set as the plug-in's only requirement issue type. */
    IssueType requirementType(String name) {
        IssueTypeManager issueTypes = ComponentAccessor.getComponent(IssueTypeManager.class);
        IssueType type = issueTypes.getIssueTypes().stream().filter(t -> name.equals(t.getName())).findFirst()
                .orElseGet(() -> issueTypes.createIssueType(name, "A requirement", null));
        bean(RavenConfiguration.class).setRequirementIssueTypes("[\"" + type.getId() + "\"]");
        return type;
    }

    /** The host link type the plug-in links tests to the requirements they test with. */
    IssueLinkType testsLinkType() {
        String name = bean(RavenConfigurationService.class).getTestsLinkTypeName().orElseThrow(AssertionError::new);
        return ComponentAccessor.getComponent(IssueLinkTypeManager.class).getIssueLinkTypesByName(name).iterator().next();
    }

    /** Creates an issue of the plug-in's type in the project through the host's issue service, as the tester. */
    Issue createIssue(RavenIssueType type, String summary) {
        return createIssue(type, summary, input -> { });
    }

    Issue createIssue(RavenIssueType type, String summary, Consumer<IssueInputParameters> extra) {
        return createIssue(bean(RavenIssueTypeService.class).findIssueType(type).getId(), summary, extra);
    }

    /** Creates an issue of the host issue type in the project through the host's issue service, as the tester. */
    Issue createIssue(String issueTypeId, String summary) {
        return createIssue(issueTypeId, summary, input -> { });
    }

    Issue createIssue(String issueTypeId, String summary, Consumer<IssueInputParameters> extra) {
        IssueService issueService = ComponentAccessor.getComponent(IssueService.class);
        IssueInputParameters input = issueService.newIssueInputParameters();
        input.setProjectId(project.getId());
        input.setIssueTypeId(issueTypeId);
        input.setSummary(summary);
        extra.accept(input);
        IssueService.CreateValidationResult validation = issueService.validateCreate(tester, input);
        assertTrue(String.valueOf(validation.getErrorCollection()), validation.isValid());
        IssueService.IssueResult result = issueService.create(tester, validation);
        assertNotNull(String.valueOf(result.getErrorCollection()), result.getIssue());
        return result.getIssue();
    }

    /** Adds the test to the test execution as the test execution's REST resource does; the run made for it. */
    TestRun addToExecution(Issue testExecution, Issue test) {
        List<Pair<TestRun, Boolean>> created = bean(TestRunManager.class).createTestRuns(testExecution, List.of(test), null);
        assertEquals(1, created.size());
        assertTrue("the run was not new", created.get(0).getRight());
        TestRun run = bean(TestRunManager.class).findTestRun(testExecution, test);
        assertNotNull(run);
        assertEquals(created.get(0).getLeft().getID(), run.getID());
        return run;
    }

    /**
     * The in-memory host numbers issues from the same ids on every start while the database keeps the runs, test
     * versions, steps and issue links of earlier starts under those ids; filler issues of a host type take the ids up
     * to the highest one the database holds, so the tests and executions made here start clean.
     */
    private void skipIssueIdsTheDatabaseHolds() {
        ActiveObjects ao = bean(ActiveObjects.class);
        long highest = 0;
        for (TestRun run : ao.find(TestRun.class)) {
            highest = max(max(highest, run.getTestExecIssue()), run.getTestIssueId());
        }
        for (TestVersion version : ao.find(TestVersion.class)) {
            highest = max(highest, version.getEntityId());
        }
        for (TestStep step : ao.find(TestStep.class)) {
            highest = max(highest, step.getIssue());
        }
        for (RavenIssueLinkType type : RavenIssueLinkType.values()) {
            for (RavenIssueLink link : ao.find(type.getEntityClass())) {
                highest = max(max(highest, link.getSourceIssue()), link.getTargetIssue());
            }
        }
        IssueTypeManager issueTypes = ComponentAccessor.getComponent(IssueTypeManager.class);
        String task = issueTypes.getIssueTypes().stream().filter(t -> FILLER_TYPE.equals(t.getName())).findFirst()
                .orElseGet(() -> issueTypes.createIssueType(FILLER_TYPE, "A plain host issue", null)).getId();
        long id = 0;
        while (id < highest) {
            id = createIssue(task, "Filler").getId();
        }
    }

    private static long max(long highest, Long id) {
        return id == null ? highest : Math.max(highest, id);
    }
}
