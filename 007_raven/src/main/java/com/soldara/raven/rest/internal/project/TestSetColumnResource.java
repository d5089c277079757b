/*
 * Reads and changes the logged-in user's column layout for test set project panels. One GET
 * returns the visible columns, another returns the visible and available columns together, one
 * POST saves a new visible list and another resets the layout to its defaults. Each endpoint gets
 * the current user from JiraAuthenticationContext and delegates to
 * ProjectTestSetColumnLayoutManager. The read endpoints expose only ProjectColumnLayoutItem
 * entries, and every response is marked not to be cached.
 */
package com.soldara.raven.rest.internal.project;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.beans.ColumnLayoutBean;
import com.soldara.raven.layout.columns.beans.ColumnLayoutItemBean;
import com.soldara.raven.layout.columns.project.ProjectColumnLayoutItem;
import com.soldara.raven.layout.columns.project.testset.ProjectTestSetColumnLayoutManager;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;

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

/**
 * License checks come from LicenseCheckedResource, and only getColumns calls one in this class.
 */
@Path("/testset/columns")
public class TestSetColumnResource extends LicenseCheckedResource {

    private static final Logger log = LoggerFactory.getLogger(TestSetColumnResource.class);

    /**
     * Stores and returns each user's layout; all four endpoints read or write it for the current
     * user.
     */
    private final ProjectTestSetColumnLayoutManager layoutManager;

    public TestSetColumnResource(final LicenseService licenseService, final ProjectTestSetColumnLayoutManager layoutManager) {
        super(licenseService);
        this.layoutManager = layoutManager;
    }

    /**
     * Lists the visible project columns, in layout order, as beans holding id, name, header label
     * and sortable flag.
     */
    @GET
    @Path ("/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getColumns() {

        // When the license check fails, its error response is returned as is and no layout is
        // read.
        final Response errorResponse = licenseErrorOrNull();
        if (errorResponse != null) {

            return errorResponse;
        }

        log.debug("Retrieving column layout configuration for Test");

        final JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
        final ApplicationUser loggedUser = jiraAuthenticationContext.getLoggedInUser();

        // Visible items that are not ProjectColumnLayoutItem are dropped. Lists.newArrayList
        // copies the lazy Guava view, so the bean list is fixed before the response is built.
        return Response.ok(
                Lists.newArrayList(Iterables.transform(Iterables.filter(
                        layoutManager.getColumnLayout(loggedUser).getVisibleColumnLayoutItems(), ProjectColumnLayoutItem.class),
                new Function<ColumnLayoutItem, ColumnLayoutItemBean>() {

                    @Override
                    public ColumnLayoutItemBean apply(final ColumnLayoutItem o) {

                        return new ColumnLayoutItemBean(o.getId(), o.getName(), o.getColumnHeaderLabel(), o.isSortable());
                    }
                }))
        )
        .cacheControl(ResponseHelper.noCacheControl)
        .type("application/json")
        .build();
    }

    @GET
    @Path ("/config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getColumnConfig() {

        log.debug("Retrieving All Columns for Test Exec");

        final JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
        final ApplicationUser loggedUser = jiraAuthenticationContext.getLoggedInUser();

        // One layout instance supplies both lists, so the visible and available columns come from
        // the same state.
        final ColumnLayout columnLayout = layoutManager.getColumnLayout(loggedUser);

        Iterable<ColumnLayoutItemBean> visibles = Iterables.transform(Iterables.filter(
                columnLayout.getVisibleColumnLayoutItems(), ProjectColumnLayoutItem.class),
                new Function<ColumnLayoutItem, ColumnLayoutItemBean>() {

            @Override
            public ColumnLayoutItemBean apply(ColumnLayoutItem input) {

                return new ColumnLayoutItemBean(input.getId(), input.getName(), input.getColumnHeaderLabel(), input.isSortable());
            }
        });

        // The available items are filtered to ProjectColumnLayoutItem and mapped in the same way
        // as the visible ones.
        Iterable<ColumnLayoutItemBean> availables = Iterables.transform(Iterables.filter(
                columnLayout.getAvailableColumnLayoutItems(), ProjectColumnLayoutItem.class),
                new Function<ColumnLayoutItem, ColumnLayoutItemBean>() {

                    @Override
                    public ColumnLayoutItemBean apply(ColumnLayoutItem input) {

                        return new ColumnLayoutItemBean(input.getId(), input.getName(), input.getColumnHeaderLabel(), input.isSortable());
                    }
                });

        return Response.ok(new ColumnLayoutBean(Lists.newArrayList(visibles), Lists.newArrayList(availables)))
                .cacheControl(ResponseHelper.noCacheControl)
                .type("application/json")
                .build();
    }

    /**
     * Saves the column ids in the order they were posted. The ids are not checked against the
     * available columns here.
     */
    @POST
    @Path ("/config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveColumnConfig(final ColumnLayoutBean columnLayoutBean) {

        log.debug("Saving user column layout configuration for Test Runs on a Test");

        final JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
        final ApplicationUser loggedUser = jiraAuthenticationContext.getLoggedInUser();

        final List<String> visibles = Lists.newArrayList(Iterables.transform(columnLayoutBean.getVisibleColumnLayoutItems(),
            new Function<ColumnLayoutItemBean, String>() {

                @Override
                public String apply(final ColumnLayoutItemBean o) {

                    return o.getId();
                }
            }));

        // An empty visible list is treated as a request to reset the layout, so posting no columns
        // restores the defaults rather than saving an empty layout.
        if (visibles.isEmpty()) {
            layoutManager.restoreDefaultColumnLayout(loggedUser);
        } else {
            layoutManager.saveColumnLayout(loggedUser, visibles);
        }

        log.debug("User column layout configuration for Test Runs on a Test saved successfully");
        return Response.ok()
                .cacheControl(ResponseHelper.noCacheControl)
                .type("application/json")
                .build();
    }

    /**
     * Drops the user's saved layout in favour of the manager's defaults, with the same result as
     * saving an empty visible list.
     */
    @POST
    @Path ("/restore")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response restoreColumnConfig() {

        log.debug("Restoring user column layout for Test Runs on a Test");

        final JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
        final ApplicationUser loggedUser = jiraAuthenticationContext.getLoggedInUser();

        layoutManager.restoreDefaultColumnLayout(loggedUser);

        log.debug("User column layout for Test Runs on a Test restored from defaults.");
        return Response.ok()
                .cacheControl(ResponseHelper.noCacheControl)
                .type("application/json")
                .build();
    }

}
