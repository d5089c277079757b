/*
 * Builds the entries of a Jira issue tab that shows a test issue's change history grouped by test
 * version. showPanel limits the tab to test issues, and getActions reads the issue's change
 * histories, its test versions and the stored TestChange records, then emits a header action
 * followed by one history action per selected change. The request parameter testVersion picks a
 * single version; without it, every change is listed after an issue-created entry. The sort order
 * comes from the actionOrder parameter or a value remembered in the HTTP session, and the finished
 * action list is sorted with IssueActionComparator.
 */
package com.soldara.raven.issue.tabpanel;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.action.IssueActionComparator;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.changehistory.metadata.HistoryMetadataManager;
import com.atlassian.jira.issue.changehistory.metadata.renderer.HistoryMetadataRenderHelper;
import com.atlassian.jira.issue.history.DateTimeFieldChangeLogHelper;
import com.atlassian.jira.issue.tabpanels.GenericMessageAction;
import com.atlassian.jira.issue.tabpanels.IssueCreatedAction;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel3;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.plugin.profile.UserFormatManager;
import com.atlassian.jira.plugin.userformat.UserFormats;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.DurationFormatterProvider;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.util.velocity.VelocityRequestSession;
import com.atlassian.plugin.util.Assertions;
import com.google.common.collect.Lists;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.testversion.TestVersionBean;
import com.soldara.raven.history.RavenChangeHistoryManager;
import com.soldara.raven.model.TestChange;
import com.soldara.raven.repository.TestChangeRepository;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.enterprise.EnterpriseService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.service.testversion.TestVersionService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DoNotObfuscate
public class TestVersionHistoryIssueTabPanel extends AbstractIssueTabPanel3 {

	private static final Logger LOG = LoggerFactory.getLogger(TestVersionHistoryIssueTabPanel.class);

	private final ChangeHistoryManager changeHistoryManager;
	private final AttachmentManager attachmentManager;
	private final JiraDurationUtils jiraDurationUtils;
	private final CustomFieldManager customFieldManager;
	private final DateTimeFormatterFactory dateTimeFormatterFactory;
	private final DateTimeFieldChangeLogHelper changeLogHelper;
	private final UserFormatManager userFormatManager;
	private final UserFormats userFormats;
	private final I18nHelper i18nHelper;
	private final JiraAuthenticationContext authenticationContext;
	private final AvatarService avatarService;
	private final HistoryMetadataManager historyMetadataManager;
	private final HistoryMetadataRenderHelper historyMetadataRenderHelper;
	private final ApplicationProperties applicationProperties;
	private final VelocityRequestContextFactory requestContextFactory;
	private final TestVersionManager testVersionManager;
	private final TestVersionService testVersionService;
	private final TestChangeRepository testChangeRepository;
	private final RavenIssueTypeService issueTypeService;
	private final EnterpriseService enterpriseService; 

