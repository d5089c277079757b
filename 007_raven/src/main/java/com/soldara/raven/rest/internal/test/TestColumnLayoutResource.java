/*
 * Serves one column layout per user for the Test Runs table of a Test, over REST. The two GET
 * endpoints check the license, the key and that the key names a Test. They then read the current
 * user's layout from the layout manager and turn each column into a bean holding its id, name,
 * header label and sortable flag. The two POST endpoints write the current user's layout: they
 * save the posted ids in order, or reset to defaults when the list is empty or on /restore. Every
 * layout-manager call takes only the user, so one layout serves all Tests for that user and the
 * key only gates the GET endpoints.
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
import com.soldara.raven.layout.columns.test.TestTestRunColumnLayoutManager;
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

/**
 * Resource to save user's column selection and ordering for Test Runs on a Test
 */
@Path("/test/{key}/columns")
public class TestColumnLayoutResource extends LicenseCheckedResource {

    private static final Logger LOG = LoggerFactory.getLogger(
            TestColumnLayoutResource.class);

    /**
     * Per-user layout store; get, save and reset are each keyed by the user alone, never by the
     * Test.
     */
    private final TestTestRunColumnLayoutManager columnLayoutManager;
    private final IssueManager                   issueManager;
    private final RavenIssueTypeService          issueTypeService;
    private final I18nHelper                     i18nHelper;

    public TestColumnLayoutResource(final LicenseService licenseService,
            final TestTestRunColumnLayoutManager columnLayoutManager,
            final IssueManager issueManager, final RavenIssueTypeService issueTypeService,
            I18nHelper i18nHelper) {
        super(licenseService);
        this.columnLayoutManager = columnLayoutManager;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.i18nHelper = i18nHelper;
    }

