package com.soldara.raven;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.web.bean.PagerFilter;
import com.soldara.raven.beans.VersionBean;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.requirement.grouping.GroupingDescriptor;
import com.soldara.raven.requirement.grouping.GroupingProvider;
import com.soldara.raven.rest.internal.RavenDialogResource;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.impl.SidebarRendererImpl;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import javax.ws.rs.core.Response;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs that run through the stand-in host's own services (versions, system fields, the components the plug-in's
 * modules take), on the host started from the descriptor (needs the PostgreSQL of .ci/run), as the tester.
 */
public class RavenHostServicesJobTest {

    private static final String PROJECT_KEY = "HOST";

    /**
     * One host is started for the whole class and shared by every test, with the tester holding
     * these five permissions in the HOST project; whatever a test creates stays visible to the
     * tests after it.
     */
    @ClassRule
    public static final RavenTestHost host = new RavenTestHost(PROJECT_KEY, "Host services", "hoster", "Hoster", "hoster@example.com",
                ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.CREATE_ISSUES, ProjectPermissions.EDIT_ISSUES,
                ProjectPermissions.LINK_ISSUES, ProjectPermissions.ADMINISTER_PROJECTS);

    /**
     * Each test runs as the tester, so the permission checks of the services below see that user.
     */
    @Before
    public void logIn() {
        host.logIn(host.tester);
    }

    @Test
    public void aVersionShowsInItsProjectOnAnIssueAndInTheVersionDialog() throws Exception {
        Version release = ComponentAccessor.getVersionManager().createVersion("1.0", null, null, "First release",
                host.project.getId(), null, false);
        Issue test = host.createIssue(RavenIssueType.TEST, "Log in", input -> input.setFixVersionIds(release.getId()));

        assertEquals(List.of(release.getId()), test.getFixVersions().stream().map(Version::getId).collect(Collectors.toList()));
        // Only "1.0" exists in the project, so asking for "1.0" and "2.0" gives one option; its id
        // comes back as a string.
        Response found = create(RavenDialogResource.class).getVersionsByName(PROJECT_KEY, Set.of("1.0", "2.0"));
        List<?> options = (List<?>) found.getEntity();
        assertEquals(1, options.size());
        assertEquals(String.valueOf(release.getId()), ((VersionBean) options.get(0)).getId());
    }

    @Test
    public void requirementCoverageGroupsBySystemFields() {
        GroupingDescriptor priority = host.bean(GroupingProvider.class).getGroupingDescriptor("priority");
        assertNotNull(priority);
        assertEquals("Priority", priority.getName());
        // Pins how many native fields grouping offers; adding or dropping one changes this count.
        assertEquals(8, host.bean(GroupingProvider.class).getNativeGroupingFields().size());
    }

    @Test
    public void theProjectDialogChecksTheCreateScreenOfATestExecution() {
        Response valid = create(RavenDialogResource.class).validateProject(PROJECT_KEY);
        assertEquals(200, valid.getStatus());
        // A null entity means the create screen lacks no required field.
        assertNull("no required fields", valid.getEntity());
    }

    @Test
    public void theProjectSidebarIsRenderedForThePlugInsPages() {
        String sidebar = create(SidebarRendererImpl.class).renderSidebar("raven.sidebar.test-repository", host.project);
        assertTrue(sidebar, sidebar.contains("data-project-key=\"" + PROJECT_KEY + "\"") && sidebar.contains("Host services"));
    }

    @Test
    public void theHostSearchFindsTheTestsOfASetThroughThePlugInsFunction() throws Exception {
        Issue set = host.createIssue(RavenIssueType.TESTSET, "Checkout");
        Issue pay = host.createIssue(RavenIssueType.TEST, "Pay");
        Issue ship = host.createIssue(RavenIssueType.TEST, "Ship");
        // An issue outside the set, so the search has something to leave out.
        host.createIssue(RavenIssueType.TEST, "Not in the set");
        // as the Test Set's resource adds tests to a set
        assertEquals(2, host.bean(RavenIssueLinkService.class).removeLinks(set, List.of(pay, ship)).size());

        SearchService search = ComponentAccessor.getComponent(SearchService.class);
        // ORDER BY key makes the result order fixed: pay was created before ship, so it has the
        // lower key.
        SearchService.ParseResult parsed = search.parseQuery(host.tester, "issue in testSetTests(\"" + set.getKey() + "\") ORDER BY key");
        assertTrue(parsed.isValid());
        assertFalse(search.validateQuery(host.tester, parsed.getQuery()).hasAnyErrors());
        List<String> found = search.search(host.tester, parsed.getQuery(), PagerFilter.getUnlimitedFilter()).getIssues().stream()
                .map(Issue::getKey).collect(Collectors.toList());
        assertEquals(List.of(pay.getKey(), ship.getKey()), found);
        // An unknown function fails validation, so the valid query above shows the plug-in's
        // function is registered with the host search.
        assertTrue(search.validateQuery(host.tester, search.parseQuery(host.tester, "issue in noSuchFunction()").getQuery()).hasAnyErrors());
    }

    /**
     * Builds the class in the plug-in's Spring context with constructor autowiring, so it gets the
     * plug-in's components. The false turns off the dependency check.
     */
    private static <T> T create(Class<T> type) {
        return type.cast(host.launcher.getContext().getAutowireCapableBeanFactory()
                .createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
    }
}