	public TestVersionHistoryIssueTabPanel(
			final ChangeHistoryManager changeHistoryManager,
			final AttachmentManager attachmentManager,
			final CustomFieldManager customFieldManager,
			final DateTimeFormatterFactory dateTimeFormatterFactory,
			final DateTimeFieldChangeLogHelper changeLogHelper,
			final UserFormatManager userFormatManager,
			final UserFormats userFormats,
			final I18nHelper i18nHelper,
			final JiraAuthenticationContext authenticationContext,
			final AvatarService avatarService,
			final HistoryMetadataManager historyMetadataManager,
			final ApplicationProperties applicationProperties,
			final TimeTrackingConfiguration configuration,
			final DurationFormatterProvider provider,
			final EventPublisher publisher,
			final VelocityRequestContextFactory requestContextFactory,
			final TestVersionManager testVersionManager,
			final TestVersionService testVersionService,
			final TestChangeRepository testChangeRepository,
			final RavenIssueTypeService issueTypeService,
			final EnterpriseService enterpriseService) {
		this.changeHistoryManager = changeHistoryManager;
		this.attachmentManager = attachmentManager;
		// Built here rather than injected; the time tracking configuration, duration formatter
		// provider and event publisher are used only for this object and are not kept.
		this.jiraDurationUtils = new JiraDurationUtils(configuration, provider, publisher);
		this.customFieldManager = customFieldManager;
		this.dateTimeFormatterFactory = dateTimeFormatterFactory;
		this.changeLogHelper = changeLogHelper;
		this.userFormatManager = userFormatManager;
		this.userFormats = userFormats;
		this.i18nHelper = i18nHelper;
		this.authenticationContext = authenticationContext;
		this.avatarService = avatarService;
		this.historyMetadataManager = historyMetadataManager;
		// Also built here from the same application properties and i18n helper that are stored
		// alongside it.
		this.historyMetadataRenderHelper = new HistoryMetadataRenderHelper(applicationProperties, i18nHelper);
		this.applicationProperties = applicationProperties;
		this.requestContextFactory = requestContextFactory;
		this.testVersionManager = testVersionManager;
		this.testVersionService = testVersionService;
		this.testChangeRepository = testChangeRepository;
		this.issueTypeService = issueTypeService;
		this.enterpriseService = enterpriseService;
	}

	@Override
	public List<IssueAction> getActions(final GetActionsRequest request) {
		// Any exception thrown while building is logged and turned into an empty list, so the tab
		// shows nothing instead of failing. This includes the assertion below and a duplicate
		// change id in the repository maps.
		try {
			final String actionSortOrder = this.getActionSortOrder();

			final List<ChangeHistory> changeHistories = this.changeHistoryManager.getChangeHistoriesForUser(request.issue(), request.loggedInUser());
			// With no histories visible to the user, the tab gets a single localized message and
			// no header action.
			if (changeHistories.isEmpty()) {
				final GenericMessageAction messageAction = new GenericMessageAction(this.descriptor.getI18nBean()
						.getText("viewissue.nochanges"));
				return Lists.newArrayList(messageAction);
			}
			final List<TestVersionBean> testVersions = this.testVersionService.getVersionsForIssue(request.issue());
			// The code treats the last element as the latest version. An empty list makes
			// Assertions.isTrue throw, which ends in the empty result from the catch.
			Assertions.isTrue("testVersions", !testVersions.isEmpty());
			final TestVersionBean latestTestVersion = testVersions.get(testVersions.size() - 1);

			final Optional<TestVersionBean> filterTestVersion = this.getFilterTestVersion();

			final List<IssueAction> issueActions = Lists.newArrayListWithCapacity(changeHistories.size());
			// The ordering flag is true only when the resolved order is exactly "asc"; a blank
			// order or any other value, such as "desc", gives false.
			final HeaderHistoryIssueAction headerAction = new HeaderHistoryIssueAction(
					this.descriptor, this.i18nHelper, request.issue(),
					StringUtils.isNotBlank(actionSortOrder) ? actionSortOrder.equals("asc") : false,
					filterTestVersion, testVersions);
			issueActions.add(headerAction);
			// A chosen version lists only its own changes, and whether it is the latest is decided
			// by comparing ids; with no choice, every history is listed.
			issueActions.addAll(filterTestVersion.map(testVersion -> this.createChangeHistoryIssueActionsForTestVersion(
					testVersion, changeHistories, request, testVersion.getId() == latestTestVersion.getId()))
					.orElse(this.createChangeHistoryIssueActionsForAllTestVersions(changeHistories, request, latestTestVersion)));
			// The display order is set by the comparator, not by the order in which actions were
			// added.
			Collections.sort(issueActions, new IssueActionComparator());

			return issueActions;
		} catch (Exception e) {
			LOG.error("Error creating history actions for Xray Test History", e);
			return Collections.emptyList();
		}
	}

