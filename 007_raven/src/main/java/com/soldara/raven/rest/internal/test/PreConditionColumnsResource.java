/*
 * Serves the per-user column layout for the pre-condition table of a Test issue: reading the
 * visible columns, reading visible and available columns, saving a chosen set, and restoring the
 * defaults. The two read endpoints check the license and require the path key to name an existing
 * issue of the Test type. They then ask TestPreConditionColumnLayoutManager for the current user's
 * layout and convert each ColumnLayoutItem into a ColumnLayoutItemBean. The two write endpoints
 * call the manager directly with the current user, and a save with an empty visible list is
 * treated as a restore. Successful responses carry a no-cache header so clients re-read the layout
 * after a change.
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
import com.soldara.raven.layout.columns.test.TestPreConditionColumnLayoutManager;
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

/**
 * The key segment names a Test issue, but the layout is fetched and stored per user. The key is
 * only checked by the read endpoints and never passed to the layout manager.
 */
@Path("/precondition/{key}/columns")
public class PreConditionColumnsResource extends LicenseCheckedResource
{
    private static final Logger logger = LoggerFactory.getLogger(PreConditionColumnsResource.class);

    private final TestPreConditionColumnLayoutManager columnLayoutManager;
    private final IssueManager               issueManager;
    private final RavenIssueTypeService      issueTypeService;
    private final I18nHelper i18nHelper;

    public PreConditionColumnsResource(LicenseService licenseService,
                                       TestPreConditionColumnLayoutManager columnLayoutManager, IssueManager issueManager,
                                       RavenIssueTypeService issueTypeService, I18nHelper i18nHelper)
    {
        super(licenseService);
        this.columnLayoutManager = columnLayoutManager;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.i18nHelper = i18nHelper;
    }


