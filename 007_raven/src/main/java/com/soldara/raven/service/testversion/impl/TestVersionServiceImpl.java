/*
 * Manages the versions of a Test issue: it creates fresh or copied versions, renames, archives,
 * sets the default, changes the test type, deletes, and turns stored versions into beans. Each
 * mutating call runs its guards in a fixed order. The issue must be a Test the user can edit
 * (delete permission for deletion). The version must belong to that issue. Then the name or
 * archive checks run before the work is handed to TestVersionManager. An empty Optional from the
 * manager becomes a SERVER_ERROR result, and guard failures become VALIDATION_FAILED. When a
 * version ends up as the default, its test type is written back onto the issue. Version deletion
 * and rollback of a failed copy both go through VersionCleaner.
 */
package com.soldara.raven.service.testversion.impl;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.testversion.BasicTestVersionBean;
import com.soldara.raven.beans.testversion.TestVersionBean;
import com.soldara.raven.beans.user.UserBeanFactory;
import com.soldara.raven.beans.user.UserJsonBean;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.model.customtesttype.CustomTestTypeKind;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.rest.internal.testversion.bean.CreateVersionBean;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;
import com.soldara.raven.service.enterprise.EnterpriseService;
import com.soldara.raven.service.testdefinition.TestTypeManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.service.testversion.TestVersionService;
import com.soldara.raven.service.testversion.VersionCleaner;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestVersionServiceImpl implements TestVersionService {
	private static final Logger logger = LoggerFactory.getLogger(TestVersionServiceImpl.class);
	public static final int NO_VERSION = -1;
	/**
	 * Applies to the trimmed name, so 64 characters are accepted and 65 are rejected by
	 * validateVersionName.
	 */
	public static final int MAX_NAME_LENGTH = 64;

	private final TestVersionManager testVersionManager;
	private final UserManager userManager;
	private final UserBeanFactory userBeanFactory;
	private final IssueManager issueManager;
	private final IssueService issueService;
	private final PermissionService permissionService;
	private final EnterpriseService enterpriseService;
	private final RavenIssueTypeService issueTypeService;
	private final I18nHelper i18n;
	private final TestTypeManager testTypeManager;
	private final RavenIssueLinkManager issueLinkManager;
	private final RavenCustomFieldValueProvider customFieldValueProvider;
	private final ApplicationProperties applicationProperties;
	private final OptionsManager optionsManager;
    private final RavenConfigurationService configurationService;
	private final VersionCleaner versionCleaner;
	private final CustomTestTypeManager customTestTypeManager; 

	public TestVersionServiceImpl(TestVersionManager testVersionManager, UserManager userManager, UserBeanFactory userBeanFactory, IssueManager issueManager, IssueService issueService, PermissionService permissionService,
                                  EnterpriseService enterpriseService, RavenIssueTypeService issueTypeService, I18nHelper i18n, TestTypeManager testTypeManager,
                                  RavenCustomFieldValueProvider customFieldValueProvider, ApplicationProperties applicationProperties, OptionsManager optionsManager,
                                  RavenIssueLinkManager issueLinkManager, RavenConfigurationService configurationService, VersionCleaner versionCleaner, CustomTestTypeManager customTestTypeManager) {
		this.testVersionManager = testVersionManager;
		this.userManager = userManager;
		this.userBeanFactory = userBeanFactory;
		this.issueManager = issueManager;
		this.issueService = issueService;
		this.permissionService = permissionService;
		this.enterpriseService = enterpriseService;
		this.issueTypeService = issueTypeService;
		this.i18n = i18n;
		this.testTypeManager = testTypeManager;
		this.issueLinkManager = issueLinkManager;
		this.customFieldValueProvider = customFieldValueProvider;
		this.applicationProperties = applicationProperties;
		this.optionsManager = optionsManager;
		this.configurationService = configurationService;
		this.versionCleaner = versionCleaner;
		this.customTestTypeManager = customTestTypeManager;
	}

	@Override
	public ServiceResultBean<BasicTestVersionBean> createVersion(String issueKey, CreateVersionBean bean) {
		// The enterprise check comes before the issue lookup and any permission check, so
		// non-enterprise callers always get this validation error.
		if (!enterpriseService.isXrayEnterprise()) {
			return ServiceResultBean.error(i18n.getText("common.error.not-enterprise"), ErrorCollection.Reason.VALIDATION_FAILED);
		}

		// A null name becomes "" so the blank check rejects it. The trimmed value is written back
		// into the bean because createNewVersion and copyVersion read the name from the bean. For
		// example, "  v2 " is stored as "v2".
		String name = Optional.of(bean).map(CreateVersionBean::getName).map(String::trim).orElse("");
		bean.setName(name);
		MutableIssue issue = issueManager.getIssueObject(issueKey);
		// A non-Test issue and a missing edit permission both produce the same no-permission
		// message.
		if (issueTypeService.isTest(issue) && permissionService.hasEditPermission(issue)) {
			ErrorCollection collection = validateVersionName(issue, bean.getName());
			if (collection.hasAnyErrors()) {
				return ServiceResultBean.error(collection);
			}            
			// An empty result covers both a failed create and a copy whose definition copy failed
			// and was rolled back.
			return createAndApplyVersion(issue, bean)
					.map(this::toBasicBean)
					.map(ServiceResultBean::success)
					.orElse(ServiceResultBean.error(i18n.getText("test-version.create-action.fail"), ErrorCollection.Reason.SERVER_ERROR));
		}
		return ServiceResultBean.error(i18n.getText("admin.errors.issues.no.permission.to.edit"), ErrorCollection.Reason.VALIDATION_FAILED);
	}

	/**
	 * The checks run in order and only the first failure is returned. An empty collection means
	 * the name is valid. The duplicate check is per issue, so two different tests may each have a
	 * version called "v1".
	 */
	private ErrorCollection validateVersionName(Issue issue, String name) {
		if (StringUtils.isBlank(name)) {
			return new SimpleErrorCollection(i18n.getText("raven.test-case-version.name-cannot-be-empty"), ErrorCollection.Reason.VALIDATION_FAILED);
		}
		if (name.length() > MAX_NAME_LENGTH) {
			return new SimpleErrorCollection(i18n.getText("test-version.name-exceed"), ErrorCollection.Reason.VALIDATION_FAILED);
		}
		if (testVersionManager.existsByName(issue.getId(), name)) {
			return new SimpleErrorCollection(i18n.getText("test-version.name-duplicate"), ErrorCollection.Reason.VALIDATION_FAILED);
		}
		return new SimpleErrorCollection();
	}

	/**
	 * @param versionId the version id to be updated
	 * @param testTypeId the new test type id
	 * @param issueKey the issue key of the test
	 */
	@Override
	public ServiceResultBean<BasicTestVersionBean> updateTestType(int versionId, Long testTypeId, String issueKey) {
		// Order: Test type and edit permission, then the version must be listed under this issue,
		// then it must not be archived, then the option must exist.
		MutableIssue issue = issueManager.getIssueObject(issueKey);
		if (issueTypeService.isTest(issue) && permissionService.hasEditPermission(issue)) {
			if (!findVersionOfIssue(issue, versionId).isPresent()) {
				return ServiceResultBean.error(i18n.getText("test-version.not-found"), ErrorCollection.Reason.VALIDATION_FAILED);
			}
			// An archived version refuses a test type change even though it belongs to the issue.
			if (testVersionManager.isArchived(versionId)) {
				return ServiceResultBean.error(i18n.getText("test-version-archived.title"), ErrorCollection.Reason.VALIDATION_FAILED);
			}
			// An id that matches none of the test type custom field options gives a 400 status
			// rather than an ErrorCollection reason.
			return findTestTypeOption(testTypeId)
					.map(option -> createVersionForOption(versionId, testTypeId, issue, option))
					.orElseGet(() -> ServiceResultBean.error(i18n.getText("raven.test-type-options.cf.not-found"), Response.Status.BAD_REQUEST.getStatusCode()));
		}
		return ServiceResultBean.error(i18n.getText("admin.errors.issues.no.permission.to.edit"), ErrorCollection.Reason.VALIDATION_FAILED);
	}

	private ServiceResultBean<BasicTestVersionBean> createVersionForOption(int versionId, Long testTypeId, Issue issue, Option option) {
		// The stored version row is updated first. Only on success does applyTestType push the
		// type onto the issue.
		return testVersionManager.updateTestType(issue, versionId, testTypeId)
				.map(version -> applyTestType(issue, option, version))
				.map(ServiceResultBean::success)
				.orElse(ServiceResultBean.error(i18n.getText("test-version.create-action.fail"), ErrorCollection.Reason.SERVER_ERROR));
	}

	private BasicTestVersionBean applyTestType(Issue issue, Option option, TestVersion version) {
		// With versioning on, the type is recorded per version, and the default version also gets
		// its definition restored. With versioning off, only a change to the default version
		// touches the issue's test type field. A non-default version then changes only its stored
		// row.
		if (isVersioningEnabled(issue)) {
			testTypeManager.setTestType(issue, version.getID(), option.getOptionId());
			if (version.getIsDefault()) {
				testTypeManager.findDefinition(option.getOptionId())
						.ifPresent(definition -> definition.restoreDefinition(issue, version.getID(), option));
			}
		}
		else {
			if (version.getIsDefault()) {
				customFieldValueProvider.setTestType(issue, option);
			}
		}
		// The version is re-read by id so that precondition synchronization works on the stored
		// state after the update.
		testVersionManager.findById(version.getID()).ifPresent(issueLinkManager::synchronizePreConditions);

		return toBasicBean(version);
	}

	private Optional<Option> findTestTypeOption(Long optionId) {
		// Scans every test type option and returns the first one with the same id. A null id
		// matches only an option whose id is also null.
		return CustomFieldUtil.getAllCustomFieldOptions(CustomFieldKey.TEST_TYPE)
				.stream()
				.filter(option -> Objects.equals(option.getOptionId(), optionId))
				.findFirst();
	}

	@Override
	public ServiceResultBean<TestVersionBean> renameVersion(Integer versionId, String name, String issueKey) {
		// Same null/trim handling as createVersion, but applied to a local value because there is
		// no bean here.
		String trimmedName = Optional.ofNullable(name).map(String::trim).orElse("");
		MutableIssue issue = issueManager.getIssueObject(issueKey);
		if (issueTypeService.isTest(issue) && permissionService.hasEditPermission(issue)) {
			// Membership is checked on this issue's list, so an id belonging to another test's
			// version is reported as not found.
			if (!findVersionOfIssue(issue, versionId).isPresent()) {
				return ServiceResultBean.error(i18n.getText("test-version.not-found"), ErrorCollection.Reason.VALIDATION_FAILED);
			}
			ErrorCollection collection = validateVersionName(issue, trimmedName);
			if (collection.hasAnyErrors()) {
				return ServiceResultBean.error(collection);
			}
			return testVersionManager.updateName(versionId, trimmedName)
					.map(this::toBean)
					.map(ServiceResultBean::success)
					.orElse(ServiceResultBean.error(i18n.getText("test-version.update-name-action.fail"), ErrorCollection.Reason.SERVER_ERROR));
		}
		return ServiceResultBean.error(i18n.getText("admin.errors.issues.no.permission.to.edit"), ErrorCollection.Reason.VALIDATION_FAILED);
	}

	private Optional<TestVersion> createAndApplyVersion(Issue issue, CreateVersionBean bean) {
		// Only a version that comes out as the default pushes its test type onto the issue. A
		// non-default version leaves the issue untouched.
		Optional<TestVersion> version = createOrCopyVersion(issue, bean);

		if (version.isPresent() && version.get().getIsDefault()) {
			applyDefaultTestType(issue, version.get());
		}

		return version;
	}

	private Optional<TestVersion> createOrCopyVersion(Issue issue, CreateVersionBean bean) {
		// A present copy source id selects copying. Otherwise a fresh version is created with the
		// bean's name and default flag.
		if (bean.getCopyVersionId() != null) {
			return copyVersion(issue, bean);
		}

		return createNewVersion(issue, bean);
	}

	private Optional<TestVersion> createNewVersion(Issue issue, CreateVersionBean bean) {
		return testVersionManager.create(issue, bean.getName(), bean.isDefault());
	}

	private void applyDefaultTestType(Issue issue, TestVersion version) {
		// The version stores its test type as a numeric string. If there is no type, or no option
		// with that id, the issue's test type field is cleared by passing null.
		Optional<Option> option = Optional.ofNullable(version.getTestType()).map(this::parseOptionId).map(optionsManager::findByOptionId);
		if (!option.isPresent()) {
			customFieldValueProvider.setTestType(issue, null);
			return;
		}

		// The definition handler for the option restores that version's definition onto the issue.
		// If no handler is found, nothing happens.
		testTypeManager.findDefinition(option.get().getOptionId()).ifPresent(definition -> definition.restoreDefinition(issue, version.getID(), option.get()));
	}

	private Optional<TestVersion> copyVersion(Issue issue, CreateVersionBean bean) {
		Integer copyVersionId = bean.getCopyVersionId();
		// Read before the copy, because copying with the default flag can move the default to the
		// new version. This value is what the rollback below restores.
		TestVersion previousDefault = testVersionManager.getDefaultVersion(issue.getId());
		Optional<TestVersion> version = testVersionManager.copy(issue.getId(), copyVersionId, bean.getName(), bean.isDefault());
		if (version.isPresent()) {
			// If the definition copy fails, the result is empty and the create reports failure.
			// The copied version row from testVersionManager.copy is removed, and the previous
			// default is restored if the copy had taken its place.
			OperationResult result = copyTestDefinition(issue.getId(), copyVersionId, version.get().getID(), parseOptionId(version.get().getTestType()));
			if (result.failed()) {
				logger.error(result.getMessage());
				if (version.get().getIsDefault() && previousDefault != null) {
					testVersionManager.setDefault(issue.getId(), previousDefault.getID());
				}
				// Removes everything the copy created, including the new version row itself.
				versionCleaner.cleanVersion(issueManager.getIssueObject(issue.getId()), version.get().getID());
				return Optional.empty();
			}
		}
		return version;
	}

	@SuppressWarnings("unchecked")
	private OperationResult<String> copyTestDefinition(long issueId, int sourceVersionId, int targetVersionId, Long testTypeId) {
		// If no definition handler exists for the copied version's test type, the copy fails with
		// this fixed message. copyVersion then logs it and rolls back.
		return testTypeManager.findDefinition(testTypeId)
				.map(definition -> definition.copyDefinition(issueId, sourceVersionId, targetVersionId))
				.orElse(OperationResult.fail("Error copy definition of test version"));
	}

	@Override
	public ServiceResultBean<List<TestVersionBean>> getVersionsByIssueKey(String issueKey) {
		// A request without a logged-in user passes null to IssueService. Its own lookup and
		// permission errors are returned with the worst reason among them. The messages are joined
		// through the collection's toString.
		ApplicationUser user = UserUtil.getLoggedInUserOpt().orElse(null);
		IssueService.IssueResult issue = issueService.getIssue(user, issueKey);
		if (issue.getErrorCollection().hasAnyErrors()) {
			ErrorCollection errorCollection = issue.getErrorCollection();
			return ServiceResultBean.error(errorCollection.getErrorMessages().toString(), ErrorCollection.Reason.getWorstReason(errorCollection.getReasons()));
		}
		return ServiceResultBean.success(getVersionsForIssue(issue.getIssue()));
	}

	@Override
	public Optional<TestVersionBean> findVersionById(int versionId) {
		return testVersionManager.findById(versionId).map(this::toBean);
	}

	@Override
	public List<TestVersionBean> getVersionsForIssue(Issue issue) {
		// Versions keep the order the manager returns them in. An issue with no versions gives an
		// empty list.
		return testVersionManager.findByIssueId(issue.getId())
				.stream()
				.map(this::toBean)
				.collect(Collectors.toList());
	}

	private String formatDate(Date date, DateFormat format) {
		return format.format(date);
	}

	@Override
	public TestVersionBean toBean(TestVersion version) {
		// The date pattern comes from the Jira look-and-feel setting and is read on every call. A
		// new SimpleDateFormat is built each time, so no formatter instance is shared between
		// threads.
		String pattern = applicationProperties.getDefaultBackedString("jira.lf.date.complete");
		SimpleDateFormat format = new SimpleDateFormat(pattern);

		Pair<Long, String> pair = resolveTestType(version);
		// A version without a test type passes a null id here, which takes the logged fallback to
		// the NONE kind.
		String testTypeKindName = getTestTypeKindName(pair.getKey());

		// createdBy is null if the creator key resolves to no user or if nobody is logged in. The
		// bean is built for the viewing user.
		UserJsonBean createdBy = Optional.ofNullable(userManager.getUserByKey(version.getCreator()))
				.flatMap(user -> UserUtil.getLoggedInUserOpt().map(loggedUser -> userBeanFactory.createBean(user, loggedUser)))
				.orElse(null);
		return new TestVersionBean(
				version.getID(),
				version.getName(),
				version.getRank(),
				version.getEntityId(),
				formatDate(version.getCreatedDate(), format),
				formatDate(version.getUpdatedDate(), format),
				createdBy,
				pair.getValue(),
				pair.getKey(),
				version.getIsDefault(),
				version.getIsArchived(),
				testTypeKindName);
	}

	private String getTestTypeKindName(Long optionId) {
		return customTestTypeManager.findKind(optionId)
.map(CustomTestTypeKind::getValue)
				.orElseGet(() -> {
					logger.error("Custom Test Type Kind not found for optionId {}", optionId);
					return CustomTestTypeKind.NONE.getValue();
				});
	}

	// testTypeId, testTypeName
	private Pair<Long, String> resolveTestType(TestVersion version) {
		// Returns (null, NONE name) when the version has no stored type or the option no longer
		// exists. For example, a stored "10100" with a live option gives (10100L, that option's
		// value).
		return Optional.ofNullable(version.getTestType())
				.map(this::parseOptionId)
				.map(optionsManager::findByOptionId)
				.map(option -> Pair.of(option.getOptionId(), option.getValue()))
				.orElseGet(() -> Pair.of(null, TestType.NONE.getName()));
	}

	private BasicTestVersionBean toBasicBean(TestVersion version) {
		// The status comes from the manager. Its enum name is sent as a string, and the test type
		// is sent as a raw option id without a lookup.
		return new BasicTestVersionBean(version.getID(), version.getName(), parseOptionId(version.getTestType()), testVersionManager.getStatus(version).name());
	}

	private Long parseOptionId(String value) {
		// Null stays null. A non-numeric string makes Long.valueOf throw NumberFormatException.
		return Optional.ofNullable(value).map(Long::valueOf).orElse(null);
	}

	@Override
	public ServiceResultBean<BasicTestVersionBean> archiveVersion(Integer versionId, boolean archive) {
		// Existence is checked globally first. Then the default version is refused for both
		// archive and unarchive requests. The permission check comes only after that, on the
		// version's own issue.
		Optional<TestVersion> version = testVersionManager.findById(versionId);
		if (!version.isPresent()) {
			logger.error("Could not find version with the id {}", versionId);
			return ServiceResultBean.error(i18n.getText("raven.test-case-version.version-not-found", versionId), ErrorCollection.Reason.VALIDATION_FAILED);
		}
		if (version.get().getIsDefault()) {
			return ServiceResultBean.error(i18n.getText("raven.test-case-version.archive-default", versionId), ErrorCollection.Reason.VALIDATION_FAILED);
		}
		MutableIssue issue = issueManager.getIssueObject(version.get().getEntityId());
		if (issueTypeService.isTest(issue) && permissionService.hasEditPermission(issue)) {
			return testVersionManager.setArchived(versionId, archive)
					.map(this::toBasicBean)
					.map(ServiceResultBean::success)
					.orElse(ServiceResultBean.error(i18n.getText("test-version.archive-action.fail"), ErrorCollection.Reason.SERVER_ERROR));
		}
		return ServiceResultBean.error(i18n.getText("admin.errors.issues.no.permission.to.edit"), ErrorCollection.Reason.VALIDATION_FAILED);
	}

	@Override
	public ServiceResultBean<BasicTestVersionBean> setDefaultVersion(Long issueId, Integer versionId) {
		// The id must exist at all, then belong to this issue (both failures give the same
		// message), and must not be archived.
		if (!testVersionManager.findById(versionId).isPresent()) {
			logger.error("Could not find version with the id {}", versionId);
			return ServiceResultBean.error(i18n.getText("raven.test-case-version.version-not-found", versionId), ErrorCollection.Reason.VALIDATION_FAILED);
		}
		MutableIssue issue = issueManager.getIssueObject(issueId);
		if (issueTypeService.isTest(issue) && permissionService.hasEditPermission(issue)) {
			if (!findVersionOfIssue(issue, versionId).isPresent()) {
				return ServiceResultBean.error(i18n.getText("raven.test-case-version.version-not-found", versionId), ErrorCollection.Reason.VALIDATION_FAILED);
			}
			if (testVersionManager.isArchived(versionId)) {
				return ServiceResultBean.error(i18n.getText("test-version-archived.title"), ErrorCollection.Reason.VALIDATION_FAILED);
			}

			// getVersionById makes the version the default and reapplies its test type to the
			// issue.
			return getVersionById(issue, versionId)
					.map(this::toBasicBean)
					.map(ServiceResultBean::success)
					.orElse(ServiceResultBean.error(i18n.getText("test-version.set-default-action.fail"), ErrorCollection.Reason.SERVER_ERROR));
		}
		return ServiceResultBean.error(i18n.getText("admin.errors.issues.no.permission.to.edit"), ErrorCollection.Reason.VALIDATION_FAILED);
	}

	@Override
	public TestVersion getVersion(long versionId) {
		return testVersionManager.findVersion(versionId).get();
	}

	@Override
	public boolean isVersioningEnabled(Issue issue) {
		// Versioning counts as enabled when the global setting is on or the issue already has more
		// than one version. A null issue counts as 0 versions. For example, with the setting off,
		// 2 versions gives true and 1 version gives false.
		int versionsCount = Optional.ofNullable(issue).map(Issue::getId).map(testVersionManager::countByIssueId).orElse(0);
		return configurationService.isTestVersioningEnabled() || versionsCount > 1;
	}

	@Override
	public boolean isManual(Integer versionId) {
		return testVersionManager.isManual(versionId);
	}

	@Override
	public boolean supportsSteps(Integer versionId) {
		// Only manual versions hold steps; a request without a version targets the default one.
		return versionId == null || testVersionManager.isManual(versionId);
	}

	@Override
	public boolean supportsCucumber(Integer versionId) {
		// As with steps, a null version id means the default version and is accepted without a
		// lookup.
		return versionId == null || testVersionManager.isCucumberVersion(versionId.intValue());
	}

	@Override
	public boolean canDeleteTestDefinition(Issue issue) {
		// Deleting a definition is allowed only when isVersioningEnabled is false for the issue.
		return !isVersioningEnabled(issue);
	}

	@Override
	public boolean isVersionArchived(int versionId) {
		return testVersionManager.isVersionArchived(versionId);
	}

	@Override
	public boolean isVersionUsed(int versionId) {
		return testVersionManager.isVersionUsed(versionId);
	}

	@Override
	public ServiceResultBean<TestVersion> getVersionByName(String name, Issue issue) {
		// The name match is case-insensitive, so "V1" finds "v1". If names differ only by case,
		// the first one in the manager's order wins.
		Optional<TestVersion> testVersion = testVersionManager.findByIssueId(issue.getId())
				.stream()
				.filter(version -> version.getName().equalsIgnoreCase(name))
				.findFirst();

		// A name that matches nothing gives a 400 error. A null name matches nothing and falls
		// through to the issue's default version.
		if (!testVersion.isPresent() && Objects.nonNull(name)) {
			return ServiceResultBean.error(
					i18n.getText("test-version-not-found-for-test", name, issue.getKey()),
					Response.Status.BAD_REQUEST.getStatusCode()
			);
		}

		return ServiceResultBean.success(testVersion.orElseGet(() -> testVersionManager.getDefaultVersion(issue.getId())));
	}

	private Optional<TestVersion> findVersionOfIssue(Issue issue, Integer versionId) {
		return testVersionManager.findByIssueId(issue.getId())
				.stream()
				.filter(version -> Objects.equals(version.getID(), versionId))
				.findFirst();
	}

	private Optional<TestVersion> getVersionById(Issue issue, Integer versionId) {
		// Calls setDefault on the manager. When the returned version is now the default, its test
		// type is applied to the issue just as on create.
		Optional<TestVersion> version = testVersionManager.setDefault(issue.getId(), versionId);
		if (version.isPresent() && version.get().getIsDefault()) {
			applyDefaultTestType(issue, version.get());
		}

		return version;
	}

	@Override
	public ErrorCollection deleteVersion(long issueId, int versionId) {
		// Unlike the other mutations, deletion checks for a missing issue explicitly and requires
		// delete permission rather than edit permission.
		MutableIssue issue = issueManager.getIssueObject(issueId);
		if (issue == null) {
			return new SimpleErrorCollection(i18n.getText("common.issue.not-found"), ErrorCollection.Reason.VALIDATION_FAILED);
		}
		if (!permissionService.hasDeletePermission(issue)) {
			return new SimpleErrorCollection(i18n.getText("admin.errors.issues.no.permission.to.edit"), ErrorCollection.Reason.VALIDATION_FAILED);
		}
		Optional<TestVersion> version = findVersionOfIssue(issue, versionId);
		if (!version.isPresent()) {
			return new SimpleErrorCollection(i18n.getText("test-version.not-found"), ErrorCollection.Reason.VALIDATION_FAILED);
		}
        // The default version can never be deleted. Another version must be made the default
        // first.
        if (version.get().getIsDefault()) {
            return new SimpleErrorCollection(i18n.getText("raven.delete-default-version.error"), ErrorCollection.Reason.VALIDATION_FAILED);
        }

		// The cleaner removes the version's dependent data and then the version row. The empty
		// collection returned afterwards signals success.
		versionCleaner.cleanVersion(issue, versionId);
		return new SimpleErrorCollection();
	}
}
