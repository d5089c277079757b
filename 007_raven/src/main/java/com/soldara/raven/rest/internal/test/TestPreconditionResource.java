/*
 * Serves the REST endpoints under /test/{testkey}/precondition, which list, link, unlink and
 * reorder precondition issues attached to a test issue, optionally scoped to a test version
 * through the testVersionId query parameter. Each handler first validates the keys, issue types
 * and edit permission, then delegates to the link manager, link service or link repository. The
 * GET path builds a paged, sorted and filtered table from the link data set and turns each link
 * row into a bean with rendered conditions and per-user column values. The move path resolves the
 * existing link, then rewrites its rank through the repository.
 */
package com.soldara.raven.rest.internal.test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.MoveBean;
import com.soldara.raven.beans.TestPreConditionAssocResultBean;
import com.soldara.raven.beans.TestPreConditionBean;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.datatable.DataSetFactory;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.datatable.DataTableResult;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.layout.columns.test.TestPreConditionColumnLayoutItemRenderer;
import com.soldara.raven.layout.columns.test.TestPreConditionColumnLayoutManager;
import com.soldara.raven.layout.columns.test.TestSetFieldColumnItemTwo;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.repository.IssueLinkRepository;
import com.soldara.raven.rest.internal.AbstractDataTableResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.LinkQueryResult;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.TextUtils;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.StringEscapeUtils;

