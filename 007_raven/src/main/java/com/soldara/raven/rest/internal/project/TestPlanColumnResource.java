/*
 * Exposes the test plan screen's per-user column layout over REST: the visible columns, the
 * visible plus available configuration, saving a new column order and restoring the defaults.
 * Every endpoint takes the logged-in user from the Jira authentication context and delegates to
 * ProjectTestPlanColumnLayoutManager. Only TestSetFieldColumnItem entries are exposed, each turned
 * into a ColumnLayoutItemBean with its id, name, header label and sortable flag. getColumns first
 * returns any license error response from the inherited check.
 */
package com.soldara.raven.rest.internal.project;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.beans.ColumnLayoutBean;
import com.soldara.raven.layout.columns.beans.ColumnLayoutItemBean;
import com.soldara.raven.layout.columns.project.testplan.ProjectTestPlanColumnLayoutManager;
import com.soldara.raven.layout.columns.test.TestSetFieldColumnItem;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/testplan/columns")
public class TestPlanColumnResource extends LicenseCheckedResource {
    private static final Logger LOG = LoggerFactory.getLogger(TestPlanColumnResource.class);
    private final ProjectTestPlanColumnLayoutManager columnLayoutManager;

    public TestPlanColumnResource(LicenseService licenseService, 
    		final ProjectTestPlanColumnLayoutManager columnLayoutManager,
    		final IssueManager manager,
            final RavenIssueTypeService typeService) {
    	super(licenseService);
        this.columnLayoutManager = columnLayoutManager;
    }

    @GET
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getColumns() {
        Response error = licenseErrorOrNull();
        if(error!=null) return error;
        
    	LOG.debug("Retrieving column layout configuration for Test");
        final ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getLoggedInUser();
        // Filtering by TestSetFieldColumnItem drops every other kind of layout item before the
        // conversion to beans.
        return Response.ok(Lists.newArrayList(Iterables.transform(Iterables.filter(this.columnLayoutManager.getColumnLayout(user).getVisibleColumnLayoutItems(), TestSetFieldColumnItem.class), new Function<ColumnLayoutItem, ColumnLayoutItemBean>() {

            @Override
            public ColumnLayoutItemBean apply(ColumnLayoutItem input) {
                return toBean(input);
            }

            public ColumnLayoutItemBean toBean(ColumnLayoutItem item) {
                return new ColumnLayoutItemBean(item.getId(), item.getName(), item.getColumnHeaderLabel(), item.isSortable());

            }

        })))
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    @GET
    @Path("/config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getColumnConfig() {
        LOG.debug("Retrieving All Columns for Test ");
        final ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getLoggedInUser();
        final ColumnLayout layout = this.columnLayoutManager.getColumnLayout(user);

        // The visible items keep their layout order.
        Iterable<ColumnLayoutItemBean> firstIterable = Iterables.transform(Iterables.filter(layout.getVisibleColumnLayoutItems(), TestSetFieldColumnItem.class), new Function<ColumnLayoutItem, ColumnLayoutItemBean>() {

            @Override
            public ColumnLayoutItemBean apply(final ColumnLayoutItem input) {
                return toBean(input);
            }

            public ColumnLayoutItemBean toBean(ColumnLayoutItem item) {
                return new ColumnLayoutItemBean(item.getId(), item.getName(), item.getColumnHeaderLabel(), item.isSortable());

            }

        });

        // The available items go through the same type filter and bean conversion as the visible
        // ones.
        Iterable<ColumnLayoutItemBean> secondIterable = Iterables.transform(Iterables.filter(layout.getAvailableColumnLayoutItems(), TestSetFieldColumnItem.class), new Function<ColumnLayoutItem, ColumnLayoutItemBean>() {

            @Override
            public ColumnLayoutItemBean apply(final ColumnLayoutItem input) {
                return toBean(input);
            }

            public ColumnLayoutItemBean toBean(ColumnLayoutItem item) {
                return new ColumnLayoutItemBean(item.getId(), item.getName(), item.getColumnHeaderLabel(), item.isSortable());

            }

        });

        // The visible list comes first in the bean and the available list second.
        final ColumnLayoutBean bean = new ColumnLayoutBean(Lists.newArrayList(firstIterable), Lists.newArrayList(secondIterable));
        return Response.ok(bean)
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    @POST
    @Path("/config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveColumnConfig(final ColumnLayoutBean bean) {
        LOG.debug("Saving user column layout configuration for Project Tests screen");
        final ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getLoggedInUser();
        // Only the ids of the posted visible items are kept; the rest of each bean is ignored.
        final List<String> columnsIds = Lists.newArrayList(Iterables.transform(bean.getVisibleColumnLayoutItems(), new Function<ColumnLayoutItemBean, String>() {

            @Override
            public String apply(final ColumnLayoutItemBean input) {
                return toId(input);
            }

            private String toId(ColumnLayoutItemBean itemBean) {
                return itemBean.getId();
            }

        }));
        // An empty selection restores the default layout rather than saving a layout with no
        // columns, e.g. posting no visible items resets the user's columns.
        if (columnsIds.isEmpty()) {
            this.columnLayoutManager.restoreDefaultColumnLayout(user);
        } else {
            this.columnLayoutManager.saveColumnLayout(user, columnsIds);
        }
        LOG.debug("User column layout configuration for Tests on a Project Test screen saved successfully");
        return Response.ok().cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }
    
    @POST
    @Path("/restore")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response restoreColumnConfig() {
        LOG.debug("Restoring user column layout for Test Runs on a Test");
        final ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getLoggedInUser();
        this.columnLayoutManager.restoreDefaultColumnLayout(user);
        LOG.debug("User column layout for Test Runs on a Test restored from defaults.");
        return Response.ok().cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }
}
