/*
 * A REST resource under /testset/{key}/columns that lets the current user read and change which
 * columns appear in a Test Set's list of tests. Both GET endpoints run the same guard sequence
 * (license check, key present, issue exists and is a Test Set) before reading the user's layout
 * from the layout manager and mapping its items to beans. POST /config stores the ordered ids of
 * the posted visible columns, or resets to the default when none are posted. POST /restore always
 * resets. Every layout read and write is keyed by the user taken from JiraAuthenticationContext,
 * and every success response is JSON marked not to be cached.
 */
package com.soldara.raven.rest.internal.testset;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.beans.ColumnLayoutBean;
import com.soldara.raven.layout.columns.beans.ColumnLayoutItemBean;
import com.soldara.raven.layout.columns.testset.TestSetTestColumnLayoutManager;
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

import static com.google.common.collect.Iterables.transform;

/**
 * The licenseErrorOrNull guard used by the GET methods comes from LicenseCheckedResource, which
 * gets its LicenseService through the constructor's super call.
 */
@Path("/testset/{key}/columns")
public class TestSetColumnResource extends LicenseCheckedResource {

    private static final Logger logger = LoggerFactory.getLogger(TestSetColumnResource.class);

    /**
     * Holds each user's column layout, so the same user always reads back what was last saved or
     * reset for them.
     */
    private final TestSetTestColumnLayoutManager layoutManager;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final I18nHelper i18nHelper;

    public TestSetColumnResource(LicenseService licenseService,
                                 TestSetTestColumnLayoutManager layoutManager,
                                 IssueManager issueManager,
                                 RavenIssueTypeService issueTypeService,
                                 I18nHelper i18nHelper) {
        super(licenseService);
        this.layoutManager = layoutManager;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.i18nHelper = i18nHelper;
    }


    /**
     * Returns only the visible columns, as a flat JSON array in the order the layout yields them.
     */
    @GET
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestSetColumns(@PathParam("key") String testSetKey) {
        // The license check runs before validation, so an unlicensed caller gets the license error
        // even for a bad or unknown key.
        Response errorResponse = licenseErrorOrNull();
        if (errorResponse != null)
            return errorResponse;

        if (testSetKey == null) {
            String message = i18nHelper.getText("view-issue-testset-tests-section.testsetkey-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        logger.debug("Retrieving column layout configuration for Test Set '{}'", testSetKey);
        // An unknown key and an existing issue of a different type both give the same 404 with the
        // same message, so a caller cannot tell the two cases apart.
        MutableIssue testSetIssue = issueManager.getIssueObject(testSetKey);
        if (testSetIssue == null || !issueTypeService.isIssueOfType(testSetIssue, RavenIssueType.TESTSET)) {
            String message = i18nHelper.getText("view-issue-testset-tests-section.testsetnotfound", testSetKey);
            logger.error(message);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
        }

        ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();

        // transform gives a lazy view, so newArrayList copies it into a concrete list before it is
        // handed to the response for serialisation.
        return Response
                .ok(Lists.newArrayList(transform(layoutManager.getColumnLayout(user).getVisibleColumnLayoutItems(),
                        new Function<ColumnLayoutItem, ColumnLayoutItemBean>() {
                            public ColumnLayoutItemBean apply(final ColumnLayoutItem item) {
                                // Only id, name, header label and sortable flag are exposed, so
                                // any other layout item state stays server-side.
                                return new ColumnLayoutItemBean(item.getId(), item.getName(), item.getColumnHeaderLabel(), item.isSortable());
                            }
                        })
                ))
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    /**
     * Returns both the visible and the available columns, wrapped in a ColumnLayoutBean, so a
     * client can build a picker to move columns between the two lists.
     */
    @GET
    @Path("/config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getColumnConfig(@PathParam("key") String testSetKey) {
        Response errorResponse = licenseErrorOrNull();
        if (errorResponse != null)
            return errorResponse;

        if (testSetKey == null) {
            String message = i18nHelper.getText("view-issue-testset-tests-section.testsetkey-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        logger.debug("Retrieving All Columns for Test Execution '{}'", testSetKey);
        MutableIssue testSetIssue = issueManager.getIssueObject(testSetKey);
        if (testSetIssue == null || !issueTypeService.isIssueOfType(testSetIssue, RavenIssueType.TESTSET)) {
            String message = i18nHelper.getText("view-issue-testset-tests-section.testsetnotfound", testSetKey);
            logger.error(message);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
        }

        final ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();
        // The layout is fetched once, so the visible and available lists both come from the same
        // ColumnLayout object.
        final ColumnLayout columnLayout = layoutManager.getColumnLayout(user);
        final Iterable<ColumnLayoutItemBean> visible = transform(columnLayout.getVisibleColumnLayoutItems(),
                new Function<ColumnLayoutItem, ColumnLayoutItemBean>() {
                    public ColumnLayoutItemBean apply(ColumnLayoutItem item) {
                        return new ColumnLayoutItemBean(item.getId(), item.getName(), item.getColumnHeaderLabel(), item.isSortable());
                    }
                });
        final Iterable<ColumnLayoutItemBean> available = transform(columnLayout.getAvailableColumnLayoutItems(),
                new Function<ColumnLayoutItem, ColumnLayoutItemBean>() {
                    public ColumnLayoutItemBean apply(ColumnLayoutItem item) {
                        return new ColumnLayoutItemBean(item.getId(), item.getName(), item.getColumnHeaderLabel(), item.isSortable());
                    }
                });
        // The constructor takes the visible list first and the available list second, and each
        // lazy view is copied into its own list here.
        return Response
                .ok(new ColumnLayoutBean(Lists.newArrayList(visible), Lists.newArrayList(available)))
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    /**
     * Only the id of each posted visible bean is used. Its name, label and sortable flag are
     * ignored, and the available list in the body plays no part in saving.
     */
    @POST
    @Path("/config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveColumnConfig(@PathParam("testSetKey") final String testSetKey, final ColumnLayoutBean bean) {
        logger.debug("Saving user column layout configuration for Tests on a Test Set");

        ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();

        Iterable<ColumnLayoutItemBean> visibleColumnLayoutItemBeans = bean.getVisibleColumnLayoutItems();
        // The id order follows the order of the posted beans. For example, visible beans with ids
        // "summary" then "status" are saved as ["summary", "status"], which sets the column order.
        List<String> fieldIds = Lists.newArrayList(transform(visibleColumnLayoutItemBeans,
                new Function<ColumnLayoutItemBean, String>() {
                    public String apply(ColumnLayoutItemBean bean) {
                        return bean.getId();
                    }
                }));

        // no visible columns means falling back to the default layout
        if (fieldIds.isEmpty())
            layoutManager.resetColumnLayout(user);
        else
            layoutManager.saveColumnLayout(user, fieldIds);

        logger.debug("User column layout configuration for Tests on a Test Set saved successfully");

        // A successful save returns 200 with no body, and the client must call GET again to see
        // the stored layout.
        return Response.ok()
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    /**
     * Resets the current user's layout in the same way as posting an empty visible list to
     * /config, and returns 200 with no body.
     */
    @POST
    @Path("/restore")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response restoreColumnConfig(@PathParam("testExecKey") String testExecKey) {
        logger.debug("Restoring user column layout for Tests on a Test Set");

        ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();

        layoutManager.resetColumnLayout(user);
        logger.debug("User column layout for Tests on a Test Set restored from defaults.");

        return Response.ok()
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