@Path("/test/{testkey}/precondition")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class TestPreconditionResource extends AbstractDataTableResource {
	/**
	 * Pairs each column name the client may sort or filter on with the column index used by
	 * applySortColumns and applyFilterColumns.
	 */
	private static final ColumnDefinition[] SORT_COLUMNS = new ColumnDefinition[]{
		new ColumnDefinition("key",0),
		new ColumnDefinition("summary",1),
		new ColumnDefinition("conditions",2)
	};
	private final RavenIssueLinkManager issueLinkManager;
	private final RavenIssueLinkService issueLinkService;
	private final IssueLinkRepository issueLinkRepository;
	private final RavenIssueTypeService issueTypeService;
	private final RavenCustomFieldValueProvider customFieldValueProvider;
	private final IssueManager issueManager;
	private final I18nHelper i18n;
	/**
	 * Has the same type as customFieldValueProvider but is injected separately; it is only used to
	 * read precondition conditions when the table is built.
	 */
	private final RavenCustomFieldValueProvider textValueProvider;
	private final DataSetFactory dataSetFactory;
	private final TestPreConditionColumnLayoutManager columnLayoutManager;
	private final TestPreConditionColumnLayoutItemRenderer columnItemRenderer;
	private final PermissionService permissionService;
	private final TestVersionManager testVersionManager;

	public TestPreconditionResource(
		RavenIssueLinkManager issueLinkManager,
		RavenIssueLinkService issueLinkService,
		IssueLinkRepository issueLinkRepository,
		RavenIssueTypeService issueTypeService,
		IssueManager issueManager,
		RavenCustomFieldValueProvider customFieldValueProvider,
		I18nHelper i18n,
		RavenCustomFieldValueProvider textValueProvider,
		LicenseService service,
		DataSetFactory dataSetFactory,
		TestPreConditionColumnLayoutManager columnLayoutManager,
		TestPreConditionColumnLayoutItemRenderer columnItemRenderer,
		IssueSearcher searcher,
		PermissionService permissionService,
		TestVersionManager testVersionManager
	) {
		// The license service and issue searcher go only to the superclass; this class keeps no
		// reference to them.
		super(service, searcher);
		this.issueLinkManager = issueLinkManager;
		this.issueLinkService = issueLinkService;
		this.issueLinkRepository = issueLinkRepository;
		this.issueManager = issueManager;
		this.customFieldValueProvider = customFieldValueProvider;
		this.i18n = i18n;
		this.issueTypeService = issueTypeService;
		this.textValueProvider = textValueProvider;
		this.dataSetFactory = dataSetFactory;
		this.columnItemRenderer = columnItemRenderer;
		this.columnLayoutManager = columnLayoutManager;
		this.permissionService = permissionService;
		this.testVersionManager = testVersionManager;
	}

	@GET
	public Response getPreconditions(@PathParam("testkey") final String testKey,@QueryParam("testVersionId") final Integer testVersionId) {
		// Only a missing key is rejected here; an empty key is not caught until the issue lookup
		// fails and produces 404 below.
		if (testKey == null) {
			final String text = i18n.getText("view-issue-test-precondition-section.testkey-required");
			return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, text);
		}

		Issue issue = issueManager.getIssueObject(testKey);

		// A missing issue and an issue of a non-test type both give the same 404 text.
		if(issue == null || issueTypeService.getIssueTypeDef(issue.getIssueType()) != RavenIssueType.TEST) {
			final String text = i18n.getText("view-issue-test-precondition-section.testnotfound",testKey);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, text);
		}

		// Request parameters are applied to fresh options first so that the client's sort column
		// names can be mapped through SORT_COLUMNS; filter columns are mapped afterwards on the
		// same options object.
		DataTableOptions options = applySortColumns(applyRequestParameters(new DataTableOptions()),SORT_COLUMNS); 
		DataWrapperBean<TestPreConditionBean> beans = buildPreConditionsTable(issue,testVersionId,applyFilterColumns(options, SORT_COLUMNS));
		return Response.ok(beans).cacheControl(ResponseHelper.noCacheControl).build();
	}

	@POST
	public Response addPreconditions(@PathParam("testkey") final String testKey, @QueryParam("testVersionId") Integer testVersionId, final String[] keys) {
		//build response beans
		final List<TestPreConditionBean> beans = new ArrayList<>();

		//validate parameter:
		if (keys == null || keys.length == 0 || testKey == null || testKey.length() == 0) {
			final String text = i18n.getText("view-issue-test-precondition-section.error.precondition-and-key-required");
			return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, text);
		}
		// getIssueObject can return null for an unknown key; the isTest check is relied on to
		// reject that case as well as non-test issues.
		final MutableIssue testIssue = issueManager.getIssueObject(testKey);
		if (!issueTypeService.isTest(testIssue)) {
			final String text = i18n.getText("view-issue-test-precondition-section.testnotfound",testKey);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, text);
		}

		// A user without edit permission gets 401 rather than 403.
		if (!permissionService.canEditIssue(testIssue)) {
			final String text = i18n.getText("common.error.issue.permission",testKey);
			return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, text);
		}

		final List<String> errors = new ArrayList<>();
		final List<Issue> preconditions = new ArrayList<>();
		final ApplicationUser user = UserUtil.getLoggedInUser();
		// Chooses the test type that every precondition must match. With a version id whose
		// version is found, that version's stored type is used, and a null stored type becomes
		// NONE. With no id, or an id that finds nothing, the test issue's own kind is used.
		final TestType mainType = Optional.ofNullable(testVersionId)
			.flatMap(testVersionManager::findTestVersion)
			.map(this::resolveType)
			.orElseGet(() -> customFieldValueProvider.getTestKind(testIssue));

		// Per-key problems do not abort the request; they are collected as messages and returned
		// with status 200 next to the beans for the links that were created.
		for (String preconditionKey : keys) {
			Issue precondIssue = issueManager.getIssueObject(preconditionKey);
			//input precondIssue type validation
			if (!issueTypeService.isPreCondition(precondIssue)) {
				errors.add(i18n.getText("view-issue-test-precondition-section.preconditionnotfound",preconditionKey));
			} else {
				TestType preconType = customFieldValueProvider.getPreconditionKind(precondIssue);
				// Kinds are compared by identity, so for example a CUCUMBER precondition on a test
				// whose resolved type is NONE is reported as a type mismatch and not linked.
				if (preconType != mainType) {
					String msg = i18n.getText("view-issue-test-precondition-section.preconditiontypediff",precondIssue.getKey(),
												preconType.getDescriptor().getDisplayName(),mainType.getDescriptor().getDisplayName());
					errors.add(msg);
				} else if (issueLinkManager.getTestPreCondIssueLink(testIssue, testVersionId, precondIssue) == null) {
					preconditions.add(precondIssue);
				}
			}
		}

		// All accepted preconditions are linked in one service call after validation, so one bad
		// key never blocks the others from being linked.
		List<Pair<Issue, TestPreCondLink>> preCondLinks = issueLinkService.createPreCondLinks(testIssue, testVersionId, preconditions);
		if(preCondLinks != null){
			// Beans are only built for non-null pairs returned by the service, so the response
			// lists just the links that were actually created.
			preCondLinks.stream().filter(Objects::nonNull).forEach(pair -> 
				addPreConditionBean(beans, user, pair.getLeft(), pair.getRight()));
		}
		return Response.ok().entity(new TestPreConditionAssocResultBean(beans,null,errors)).type(MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Maps a version's stored test type to the TestType enum through a Long value; a null stored
	 * type yields NONE.
	 */
	private TestType resolveType(TestVersion testVersion) {
		return Optional.ofNullable(testVersion.getTestType())
							.map(Long::valueOf)
							.map(TestType::forValue)
							.orElse(TestType.NONE);
	}

	@SuppressWarnings("deprecation")
	private void addPreConditionBean(List<TestPreConditionBean> beans, ApplicationUser user, Issue precondIssue, RavenIssueLink link) {
		String pConditions = "";
		String pConditionsViewHtml = "";
		// Reads the conditions straight from the custom field; if that field is not configured,
		// the text stays the empty string.
		CustomField customFieldObject = CustomFieldUtil.getCustomField(CustomFieldKey.PRECONDITION_CONDITIONS);
		if (customFieldObject != null) {
			pConditions = (String)precondIssue.getCustomFieldValue(customFieldObject);
		}

		WikiFieldBean preconditionsField;
		// Cucumber conditions are HTML-escaped raw text, while other kinds are rendered as wiki
		// markup to HTML, so the two kinds reach the client in different HTML forms.
		if(customFieldValueProvider.getPreconditionKind(precondIssue) == TestType.CUCUMBER) {
			preconditionsField = new WikiFieldBean(pConditions, StringEscapeUtils.escapeHtml4(pConditions));
		} else {
			preconditionsField = new WikiFieldBean(pConditions, TextUtils.renderWikiFieldToHTML(pConditions));
		}

		// Column layout is per user, so the visible columns and the values rendered for them
		// follow the current user's layout.
		ColumnLayout preConditionsColumnLayout = columnLayoutManager.getColumnLayout(user);
		Map<String,String> valuesToRender = new HashMap<>();

		//get all column items: both static and custom items
		for(TestSetFieldColumnItemTwo item : Iterables.filter(preConditionsColumnLayout.getVisibleColumnLayoutItems(),TestSetFieldColumnItemTwo.class)){
			String value = columnItemRenderer.renderValue(item,precondIssue);
			//value exists either if its a custom field or a static field
			valuesToRender.put(item.getId(), value);
		}
		// The sixth argument here is the empty pConditionsViewHtml, in the slot where
		// buildPreConditionsTable passes the precondition type label.
		beans.add(new TestPreConditionBean(precondIssue.getId(),link.getRank(),precondIssue.getKey(),precondIssue.getSummary(),preconditionsField,pConditionsViewHtml, valuesToRender));

	}

	@DELETE
	public Response removePreconditions(@PathParam("testkey") String testKey, @QueryParam("preconditionKey") List<String> preconditionKey,@QueryParam("testVersionId") final Integer testVersionId) {
		// Both the test key and at least one preconditionKey query value are required.
		if(testKey == null || testKey.length() == 0 || preconditionKey == null || preconditionKey.isEmpty()) {
			final String text = i18n.getText("view-issue-test-precondition-section.error.precondition-and-key-required");
			return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, text);
		}
		MutableIssue testIssue  = issueManager.getIssueObject(testKey);
		if(!issueTypeService.isTest(testIssue)) {
			final String text = i18n.getText("view-issue-test-precondition-section.testnotfound",testKey);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, text);
		}

		if (!permissionService.canEditIssue(testIssue)) {
			final String text = i18n.getText("common.error.issue.permission",testKey);
			return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, text);
		}

		final List<Issue> preconditions = new ArrayList<>();
		// Validation is all-or-nothing: the first key that is missing or not a precondition
		// returns 404 before any link call is made.
		for(String key : preconditionKey) {
			Issue issue = issueManager.getIssueObject(key);
			if(issue == null || issueTypeService.getIssueTypeDef(issue.getIssueType()) != RavenIssueType.PRECONDITION)  {
				final String text = i18n.getText("view-issue-test-precondition-section.preconditionnotfound",key);
				return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, text);
			}
			preconditions.add(issue);
		}

		// Hands the test, version id and resolved precondition issues to the link service's
		// addPreCondLinks.
		issueLinkService.addPreCondLinks(testIssue, testVersionId, preconditions);

		return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
	}

	@POST
	@Path("{preconditionKey}/move")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response movePrecondition(@PathParam("testkey") String testKey, @PathParam("preconditionKey") String preconditionKey,@QueryParam("testVersionId") final Integer testVersionId,
			MoveBean bean) {
		// Empty keys pass this check; an empty test key then fails the isTest check below with
		// 404.
		if (testKey == null || preconditionKey == null) {
			return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Test and Pre-Condition keys are required.");
		}

		MutableIssue issue = issueManager.getIssueObject(testKey);

		if(!issueTypeService.isTest(issue)) {
			final String text = i18n.getText("view-issue-test-precondition-section.testnotfound",testKey);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, text);
		}

		if (!permissionService.canEditIssue(issue)) {
			final String text = i18n.getText("common.error.issue.permission",testKey);
			return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, text);
		}

		MutableIssue precondIssue = issueManager.getIssueObject(preconditionKey);
		if(!issueTypeService.isPreCondition(precondIssue)) {
			final String text = i18n.getText("view-issue-test-precondition-section.preconditionnotfound",preconditionKey);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, text);
		}

		// does it already exist?
		TestPreCondLink link = issueLinkManager.getTestPreCondIssueLink(issue, testVersionId,precondIssue);
		if(link == null) {
			final String text = i18n.getText("view-issue-test-precondition-section.linknotfound",testKey,preconditionKey);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, text);
		}

		return applyMove(bean, issue, testVersionId, link);
	}

	/**
	 * Fetches the links from the test to unarchived precondition issues for the version, lets the
	 * data set page, sort and filter them, then maps each row to a bean.
	 */
	private DataWrapperBean<TestPreConditionBean> buildPreConditionsTable(final Issue testIssue,final Integer testVersionId,final DataTableOptions options) {
		LinkQueryResult result = issueLinkManager.getPreCondLinksWithOutwardUnarchivedIssues(testIssue, testVersionId);
		// Appends rank ascending to the sort columns already taken from the request.
		options.addSortColumn("rank","asc");
		DataTableResult dataTableResult = dataSetFactory.getPreConditionLinkDataSet().query(options, result.getLinks());
		// Iterables.transform is lazy; the Lists.newArrayList call below forces it, so every row
		// is resolved and rendered exactly once, at that point.
		Iterable<TestPreConditionBean> transform = Iterables.transform(dataTableResult.getRows(),new Function<RavenIssueLink, TestPreConditionBean>() {
			@SuppressWarnings("deprecation")
			@Override
			public TestPreConditionBean apply(@Nullable RavenIssueLink issueLink) {
				// Each row reloads the target issue by its id so that its kind, conditions, key
				// and summary can be read.
				Issue precondIssue = issueManager.getIssueObject(issueLink.getTargetIssue());
				TestType preconditionType = customFieldValueProvider.getPreconditionKind(precondIssue);

				WikiFieldBean preconditionsField;
				String conditions = textValueProvider.getPreconditionConditions(precondIssue);
				if(preconditionType == TestType.CUCUMBER) {
					preconditionsField = new WikiFieldBean(conditions, StringEscapeUtils.escapeHtml4(conditions));
				} else {
					preconditionsField = new WikiFieldBean(conditions, TextUtils.renderWikiFieldToHTML(conditions));
				}
				// The current user is fetched again for every row to look up the column layout.
				ApplicationUser user = ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();
				ColumnLayout preConditionsColumnLayout = columnLayoutManager.getColumnLayout(user);
				Map<String,String> valuesToRender = new HashMap<>();

				//get all column items: both static and custom items
				for(TestSetFieldColumnItemTwo item : Iterables.filter(preConditionsColumnLayout.getVisibleColumnLayoutItems(),TestSetFieldColumnItemTwo.class)){
					String value = columnItemRenderer.renderValue(item,precondIssue);
					//value exists either if its a custom field or a static field
					valuesToRender.put(item.getId(), value);
				}
				// In this path the sixth argument is the precondition type's label.
				return new TestPreConditionBean(precondIssue.getId(),issueLink.getRank(),
													precondIssue.getKey(),precondIssue.getSummary(),
													preconditionsField,preconditionType.getLabel(),
													valuesToRender);
			}
		});

		// Echo, total count, filtered count, page length and start position let the client page
		// through the table; additional data from the link query is passed through unchanged.
		return new DataWrapperBean<>(getEcho(), 
				dataTableResult.getTotal(), dataTableResult.getFiltered(),
				options.getPositionLength(), dataTableResult.getStartPosition(), 
				Lists.newArrayList(transform), 
				result.getAdditionalData()
		);
	}

	/**
	 * Only the first non-null field is used, in the order index, position, after, before. If none
	 * is set, or the after/before target exists but is not linked, no rank changes and the result
	 * is still 200.
	 */
	private Response applyMove(MoveBean bean, Issue source, Integer testVersionId, TestPreCondLink currentLink) {
		if(bean.getIndex() != null) { 
			setRank(currentLink,bean.getIndex());
		} else if(bean.getPosition() != null) {
			moveByPosition(bean, currentLink);
		} else if(bean.getAfter() != null) {
			// The after and before references carry a path whose last segment is taken as the
			// issue key.
			final String key = lastPathSegment(bean.getAfter().getPath());
			MutableIssue targetIssue = issueManager.getIssueObject(key);
			if(targetIssue == null) {
				final String text = i18n.getText("view-issue-test-precondition-section.preconditionnotfound", key);
				return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, text);
			}
			TestPreCondLink targetLink = issueLinkManager.getTestPreCondIssueLink(source, testVersionId,targetIssue);
			// For example, current rank 5 and target rank 2 gives 3, one past the target; current
			// rank 2 and target rank 5 gives 5, the target's own rank.
			if(targetLink != null) {
				final int exeRank = currentLink.getRank();
				final int refRank = targetLink.getRank();
				setRank(currentLink, (refRank < exeRank) ? (refRank+1): refRank);
			}
		} else if(bean.getBefore() != null) {
			final String key = lastPathSegment(bean.getBefore().getPath());
			MutableIssue targetIssue = issueManager.getIssueObject(key);
			if(targetIssue == null) {
				final String text = i18n.getText("view-issue-test-precondition-section.preconditionnotfound", key);
				return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, text);
			}
			TestPreCondLink targetLink = issueLinkManager.getTestPreCondIssueLink(source, testVersionId,targetIssue);
			// For example, current rank 2 and target rank 5 gives 4; current rank 5 and target
			// rank 2 gives 2, the target's own rank.
			if(targetLink != null) {
				final int exeRank = currentLink.getRank();
				final int refRank = targetLink.getRank();
				setRank(currentLink, (refRank > exeRank) ? (refRank-1): refRank);
			}
		}

		return Response.ok().build();
	}

	/**
	 * Writes the new rank for the link by its id, always with the TEST_PRECONDITION link type.
	 */
	private void setRank(RavenIssueLink link, Integer newRank) {
		issueLinkRepository.updateRank(link.getID(), newRank, RavenIssueLinkType.TEST_PRECONDITION);
	}

	/**
	 * Earlier and Later move the rank by one step, so rank 3 becomes 2 or 4; at rank 1, Earlier
	 * passes 0 to updateRank.
	 */
	private void moveByPosition(MoveBean bean, TestPreCondLink link) {
		int rank = link.getRank();
		switch(bean.getPosition()) {
			case Earlier:
				issueLinkRepository.updateRank(link.getID(), rank - 1, RavenIssueLinkType.TEST_PRECONDITION);
				break;
			case Later:
				issueLinkRepository.updateRank(link.getID(), rank + 1, RavenIssueLinkType.TEST_PRECONDITION);
				break;
			case First:
				issueLinkRepository.updateRank(link.getID(), 1, RavenIssueLinkType.TEST_PRECONDITION);
				break;
			case Last:
				// Last takes the rank of the final link that the repository returns for the same
				// test and version, and assigns that rank to the moved link.
				RavenIssueLink l = (RavenIssueLink) Iterables.getLast(issueLinkRepository.getTestPreCondLinks(link.getSourceIssue(),link.getTestVersionId()));
				if(l != null) {
					issueLinkRepository.updateRank(link.getID(), l.getRank(), RavenIssueLinkType.TEST_PRECONDITION);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the text after the last slash, so "/rest/issue/ABC-1" gives "ABC-1"; a path with no
	 * slash is returned whole, because lastIndexOf gives -1 and the substring starts at 0.
	 */
	private String lastPathSegment(final String path) {
		return path.substring(path.lastIndexOf('/')+1);
	}
}
