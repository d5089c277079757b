/*
 * Serves and stores a per-user choice of columns for the test execution table shown on a test
 * plan, under /testplan/{key}/testexec/columns. Each GET handler checks the licence, requires the
 * key, and accepts it only if it resolves to an issue of the TESTPLAN type, then reads the current
 * user's ColumnLayout from TestPlanTestExecColumnLayoutManager and maps its items to
 * ColumnLayoutItemBean for JSON. The POST handlers change the layout through that same manager,
 * either saving ordered column ids or resetting to defaults. Since the manager is given only the
 * user, one layout applies to every test plan that user views, and successful responses are sent
 * with ResponseHelper's no-cache control.
 */
package com.soldara.raven.rest.internal.testplan;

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
import com.soldara.raven.layout.columns.testplan.TestPlanTestExecColumnLayoutManager;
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
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/testplan/{key}/testexec/columns")
public class TestPlanTestExecColumnResource extends LicenseCheckedResource {

	private static final Logger logger = LoggerFactory.getLogger(TestPlanTestExecColumnResource.class);

	private final I18nHelper i18nHelper;
	private final IssueManager issueManager;
	private final RavenIssueTypeService issueTypeService;
	/**
	 * Holds the test execution column layouts per user; every handler here reads or writes through
	 * it.
	 */
	private final TestPlanTestExecColumnLayoutManager layoutManager;

	public TestPlanTestExecColumnResource(LicenseService licenseService, IssueManager issueManager, I18nHelper i18nHelper,
			RavenIssueTypeService issueTypeService,
			TestPlanTestExecColumnLayoutManager layoutManager) {
		super(licenseService);
		this.issueManager = issueManager;
		this.issueTypeService = issueTypeService;
		this.i18nHelper = i18nHelper;
		this.layoutManager = layoutManager;
	}

	@GET
	@Path("/")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getColumns(@PathParam("key") String testPlanKey) {
		// When the inherited check yields a response the licence is not valid, and that response
		// goes back untouched before any other work.
		Response licenseErrorResponse = licenseErrorOrNull();
		if (licenseErrorResponse != null) {
			return licenseErrorResponse;
		}

		// A null key gets 400 with the localized "test plan required" text; no issue lookup is
		// tried.
		if (testPlanKey == null) {
			String errorMessage = i18nHelper.getText("view-issue-testplan-testexecs-section.error.testPlan-required");
			return ResponseHelper.errorResponse(Status.BAD_REQUEST, errorMessage);
		}

		logger.debug("Retrieving column layout configuration for Test Executions table of Test Plan '{}'", testPlanKey);
		// Both a key with no issue and a key for an issue that is not a test plan lead to the same
		// 404, whose localized message is logged at error level first.
		MutableIssue testPlan = issueManager.getIssueObject(testPlanKey);
		if ((testPlan == null) || !issueTypeService.isIssueOfType(testPlan, RavenIssueType.TESTPLAN)) {
			String errorMessage = i18nHelper.getText("view-issue-testplan-testexecs-section.testplannotfound", testPlanKey);
			logger.error(errorMessage);
			return ResponseHelper.errorResponse(Status.NOT_FOUND, errorMessage);
		}

		// The current user from the authentication context selects the layout; the key only gates
		// access.
		ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();
		// Just the visible columns are returned here; getColumnConfig adds the available ones.
		List<ColumnLayoutItem> layout = layoutManager.getColumnLayout(user).getVisibleColumnLayoutItems();
		// The transform is lazy: beans are created when Lists.newArrayList walks the view at the
		// return, one per item and in the same order, each holding id, name, header label and
		// sortable flag.
		Iterable<ColumnLayoutItemBean> beans = Iterables.transform(layout,
				new Function<ColumnLayoutItem, ColumnLayoutItemBean>() {
					@Override
					public ColumnLayoutItemBean apply(ColumnLayoutItem layoutItem) {
						return new ColumnLayoutItemBean(layoutItem.getId(), layoutItem.getName(),
								layoutItem.getColumnHeaderLabel(), layoutItem.isSortable());
					}
				});

		// Sends a bare JSON array, e.g. three visible columns yield three beans, with no-cache so
		// clients always fetch the current layout.
		return Response.ok(Lists.newArrayList(beans)).cacheControl(ResponseHelper.noCacheControl)
				.type(MediaType.APPLICATION_JSON).build();
	}