	private List<IssueAction> createChangeHistoryIssueActionsForTestVersion(
			final TestVersionBean testVersion,
			List<ChangeHistory> changeHistories,
			final GetActionsRequest request,
			final boolean latestVersion) {

		// Only histories that touch a tracked field are kept in the single-version view.
		changeHistories = changeHistories.stream()
				.filter(TestVersionHistoryIssueTabPanel::isSpecChangeHistory)
				.collect(Collectors.toList());

		final Map<Long, TestChange> testChanges;
		// For the latest version the map holds every TestChange of the issue, so changes recorded
		// against other versions are still found and rejected below. Older versions load only
		// their own records.
		if (latestVersion) {
			final List<TestChange> changes = this.testChangeRepository.findByIssueId(request.issue().getId());
			// Collectors.toMap throws IllegalStateException if two records share a change id;
			// getActions catches it.
			testChanges = changes.stream().collect(Collectors.toMap(TestChange::getChangeId, Function.identity()));
		} else {
			final List<TestChange> changes = this.testChangeRepository.findByTestVersionId(testVersion.getId());
			testChanges = changes.stream().collect(Collectors.toMap(TestChange::getChangeId, Function.identity()));
		}

		final List<IssueAction> issueActions = Lists.newArrayListWithCapacity(testChanges.size());

		boolean firstItem = true;
		for (final ChangeHistory changeHistory : changeHistories) {
			final TestChange testChange = testChanges.get(changeHistory.getId());
			// A recorded change counts when its version id equals the selected one, and an
			// unrecorded change counts only for the latest version. For example, history 10
			// recorded for version 2 shows under version 2 only, while unrecorded history 11 shows
			// under the latest.
			if ((testChange != null && testChange.getTestVersion().getID() == testVersion.getId()) ||
					(testChange == null && latestVersion)) {
				// firstItem is true only for the first included history, whatever position it ends
				// up in after sorting.
				issueActions.add(createChangeHistoryIssueAction(changeHistory, request, testVersion, firstItem));
				firstItem = false;
			}
		}

		return issueActions;
	}

	private List<IssueAction> createChangeHistoryIssueActionsForAllTestVersions(
			final List<ChangeHistory> changeHistories,
			final GetActionsRequest request,
			final TestVersionBean currentTestVersion) {
		final List<TestChange> changes = this.testChangeRepository.findByIssueId(request.issue().getId());
		final Map<Long, TestChange> testChanges = changes.stream().collect(Collectors.toMap(TestChange::getChangeId, Function.identity()));

		final List<IssueAction> issueActions = Lists.newArrayListWithCapacity(testChanges.size());

		// The all-versions view starts with the issue-created entry, which the single-version view
		// leaves out.
		issueActions.add(new IssueCreatedAction(descriptor, this.dateTimeFormatterFactory.formatter().forLoggedInUser(),
				this.userFormatManager, this.i18nHelper, this.avatarService, this.authenticationContext, request.issue()));

		boolean firstItem = true;
		for (final ChangeHistory changeHistory : changeHistories) {
			final TestChange testChange = testChanges.get(changeHistory.getId());

			TestVersionBean testVersion = null;
			// A recorded change uses its own stored version converted to a bean, an unrecorded
			// tracked-field change is assigned the latest version, and any other change gets null.
			if (testChange != null || isSpecChangeHistory(changeHistory)) {
				testVersion = testChange == null ? currentTestVersion :
						this.testVersionService.toBean(testChange.getTestVersion());
			}
			// Unlike the filtered view, every history is added here, whatever fields it changed.
			issueActions.add(createChangeHistoryIssueAction(changeHistory, request, testVersion, firstItem));
			firstItem = false;
		}

		return issueActions;
	}

