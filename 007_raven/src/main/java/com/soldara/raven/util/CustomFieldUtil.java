package com.soldara.raven.util;

import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.issue.customfields.impl.ImportIdLinkCFType;
import com.atlassian.jira.issue.customfields.impl.ReadOnlyCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.renderer.RenderableField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.google.common.collect.Sets;
import com.soldara.raven.beans.AssigneeBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.dao.JiraEntitiesDAO;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class CustomFieldUtil {

	private CustomFieldUtil() {}

	/**
	 * Get custom field to use for a given key
	 * 
	 * @param customFieldKey
	 * @return CustomField instance by given key 
	 * 
	 */
	public static CustomField getCustomField(final CustomFieldKey customFieldKey) {
		// Returns null both when no id is stored for the key and when the stored id no longer
		// matches a field.
		final CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();

		final String id = getStoredCustomFieldId(customFieldKey);
		if (id != null) {
			return customFieldManager.getCustomFieldObject(id);
		}
		return null;
	}

	/**
	 * Get custom field id to use for a given key
	 * 
	 * @param customFieldKey
	 * @return A String safely containing the fields id
	 */
	public static Optional<String> getCustomFieldId(final CustomFieldKey customFieldKey) {
		return getCustomFieldSafe(customFieldKey).map(RenderableField::getId);
	}

	/**
	 * Get custom field for a given key, wrapped in Optional
	 * 
	 * @param customFieldKey
	 * @return Optional of the CustomField
	 */
	public static Optional<CustomField> getCustomFieldSafe(final CustomFieldKey customFieldKey) {
		return Optional.ofNullable(getCustomField(customFieldKey));
	}

	/**
	 * Get custom field definition from custom field instance
	 * 
	 * @param customField
	 * @return CustomFieldKey
	 */
	public static CustomFieldKey getCustomFieldDef(final CustomField customField) {
		// Linear scan over every key, resolving each stored field; returns null when no key maps
		// to this field's id.
		for (final CustomFieldKey customFieldKey : CustomFieldKey.values()) {
			final CustomField keyField = getCustomField(customFieldKey);
			if (keyField != null && keyField.getId().equals(customField.getId())) {
				return customFieldKey;
			}
		}
		return null;
	}

	/**
	 * Get custom field id to use for a given key
	 * 
	 * Searches in {@link RavenProperties}
	 * 
	 * @param customFieldKey
	 * @return stored custom field id for the key
	 */
	public static String getStoredCustomFieldId(final CustomFieldKey customFieldKey) {
		return RavenProperties.get(customFieldKey.getPropertyKey());
	}
	
	/**
	 * Store custom field id to use for a given key
	 * 
	 * Use {@link RavenProperties}
	 * 
	 * @param customFieldKey
	 * @param value
	 */
	public static void storeCustomFieldId(final CustomFieldKey customFieldKey, final String value) {
		RavenProperties.set(customFieldKey.getPropertyKey(), value);
	}

	/**
	 * 
	 * @param issue
	 * @param customField
	 * @return The field layout item of a custom field
	 */
	public static FieldLayoutItem getFieldLayoutItem(final Issue issue, final CustomField customField) {
		final FieldLayoutManager fieldLayoutManager = ComponentAccessor.getFieldLayoutManager();
		FieldLayout layout = fieldLayoutManager.getFieldLayout(issue);
		// The default layout is not returned with an id, so the editable default layout is loaded
		// to look up the item.
		if (layout.getId() == null) {
			/* null layoutId means that it is a "default field layout" */
			layout = fieldLayoutManager.getEditableDefaultFieldLayout();
		}
		return layout.getFieldLayoutItem(customField.getId());
	}

	/**
	 * @return true if the given custom field is present in the field screen for
	 *         the given issue
	 */
	public static boolean isCustomFieldOnScreen(final IssueContext issueContext, final CustomField customField,
			final FieldScreen fieldScreen) {
		/* Check if not read-only */
		if (!(customField.getCustomFieldType() instanceof ReadOnlyCFType)
				&& !(customField.getCustomFieldType() instanceof ImportIdLinkCFType)) {
			// A concrete issue is checked by its own visibility and config; a bare context by
			// project and issue type.
			if (issueContext instanceof Issue) {
				if (!issueHasCustomField((Issue) issueContext, customField, false)) {
					return false;
				}
			} else {
				if (!isCustomFieldInContext(issueContext, customField)) {
					return false;
				}
			}
			/* Check if field is present on the field screen */
			boolean foundCustomField = false;
			final Iterator<FieldScreenTab> tabIterator = fieldScreen.getTabs().iterator();
			// Stops at the first tab item whose field id matches.
			while (tabIterator.hasNext() && !foundCustomField) {
				final Iterator<FieldScreenLayoutItem> itemIterator = tabIterator.next().getFieldScreenLayoutItems()
						.iterator();
				while (itemIterator.hasNext() && !foundCustomField) {
					final FieldScreenLayoutItem item = itemIterator.next();
					if (customField.getId().equals(item.getFieldId())) {
						foundCustomField = true;
					}
				}
			}
			return foundCustomField;
		}
		return false;
	}

	/**
	 * @param issue
	 *            containing the custom field, may be <code>null</code>.
	 * @param customField
	 *            the custom field, not <code>null</code>.
	 * @param allowCreateIssueOperation
	 *            whether to allow ignore the defined configurations when the issue
	 *            is <code>null</code>
	 * @return true if the custom field is part of the issue.
	 */
	public static boolean issueHasCustomField(final Issue issue, final CustomField customField, boolean allowCreateIssueOperation) {
		//check if custom field hidden
		FieldVisibilityManager fieldVisibilityManager = ComponentAccessor
				.getOSGiComponentInstanceOfType(FieldVisibilityManager.class);
		
		// When the visibility component cannot be resolved, the hidden check is skipped.
		if (fieldVisibilityManager != null) {
			if (fieldVisibilityManager.isFieldHidden(customField.getId(), issue)) {
				return false;
			}
		}
	    
		// With allowCreateIssueOperation true, a field that is not hidden is accepted even with no
		// relevant config.
		FieldConfig relevantConfig = customField.getRelevantConfig(issue);
	    /* a null issue will indicate we are checking against default configured field context when on Issue creation */
		return (allowCreateIssueOperation || relevantConfig != null);
	}

	/**
	 * @param context
	 *            in which custom field is being checked
	 * @param customField
	 *            the custom field, not <code>null</code>
	 * @return true if the custom field in within the given issue context, false
	 *         otherwise
	 */
	public static boolean isCustomFieldInContext(final IssueContext context, final CustomField customField) {		
		FieldVisibilityManager fieldVisibilityManager = ComponentAccessor
				.getOSGiComponentInstanceOfType(FieldVisibilityManager.class);
		
		//check if custom field hidden
		if (fieldVisibilityManager != null) {
			if (fieldVisibilityManager.isFieldHidden(context.getProjectId(), customField.getId(),
					context.getIssueTypeId())) {
				return false;
			}
		}
		
		return customField.getRelevantConfig(context) != null;
	}

	/**
	 * The issue must be a MutableIssue or the cast fails; the old value is read before the
	 * in-memory value is replaced so the change holder records old and new values.
	 */
	public static void updateCustomFieldValue(final CustomField customField, final Issue issue, final Object value) {
		FieldLayoutItem fieldLayoutItem = getFieldLayoutItem(issue, customField);
		ModifiedValue modifiedValue = new ModifiedValue(issue.getCustomFieldValue(customField), value);
		((MutableIssue) issue).setCustomFieldValue(customField, value);
		customField.updateValue(fieldLayoutItem, issue, modifiedValue, new DefaultIssueChangeHolder());
	}
	
	public static List<AssigneeBean> getCustomFieldsOfTypeUser(final Issue issue, final CustomFieldManager customFieldManager,
			final AvatarService avatarService, final I18nHelper i18nHelper) throws UserNotFoundException {
		// No logged-in user means no avatar lookups can be made, so the call fails instead of
		// returning a partial list.
		final Optional<ApplicationUser> loggedUser = UserUtil.getLoggedInUserOpt();
		if(!loggedUser.isPresent()) {
			throw new UserNotFoundException(i18nHelper.getText("raven.testruns.error.assignee-not-found"));
		}
		final ApplicationUser loggedInUser = loggedUser.get();
		final List<AssigneeBean> fieldAssignees = getFieldUserInstances(i18nHelper, issue, avatarService, loggedInUser);
		
		// Collected into a set, so the order of custom-field entries in the result is not defined.
		final Set<CustomField> userCustomFields = customFieldManager.getCustomFieldObjects(issue).stream()
				.filter(cf -> cf.getCustomFieldType() instanceof UserCFType)
				.collect(Collectors.toSet());
		
		// Only user fields currently holding an ApplicationUser are listed; empty fields are
		// dropped.
		final List<AssigneeBean> customUserFields = userCustomFields.stream()
				.map(cf -> Pair.of(cf, cf.getValue(issue)))
				.filter(cf -> Objects.nonNull(cf.getKey()))
				.filter(cfValue -> Objects.nonNull(cfValue.getValue()))
				.filter(cfValue -> cfValue.getValue() instanceof ApplicationUser)					
				.map(cfValue -> Pair.of(cfValue.getKey(), ClassUtil.cast(cfValue.getValue(), ApplicationUser.class)))					
				.map(cfValue -> AssigneeBean.builder()
						.withCustomFieldId(cfValue.getKey().getId())
						.withCustomFieldName(cfValue.getKey().getNameKey())
						.withKey(cfValue.getValue().getDisplayName())
						.withImgURL(avatarService.getAvatarURL(loggedInUser, cfValue.getValue()))
						.build())
				.collect(Collectors.toList());
						
		// Built-in assignee and reporter entries always come before custom user fields.
		return Stream.concat(fieldAssignees.stream(),  customUserFields.stream()).collect(Collectors.toList());
	}
	
	public static List<AssigneeBean> getCustomFieldsOfTypeUserBulk(final String testIssueKey,
			final CustomFieldManager customFieldManager, final RavenIssueTypeService ravenIssueTypeService,
			final IssueManager issueManager, final I18nHelper i18nHelper) {
		
		// Uses the test issue's project together with the Test issue type to list fields that
		// could apply, without values.
		final Long testProjectId = issueManager.getIssueObject(testIssueKey).getProjectId();
		
		// Returns an empty list when the Test issue type cannot be resolved, so assignee and
		// reporter are also left out.
		return ravenIssueTypeService.safeGetIssueType(RavenIssueType.TEST)
				.map(IssueConstant::getId)
				.map(testIssueTypeId -> getUserFieldsInstances(customFieldManager,
						testProjectId, testIssueTypeId, i18nHelper))
				.orElseGet(Collections::emptyList);
	}
	
	private static List<AssigneeBean> getUserFieldsInstances(final CustomFieldManager customFieldManager,
			final Long testProjectId, final String testIssueTypeId, final I18nHelper i18nHelper) {
		
		final List<AssigneeBean> fieldAssignees = getFieldUserInstancesBulk(i18nHelper);
		
		final List<AssigneeBean> customUserFields = customFieldManager.getCustomFieldObjects(testProjectId, testIssueTypeId)
				.stream()
				.filter(cf -> cf.getCustomFieldType() instanceof UserCFType)				
				.map(cf -> AssigneeBean.builder()
						.withCustomFieldId(cf.getId())
						.withCustomFieldName(cf.getName())
						.build())
				.collect(Collectors.toList());
						
		return Stream.concat(fieldAssignees.stream(),  customUserFields.stream()).collect(Collectors.toList());
	}
	
	private static List<AssigneeBean> getFieldUserInstances(final I18nHelper i18nHelper, final Issue issue, final AvatarService avatarService,
			final ApplicationUser loggedUser) {
		
		final List<AssigneeBean> fieldAssignees = new ArrayList<>();
		
		if(issue.getAssignee() != null) {
			final String assigneeText = i18nHelper.getText("common.label.test-assignee");
			fieldAssignees.add(AssigneeBean.builder()
					.withCustomFieldId("\u241eassignee\u241e")
					.withCustomFieldName(assigneeText)
					.withKey(issue.getAssignee().getDisplayName())
					.withImgURL(avatarService.getAvatarURL(loggedUser, issue.getAssignee()))
					.build());
		}
		
		if(issue.getReporter() != null) {
			final String reporterText = i18nHelper.getText("common.label.test-reporter");
			fieldAssignees.add(AssigneeBean.builder().withCustomFieldId("\u241ereporter\u241e")
					.withCustomFieldName(reporterText)
					.withKey(issue.getReporter().getDisplayName())
					.withImgURL(avatarService.getAvatarURL(loggedUser, issue.getReporter()))
					.build());
		}
		
		return fieldAssignees;
	}
	
	/**
	 * Bulk entries carry only id and label, since there is no issue to read users from.
	 */
	private static List<AssigneeBean> getFieldUserInstancesBulk(final I18nHelper i18nHelper){
		final String assigneeText = i18nHelper.getText("common.label.test-assignee");
		final String reporterText = i18nHelper.getText("common.label.test-reporter");
		final AssigneeBean assignee = AssigneeBean.builder().withCustomFieldId("\u241eassignee\u241e")
				.withCustomFieldName(assigneeText).build();
		final AssigneeBean reporter = AssigneeBean.builder().withCustomFieldId("\u241ereporter\u241e")
				.withCustomFieldName(reporterText).build();
		return Arrays.asList(assignee, reporter);
	}
	
	public static Optional<String> getUserCustomFieldValue(final Issue issue, final String customFieldId,
			final CustomFieldManager customFieldManager) {

		final CustomField customField = customFieldManager.getCustomFieldObject(customFieldId);
		if(Objects.isNull(customField)) {
			return Optional.empty();
		}
		
		// A null value maps to the unassigned marker; a non-user value gives empty, so callers can
		// tell the cases apart.
		final Object customFieldValue = customField.getValue(issue);
		if(Objects.isNull(customFieldValue)) {
			return Optional.of("\u241eunassigned\u241e");
		}
		if(customFieldValue instanceof ApplicationUser) {
			return Optional.of(((ApplicationUser)customFieldValue).getKey());
		}
	
		return Optional.empty();
	}
	
	/**
	 * Gets all the options defined for a {@link CustomField} regardless of
	 * Context and flattens the List of <code>Option</code> into a <code>Set</code>
	 * (Empty set if unable to get CF definition)
	 * 
	 * @param customFieldDef
	 * @return A separate set containing all the options defined for a
	 *         {@link CustomField}, or an empty set.
	 */
	public static Set<Option> getAllCustomFieldOptions(final CustomFieldKey customFieldDef) {
		final CustomField customField = getCustomField(customFieldDef);
		if (customField == null) {
			return Collections.emptySet();
		}

		final ProjectManager pm = ComponentAccessor.getProjectManager();
		final JiraEntitiesDAO jiraEntitiesDAO = ComponentAccessor.getOSGiComponentInstanceOfType(JiraEntitiesDAO.class);
		// Every project is visited so options from all field contexts are gathered; null project
		// ids are skipped.
		final List<ProjectContext> allIssueContext = jiraEntitiesDAO.getProjectIds().stream()
				.filter(Objects::nonNull).map(id -> new ProjectContext(id, pm)).collect(Collectors.toList());

		return allIssueContext.stream()
				.map(ic -> customField.getOptions("", ic)).filter(Objects::nonNull)
				.map(Options::getRootOptions).filter(CollectionUtils::isNotEmpty).flatMap(Collection::stream)
				.collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet)); // Make it readonly
	}
	
	/**
	 * Gets all the options' values defined for a {@link CustomField} regardless of
	 * Context and flattens the List of <code>Option</code> into a <code>Set</code>,
	 * this returns the "Option.getValue" (Empty set if unable to get CF definition)
	 * 
	 * @param customFieldDef
	 * @return A separate set containing all the options defined for a
	 *         {@link CustomField}, or an empty set.
	 */
	public static Set<String> getAllCustomFieldOptionValues(final CustomFieldKey customFieldDef) {
		return getAllCustomFieldOptions(customFieldDef).stream().map(Option::getValue).filter(StringUtils::isNotBlank)
				.collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet)); // Make it readonly
	}

	/**
	 * @return a Set of the ids of the Test related custom fields. Should
	 *         not return null
	 */
	public static Set<String> getXrayTestRelatedCustomFields() {

		final Set<CustomFieldKey> fieldRemovalSet = Sets.newHashSet();
		fieldRemovalSet.add(CustomFieldKey.TEST_PRECONDITION);
		fieldRemovalSet.add(CustomFieldKey.TEST_TESTSETS);
		fieldRemovalSet.add(CustomFieldKey.TEST_TESTPLAN);
		fieldRemovalSet.add(CustomFieldKey.TEST_REPOSITORY_PATH);
		// Keys with no stored field are skipped, so the set can be smaller than four or empty.
		return Collections.unmodifiableSet(fieldRemovalSet.stream().map(CustomFieldUtil::getCustomFieldSafe)
				.filter(Optional::isPresent).map(Optional::get).map(RenderableField::getId)
				.collect(Collectors.toSet()));

	}

}
