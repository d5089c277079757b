/*
 * Serves and stores a per-user choice of which columns appear in the Test Plans table shown on a
 * Test issue. The two GET endpoints first check the license through LicenseCheckedResource, then
 * require that the path key resolve to an issue of type TEST, and only then read the current
 * user's ColumnLayout from TestTestPlanColumnLayoutManager, copying each ColumnLayoutItem into a
 * ColumnLayoutItemBean for JSON. The two POST endpoints perform neither check and write straight
 * to the manager for the current user; an empty visible list and the restore call both reset the
 * layout. The manager calls receive only the user, never the key.
 */
package com.soldara.raven.rest.internal.test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.beans.ColumnLayoutBean;
import com.soldara.raven.layout.columns.beans.ColumnLayoutItemBean;
import com.soldara.raven.layout.columns.test.TestTestPlanColumnLayoutManager;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.soldara.raven.rest.internal.ResponseHelper.noCacheControl;

@Path("/test/{key}/testplan/columns")
public class TestPlanColumnsResource extends LicenseCheckedResource {

    private static final Logger logger = LoggerFactory.getLogger(TestPlanColumnsResource.class);

    /**
     * Holds the per-user layouts; every endpoint here reads or writes through it.
     */
    private final TestTestPlanColumnLayoutManager columnLayoutManager;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final I18nHelper i18n;

    public TestPlanColumnsResource(final TestTestPlanColumnLayoutManager columnLayoutManager,
                                   final IssueManager issueManager, final RavenIssueTypeService issueTypeService,
                                   final I18nHelper i18n, final LicenseService licenseService) {
        super(licenseService);
        this.columnLayoutManager = columnLayoutManager;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.i18n = i18n;
    }

    @GET
    @Path("/")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getColumnLayout(@PathParam("key") final String key) {
        // The license check runs before any input validation, so an unlicensed instance answers
        // with the license error even when the key is bad.
        Response error = licenseErrorOrNull();
        if (error != null) {
            return error;
        }

        // A null key is rejected with 400 before any issue lookup.
        if (key == null) {
            String message = i18n.getText("view-issue-test-testplans-section.error.test-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }
        logger.debug("Retrieving column layout configuration for Test '{}'", key);
        MutableIssue testIssue = issueManager.getIssueObject(key);
        // A missing issue and an issue of any other type both yield 404 with the same message,
        // which is also logged as an error.
        if (testIssue == null || !issueTypeService.isIssueOfType(testIssue, RavenIssueType.TEST)) {
            String message = i18n.getText("view-issue-test-testplans-section.testnotfound", key);
            logger.error(message);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
        }
        // The layout is resolved for the logged-in user from the authentication context; the Test
        // issue only decides whether the request proceeds.
        final ApplicationUser user =
                ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();
        final ColumnLayout columnLayout = columnLayoutManager.getColumnLayout(user);
        final List<ColumnLayoutItem> visibleColumns = columnLayout.getVisibleColumnLayoutItems();
        // Iterables.transform is lazy, so the beans are built only when Lists.newArrayList copies
        // them below; each bean carries id, name, header label and sortable flag.
        final Iterable<ColumnLayoutItemBean> columnsBeans = Iterables.transform(visibleColumns, new Function<ColumnLayoutItem, ColumnLayoutItemBean>() {
            @Override
            public ColumnLayoutItemBean apply(final ColumnLayoutItem column) {
                return new ColumnLayoutItemBean(column.getId(), column.getName(), column.getColumnHeaderLabel(), column.isSortable());
            }
        });
        // Only the visible columns are returned here, as a bare JSON array; the config endpoint
        // adds the available columns.
        return Response.ok(
                Lists.newArrayList(columnsBeans)).cacheControl(noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @GET
    @Path("/config")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getColumnConfig(@PathParam("key") final String key) {
        // Same license, null-key and issue-type checks as getColumnLayout, in the same order.
        Response error = licenseErrorOrNull();
        if (error != null) {
            return error;
        }

        if (key == null) {
            String message = i18n.getText("view-issue-test-testplans-section.error.test-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }
        logger.debug("Retrieving All Columns for Test '{}'", key);
        MutableIssue testIssue = issueManager.getIssueObject(key);
        if (testIssue == null || !issueTypeService.isIssueOfType(testIssue, RavenIssueType.TEST)) {
            String message = i18n.getText("view-issue-test-testplans-section.testnotfound", key);
            logger.error(message);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
        }
        final ApplicationUser user =
                ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();
        final ColumnLayout columnLayout = columnLayoutManager.getColumnLayout(user);
        // Uses the same item-to-bean mapping as getColumnLayout, applied separately to visible and
        // available items.
        Iterable<ColumnLayoutItemBean> visibleColumns = Iterables.transform(columnLayout.getVisibleColumnLayoutItems(), new Function<ColumnLayoutItem, ColumnLayoutItemBean>() {
            @Override
            public ColumnLayoutItemBean apply(final ColumnLayoutItem column) {
                return new ColumnLayoutItemBean(column.getId(), column.getName(), column.getColumnHeaderLabel(), column.isSortable());
            }
        });
        Iterable<ColumnLayoutItemBean> availableColumns = Iterables.transform(columnLayout.getAvailableColumnLayoutItems(), new Function<ColumnLayoutItem, ColumnLayoutItemBean>() {
            @Override
            public ColumnLayoutItemBean apply(final ColumnLayoutItem column) {
                return new ColumnLayoutItemBean(column.getId(), column.getName(), column.getColumnHeaderLabel(), column.isSortable());
            }
        });
        // Both lazy views are copied into lists here, with visible columns as the first
        // constructor argument and available columns as the second.
        ColumnLayoutBean columnLayoutBean = new ColumnLayoutBean(Lists.newArrayList(visibleColumns), Lists.newArrayList(availableColumns));
        return Response.ok(columnLayoutBean).cacheControl(noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @POST
    @Path("/config")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response saveColumnConfig(@PathParam("key") final String key, final ColumnLayoutBean columnLayoutBean) {
        // The path key is not read and no license or issue check runs; the layout is saved for the
        // current user whichever Test is in the path.
        logger.debug("Saving user column layout configuration for Test Plan on a Test");
        final ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();
        // Only the ids of the visible columns are kept; names, labels, sortable flags and any
        // available columns in the request body are dropped.
        final List<String> columns = Lists.newArrayList(Iterables.transform(columnLayoutBean.getVisibleColumnLayoutItems(), new Function<ColumnLayoutItemBean, String>() {
            @Override
            public String apply(final ColumnLayoutItemBean column) {
                return column.getId();
            }
        }));
        // An empty selection resets the user's layout instead of saving an empty list of columns.
        if (columns.isEmpty()) {
            columnLayoutManager.resetColumnLayout(user);
        } else {
            // The saved order follows the order of visible items in the request; for example ids
            // sent as [b, a] are stored as [b, a].
            columnLayoutManager.saveColumnLayout(user, columns);
        }
        logger.debug("User column layout configuration for Test Plan on a Test saved successfully");
        return Response.ok().cacheControl(noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    @POST
    @Path("/restore")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response restoreColumnConfig(@PathParam("key") final String key) {
        // Same effect as saving an empty selection: the current user's layout is reset, and the
        // key is not read.
        logger.debug("Restoring user column layout for Test Plans on a Test");
        final ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();
        columnLayoutManager.resetColumnLayout(user);
        logger.debug("User column layout for Test Plans on a Test restored from defaults.");
        return Response.ok().cacheControl(noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

}