    @GET @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getVisibleColumns(@PathParam("key") String key)
    {
        // licenseErrorOrNull yields a ready error response when the license check fails; a null
        // result means the request proceeds.
        Response response = licenseErrorOrNull();
        if(response != null)
            return response;

        // A null key is answered with 400 and the "test required" message before any issue lookup.
        if(key == null)
        {
            String errorMessage = i18nHelper.getText("view-issue-test-testruns-section.error.test-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }

        logger.debug("Retrieving column layout configuration for Test '{}'", key);

        MutableIssue mutableIssue = issueManager.getIssueObject(key);

        // A missing issue and an issue of another type both answer 404 with the same message, so a
        // caller cannot tell the two cases apart.
        if(mutableIssue == null || !issueTypeService.isIssueOfType(mutableIssue, RavenIssueType.TEST))
        {
            String errorMessage = i18nHelper.getText("view-issue-test-section.testnotfound", key);

            logger.error(errorMessage);

            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
        }

        // The user comes from JiraAuthenticationContext on every call, and whatever getUser
        // returns is passed unchanged to the layout manager.
        ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();

        ColumnLayout columnLayout = columnLayoutManager.getColumnLayout(user);

        // Iterables.transform only gives a lazy view. Copying it into an ArrayList applies the
        // conversion once, so the response body holds plain beans with id, name, header label and
        // the sortable flag.
        List<ColumnLayoutItemBean> visibleColumnLayoutItemsBean = Lists.newArrayList(Iterables.transform(columnLayout.getVisibleColumnLayoutItems(), new Function<ColumnLayoutItem, ColumnLayoutItemBean>()
        {
            @Override
            public ColumnLayoutItemBean apply(ColumnLayoutItem columnLayoutItem)
            {
                return new ColumnLayoutItemBean(columnLayoutItem.getId(), columnLayoutItem.getName(),
                                                columnLayoutItem.getColumnHeaderLabel(), columnLayoutItem.isSortable());
            }
        }));

        return Response.ok(visibleColumnLayoutItemsBean).cacheControl(noCacheControl)
                       .type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Returns the visible and the available columns together in one ColumnLayoutBean, so a client
     * can show both the chosen and the remaining columns from a single request.
     */
    @GET @Path("/config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllColumns(@PathParam("key") String key)
    {
        Response response = licenseErrorOrNull();
        if(response != null)
            return response;

        if(key == null)
        {
            String errorMessage = i18nHelper.getText("view-issue-test-testruns-section.error.test-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }

        logger.debug("Retrieving All Columns for Test '{}'", key);

        MutableIssue mutableIssue = issueManager.getIssueObject(key);

        if(mutableIssue == null || !issueTypeService.isIssueOfType(mutableIssue, RavenIssueType.TEST))
        {
            String errorMessage = i18nHelper.getText("view-issue-test-section.testnotfound", key);

            logger.error(errorMessage);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
        }

        ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();

        ColumnLayout columnLayout = columnLayoutManager.getColumnLayout(user);

        // The same item-to-bean conversion is written out three times in this class, for visible
        // items here and in getVisibleColumns and for available items below. Changing the bean's
        // fields means updating all three functions.
        List<ColumnLayoutItemBean> visibleColumnLayoutItemsBean = Lists.newArrayList(Iterables.transform(columnLayout.getVisibleColumnLayoutItems(), new Function<ColumnLayoutItem, ColumnLayoutItemBean>()
        {
            @Override
            public ColumnLayoutItemBean apply(ColumnLayoutItem columnLayoutItem)
            {
                return new ColumnLayoutItemBean(columnLayoutItem.getId(), columnLayoutItem.getName(),
                                                columnLayoutItem.getColumnHeaderLabel(), columnLayoutItem.isSortable());
            }
        }));

        List<ColumnLayoutItemBean> availableColumnLayoutItemsBean = Lists.newArrayList(Iterables.transform(columnLayout.getAvailableColumnLayoutItems(), new Function<ColumnLayoutItem, ColumnLayoutItemBean>()
        {
            @Override
            public ColumnLayoutItemBean apply(ColumnLayoutItem columnLayoutItem)
            {
                return new ColumnLayoutItemBean(columnLayoutItem.getId(), columnLayoutItem.getName(),
                                                columnLayoutItem.getColumnHeaderLabel(), columnLayoutItem.isSortable());
            }
        }));

        return Response
                   .ok(new ColumnLayoutBean(visibleColumnLayoutItemsBean, availableColumnLayoutItemsBean))
                   .cacheControl(noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }


    /**
     * Only the ids of the posted visible items are read; the available list and any names or
     * labels sent by the client have no effect on what is stored.
     */
    @POST @Path("/config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveColumnLayout(@PathParam("testKey") String issueKey, ColumnLayoutBean visibleColumns)
    {
        logger.debug("Saving user column layout configuration for Test Runs on a Test");

        ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();

        List<String> visibleColumnIds = Lists.newArrayList(Iterables.transform(visibleColumns.getVisibleColumnLayoutItems(), new Function<ColumnLayoutItemBean, String>()
        {
            @Override
            public String apply(ColumnLayoutItemBean columnLayoutItemBean)
            {
                return columnLayoutItemBean.getId();
            }
        }));

        // Example: posting an empty visible list calls restoreDefaultColumnLayout instead of
        // storing an empty layout. As a result, this endpoint can never save a layout with zero
        // visible columns.
        if(visibleColumnIds.isEmpty())
            columnLayoutManager.restoreDefaultColumnLayout(user);
        else
            columnLayoutManager.storeUserColumnLayout(user, visibleColumnIds);

        logger.debug("User column layout configuration for Test Runs on a Test saved successfully");

        return Response.ok().cacheControl(noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }


    /**
     * Calls the same manager method that saveColumnLayout uses for an empty visible list, and it
     * needs no request body.
     */
    @POST @Path("/restore")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response restoreColumnLayout(@PathParam("testKey") String issueKey)
    {
        logger.debug("Restoring user column layout for Test Runs on a Test");

        ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();

        columnLayoutManager.restoreDefaultColumnLayout(user);

        logger.debug("User column layout for Test Runs on a Test restored from defaults.");

        return Response.ok().cacheControl(noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

}