	private TestVersionChangeHistoryIssueAction createChangeHistoryIssueAction(
			final ChangeHistory changeHistory,
			final GetActionsRequest request,
			final TestVersionBean testVersion,
			final boolean firstItem) {

		// Metadata is looked up for the request's remote user, while the date formatter is built
		// for the logged-in user on each call.
		final HistoryMetadataManager.HistoryMetadataResult metadataResult =
				this.historyMetadataManager.getHistoryMetadata(changeHistory, request.remoteUser());
		return new TestVersionChangeHistoryIssueAction(this.descriptor, request.issue(),
				testVersion, changeHistory, firstItem,
				this.attachmentManager, this.jiraDurationUtils, this.customFieldManager,
				this.userFormats, this.dateTimeFormatterFactory.formatter().forLoggedInUser(), this.changeLogHelper,
				metadataResult.getHistoryMetadata(), this.historyMetadataRenderHelper);
	}

	@Override
	public boolean showPanel(ShowPanelRequest request) {
		// Shown only for test issues, and then only when the enterprise check passes or the issue
		// has at least two test versions. A test with one version and no enterprise flag hides the
		// tab.
		return this.issueTypeService.isTest(request.issue()) &&
				(this.enterpriseService.isXrayEnterprise() ||
				this.testVersionManager.getTestVersions(request.issue().getId()).size() > 1);
	}

	private Optional<TestVersionBean> getFilterTestVersion() {
		final VelocityRequestContext requestContext = this.requestContextFactory.getJiraVelocityRequestContext();
		final String testVersionIdStr = requestContext.getRequestParameter("testVersion");
		// A blank value or "-1" means no filter.
		if (StringUtils.isNotBlank(testVersionIdStr) &&
				!testVersionIdStr.equalsIgnoreCase("-1")) {
			try {
				// parseUnsignedInt rejects a minus sign and non-digits. So "7" looks up version 7,
				// while "-2" or "abc" reaches the catch and means no filter.
				final int testVersionId = Integer.parseUnsignedInt(testVersionIdStr);
				return this.testVersionService.findVersionById(testVersionId);
			} catch (NumberFormatException e) {
				return Optional.empty();
			}
		}
		return Optional.empty();
	}

	// Whether any changed field of the history is one of the fields tracked by RavenChangeHistoryManager
	private static boolean isSpecChangeHistory(final ChangeHistory changeHistory) {
		// Matching ignores case, and one matching change item is enough. A history with no change
		// items is never counted.
		return changeHistory.getChangeItems().stream()
				.map(changeItem -> changeItem.getString("field"))
				.filter(field -> Arrays.stream(RavenChangeHistoryManager.a)
						.filter(f -> f.equalsIgnoreCase(field))
						.findAny().isPresent())
				.findAny().isPresent();
	}

	/**
	 * Resolves the order from the request first, then the session, then the application default,
	 * and keeps the session in step with the request.
	 */
	private String getActionSortOrder() {
		final String defaultActionSortOrder = this.applicationProperties.getDefaultBackedString("jira.issue.actions.order");
		final VelocityRequestContext context = this.requestContextFactory.getJiraVelocityRequestContext();

		final String actionSortOrderParam = context.getRequestParameter("actionOrder");
		final VelocityRequestSession session = context.getSession();
		if (StringUtils.isNotBlank(actionSortOrderParam)) {
			// A non-default choice is remembered in the session, so later requests without
			// actionOrder keep it. For example, with default "asc" and parameter "desc", "desc" is
			// stored and returned.
			if (!actionSortOrderParam.equals(defaultActionSortOrder)) {
				session.setAttribute("jira.issue.action.order", actionSortOrderParam);
				return actionSortOrderParam;
			}
			// Choosing the default clears the remembered value, so later requests follow the
			// application default again.
			session.removeAttribute("jira.issue.action.order");
			return defaultActionSortOrder;
		} else {
			String sessionActionSortOrder = (String)session.getAttribute("jira.issue.action.order");
			// With no parameter, a remembered non-blank value wins over the default.
			if (StringUtils.isNotBlank(sessionActionSortOrder)) {
				return sessionActionSortOrder;
			}
			return defaultActionSortOrder;
		}
	}
}