    @GET
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getColumnLayout(@PathParam("key") final String testKey) {
        // A non-null result is returned unchanged before any lookup, so an unlicensed call never
        // reaches the issue manager or the layout store.
        Response error = licenseErrorOrNull();
        if (error != null) {
            return error;
        }

        if (testKey == null) {
            String message = i18nHelper.getText("view-issue-test-testruns-section.error.test-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        LOG.debug("Retrieving column layout configuration for Test '{}'", testKey);

        MutableIssue issue = issueManager.getIssueObject(testKey);
        // An unknown key (null issue) and an issue of any other type both give 404, and the
        // message is also logged at error level.
        if (issue == null || !issueTypeService.isIssueOfType(issue, RavenIssueType.TEST)) {
            String message = i18nHelper.getText("view-issue-test-section.testnotfound", testKey);
            LOG.error(message);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
        }

        // The layout read is the logged-in user's own; the Test found above plays no part in which
        // layout is chosen.
        JiraAuthenticationContext authCtx = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
        ApplicationUser user = authCtx.getUser();
        ColumnLayout columnLayout = columnLayoutManager.getColumnLayout(user);

        // Iterables.transform gives a lazy view, so the beans are only built when
        // Lists.newArrayList copies them below; the response then holds a fixed list rather than a
        // live view.
        Iterable<ColumnLayoutItemBean> itemBeans =
                Iterables.transform(columnLayout.getVisibleColumnLayoutItems(),
                        new Function<ColumnLayoutItem, ColumnLayoutItemBean>() {
                            @Override
                            public ColumnLayoutItemBean apply(ColumnLayoutItem input) {
                                return new ColumnLayoutItemBean(input.getId(), input.getName(),
                                        input.getColumnHeaderLabel(), input.isSortable());
                            }
                        });

        // The body is a JSON array of the visible columns in layout order, sent with no-cache
        // headers so an edited layout shows on the next fetch.
        return Response.ok(Lists.newArrayList(itemBeans))
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }


    /**
     * Retrieve the ColumnLayout configuration for a specific Test
     *
     * @param testKey the test key which is involved
     * @return the retrieved column layout configuration
     */
    @GET
    @Path("/config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getColumnConfig(@PathParam("key") final String testKey) {
        // The same license, key and Test checks as getColumnLayout, in the same order, with the
        // same status codes.
        Response error = licenseErrorOrNull();
        if (error != null) {
            return error;
        }
        if (testKey == null) {
            String message = i18nHelper.getText("view-issue-test-testruns-section.error.test-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }
        LOG.debug("Retrieving All Columns for Test '{}'", testKey);


        MutableIssue issue = issueManager.getIssueObject(testKey);
        if (issue == null || !issueTypeService.isIssueOfType(issue, RavenIssueType.TEST)) {
            String message = i18nHelper.getText("view-issue-test-section.testnotfound", testKey);
            LOG.error(message);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
        }

        JiraAuthenticationContext authCtx = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
        ApplicationUser user = authCtx.getUser();

        // One layout read feeds both lists, so the visible and available lists come from the same
        // snapshot.
        ColumnLayout columnLayout = columnLayoutManager.getColumnLayout(user);
        Iterable<ColumnLayoutItemBean> layoutItems =
                Iterables.transform(columnLayout.getVisibleColumnLayoutItems(),
                        new Function<ColumnLayoutItem, ColumnLayoutItemBean>() {
                            @Override
                            public ColumnLayoutItemBean apply(ColumnLayoutItem input) {
                                return new ColumnLayoutItemBean(input.getId(), input.getName(),
                                        input.getColumnHeaderLabel(), input.isSortable());
                            }
                        });

        // Available items go through the same conversion as visible ones, so the client can move a
        // column between the two lists without reshaping it.
        Iterable<ColumnLayoutItemBean> availableItems =
                Iterables.transform(columnLayout.getAvailableColumnLayoutItems(),
                        new Function<ColumnLayoutItem, ColumnLayoutItemBean>() {
                            @Override
                            public ColumnLayoutItemBean apply(ColumnLayoutItem input) {
                                return new ColumnLayoutItemBean(input.getId(), input.getName(),
                                        input.getColumnHeaderLabel(), input.isSortable());
                            }
                        });

        // Both lazy views are copied here; the body carries the visible list first, then the
        // available list.
        ColumnLayoutBean layout = new ColumnLayoutBean(Lists.newArrayList(layoutItems),
                Lists.newArrayList(availableItems));

        return Response.ok(layout)
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    /**
     * Of the posted bean, only the ids of the visible items are kept; names, labels and sortable
     * flags from the client are ignored. No license or Test check runs before the write.
     */
    @POST
    @Path("/config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveColumnConfig(@PathParam("testKey") final String testKey,
                                     final ColumnLayoutBean layoutBean) {
        LOG.debug("Saving user column layout configuration for Test Runs on a Test");

        // Get the user
        JiraAuthenticationContext authCtx = ComponentAccessor.getComponent(
                JiraAuthenticationContext.class);
        ApplicationUser user = authCtx.getUser();


        // The ids keep the posted order, which becomes the saved column order.
        Iterable<String> ids = Iterables.transform(layoutBean.getVisibleColumnLayoutItems(),
                new Function<ColumnLayoutItemBean, String>() {
                    @Override
                    public String apply(ColumnLayoutItemBean input) {
                        return input.getId();
                    }
                });

        List<String> columnIds = Lists.newArrayList(ids);
        // An empty list resets instead of saving an empty layout. For example, posting no visible
        // items restores the defaults, while posting items with ids a then b stores [a, b].
        if (columnIds.isEmpty()) {
            columnLayoutManager.resetColumnLayout(user);
        } else {
            columnLayoutManager.saveColumnLayout(user, columnIds);
        }

        LOG.debug("User column layout configuration for Test Runs on a Test saved successfully");
        return Response.ok()
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    /**
     * Always resets the current user's layout, with the same effect as posting an empty visible
     * list to /config.
     */
    @POST
    @Path("/restore")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response restoreColumnConfig(@PathParam("testKey") final String testKey) {
        LOG.debug("Restoring user column layout for Test Runs on a Test");

        // Get the user
        JiraAuthenticationContext authCtx = ComponentAccessor.getComponent(
                JiraAuthenticationContext.class);
        ApplicationUser user = authCtx.getUser();

        columnLayoutManager.resetColumnLayout(user);

        LOG.debug("User column layout for Test Runs on a Test restored from defaults.");
        return Response.ok()
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