	@GET
	@Path("/config")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getColumnConfig(@PathParam("key") String testPlanKey) {
		Response licenseErrorResponse = licenseErrorOrNull();
		if (licenseErrorResponse != null) {
			return licenseErrorResponse;
		}

		if (testPlanKey == null) {
			String errorMessage = i18nHelper.getText("view-issue-testplan-testexecs-section.error.testPlan-required");
			return ResponseHelper.errorResponse(Status.BAD_REQUEST, errorMessage);
		}

		logger.debug("Retrieving All Columns for Test Executions table for Test Plan '{}'", testPlanKey);
		MutableIssue testPlan = issueManager.getIssueObject(testPlanKey);
		if ((testPlan == null) || (!issueTypeService.isIssueOfType(testPlan, RavenIssueType.TESTPLAN))) {
			String errorMessage = i18nHelper.getText("view-issue-testplan-testexecs-section.testplannotfound", testPlanKey);
			logger.error(errorMessage);
			return ResponseHelper.errorResponse(Status.NOT_FOUND, errorMessage);
		}

		ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();
		// Visible and available lists are both taken from this one layout object, so they cannot
		// come from different reads.
		ColumnLayout userLayout = layoutManager.getColumnLayout(user);
		Iterable<ColumnLayoutItemBean> visibleItems = Iterables.transform(userLayout.getVisibleColumnLayoutItems(),
				new Function<ColumnLayoutItem, ColumnLayoutItemBean>() {
					@Override
					public ColumnLayoutItemBean apply(ColumnLayoutItem layoutItem) {
						return new ColumnLayoutItemBean(layoutItem.getId(), layoutItem.getName(),
								layoutItem.getColumnHeaderLabel(), layoutItem.isSortable());
					}
				});
		Iterable<ColumnLayoutItemBean> availableItems = Iterables.transform(userLayout.getAvailableColumnLayoutItems(),
				new Function<ColumnLayoutItem, ColumnLayoutItemBean>() {
					@Override
					public ColumnLayoutItemBean apply(ColumnLayoutItem layoutItem) {
						return new ColumnLayoutItemBean(layoutItem.getId(), layoutItem.getName(),
								layoutItem.getColumnHeaderLabel(), layoutItem.isSortable());
					}
				});

		// Copying the lazy views into lists here fixes their contents in the bean, with the
		// visible list passed before the available list.
		ColumnLayoutBean layoutBean = new ColumnLayoutBean(Lists.newArrayList(visibleItems),
				Lists.newArrayList(availableItems));
		return Response.ok(layoutBean).cacheControl(ResponseHelper.noCacheControl)
				.type(MediaType.APPLICATION_JSON).build();
	}

	@POST
	@Path("/config")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveColumnConfig(@PathParam("key") String testPlanKey,
		ColumnLayoutBean layoutBean) {
		logger.debug("Saving user column layout configuration for Test Execution on a Test Plan");

		ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();

		// Only getId of each visible item is used; other bean fields and the available list in the
		// request are ignored. Request order is preserved, so ids x, y, z are saved as [x, y, z].
		List<String> columnIds = Lists.newArrayList(Iterables.transform(layoutBean.getVisibleColumnLayoutItems(),
				new Function<ColumnLayoutItemBean, String>() {
					@Override
					public String apply(ColumnLayoutItemBean layoutItem) {
						return layoutItem.getId();
					}
				}));

		// an empty selection falls back to the default layout
		if (columnIds.isEmpty()) {
			layoutManager.resetColumnLayout(user);
		} else {
			layoutManager.saveColumnLayout(user, columnIds);
		}

		logger.debug("User column layout configuration for Test Execution on a Test Plan saved successfully");
		return Response.ok().cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
	}

	@POST
	@Path("/restore")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response restoreColumnConfig(@PathParam("testPlanKey") String testPlanKey) {
		logger.debug("Restoring user column layout for Test Execution on a Test Plan");

		ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();
		layoutManager.resetColumnLayout(user);

		logger.debug("User column layout for Test Execution on a Test Plan restored from defaults.");
		return Response.ok().cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
	}

}
