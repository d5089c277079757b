/*
 * Drives the CSV importer step where each CSV column is mapped to a target field for test-case
 * import, and where those mappings are checked and stored. doDefault builds the grouped
 * target-field options that the page renders and gives each CSV header a stable form id.
 * doValidation reads the submitted "_select" parameters and checks the required mappings, the
 * required screen fields, the step custom-field values and any issue keys that are to be updated.
 * doExecute then turns the form ids back into CSV headers and saves the mappings and value-mapping
 * setup in the shared CsvImportConfig. The two bidirectional maps between headers and form ids are
 * shared state that every step depends on.
 */
package com.soldara.raven.csvimport.web;

import com.atlassian.jira.bc.issue.link.IssueLinkTypeService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.SearchableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.plugins.importer.web.ImporterProcessSupport;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.rest.v2.issue.CreateIssueOperationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.csvimport.CsvImportConfig;
import com.soldara.raven.csvimport.CsvImporter;
import com.soldara.raven.csvimport.DateFormatConfig;
import com.soldara.raven.csvimport.IssueFieldValues;
import com.soldara.raven.customfield.CustomFieldBeanValidator;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.service.ErrorFieldTypeHelper;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestCaseImporterCustomFieldValueBeansBuilder;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.IssueTypeUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayFieldMappingsPage extends ImporterProcessSupport.Database {

    private static final Logger LOG = LoggerFactory.getLogger(XrayFieldMappingsPage.class);

    // Option value for "do not map this column"; doExecute drops any parameter whose first value
    // equals it.
    private static final String DO_NOT_MAP_IT = "DONT_MAP_IT";
    // When the externalSystem request parameter equals this key, the page runs in admin mode: it
    // needs admin permission and offers the extra fields below.
    private static final String ADMIN_EXTERNAL_SYSTEM_KEY = "com.soldara.plugins.xray:XRayCSVImporterAdmin";
    // Jira system field ids offered only in admin mode; populateXrayTCIImportableFields adds them
    // to supportedJIRAFields.
    private static final Set<String> ADMIN_SUPPORTED_JIRA_FIELDS = Sets.newHashSet("status");
    // Custom field type keys that isSupportedCustomField allows only in admin mode; every other
    // non-excluded custom field is allowed.
    private static final Set<String> ADMIN_SUPPORTED_CUSTOM_FIELDS = Sets.newHashSet("com.pyxis.greenhopper.jira:gh-epic-status");
    // Read from the request once in the constructor; isAdminImport compares it, so it must be set
    // before the supported-field sets are built.
    private String externalSystem;

    // Label of an option group mapped to (field id to display name); empty until doDefault fills
    // it through populateAvailableFieldForMapping.
    private Map<String, Map<String, String>> availableFieldMappings = Collections.emptyMap();
    private Set<String> supportedXrayFields;
    private Set<String> supportedJIRAFields;

    // CSV header to form id, for example "Summary" to "field-" plus the 32-character MD5 hex of
    // "Summary"; replaced by populateInterfaceFieldIDsMap.
    private BiMap<String, String> csvHeaderToID = HashBiMap.create();

    // Inverse view of csvHeaderToID, used to turn submitted form ids back into headers; it stays
    // null until populateInterfaceFieldIDsMap runs, so lookups through it depend on that call
    // coming first.
    private BiMap<String, String> idToCsvHeader;

    private I18nHelper i18n;

    private IssueLinkTypeService issueLinkTypeService;
    private final RavenIssueTypeService issueTypeService;
    private final RavenFieldManager ravenFieldManager;
    private final TestCaseImporterCustomFieldValueBeansBuilder testCaseImporterCustomFieldValueBeansBuilder;
    private final TestStepService testStepService;

    private final CustomFieldBeanValidator customFieldBeanValidator;
    private final ErrorFieldTypeHelper errorFieldTypeHelper;
    private final PermissionService permissionService;
    private final transient IssueManager issueManager;
    private final transient RavenCustomFieldValueProvider ravenCustomFieldValueProvider;

    public XrayFieldMappingsPage(final UsageTrackingService usageTrackingService,
                                 @ComponentImport final WebInterfaceManager webInterfaceManager,
                                 @ComponentImport final PluginAccessor pluginAccessor,
                                 @ComponentImport final RavenIssueTypeService issueTypeServiceForPlugin,
                                 final IssueLinkTypeService issueLinkTypeService,
                                 final I18nHelper i18nHelper,
                                 final RavenFieldManager ravenFieldManager1,
                                 final TestCaseImporterCustomFieldValueBeansBuilder testCaseImporterCustomFieldValueBeansBuilder1,
                                 final TestStepService testStepService1,
                                 final CustomFieldBeanValidator customFieldBeanValidator,
                                 final ErrorFieldTypeHelper errorFieldTypeHelper,
                                 final PermissionService permissionService,
                                 IssueManager issueManager1,
                                 RavenCustomFieldValueProvider ravenCustomFieldValueProvider) {
        super(usageTrackingService, webInterfaceManager, pluginAccessor);
        // Must precede populateXrayTCIImportableFields below, because that method calls
        // isAdminImport, which reads externalSystem.
        externalSystem = getExternalSystemParameter();
        this.issueLinkTypeService = issueLinkTypeService;
        this.i18n = i18nHelper;
        this.issueTypeService = issueTypeServiceForPlugin;
        this.customFieldBeanValidator = customFieldBeanValidator;
        this.errorFieldTypeHelper = errorFieldTypeHelper;
        this.permissionService = permissionService;
        populateXrayTCIImportableFields();
        this.ravenFieldManager = ravenFieldManager1;
        this.testCaseImporterCustomFieldValueBeansBuilder = testCaseImporterCustomFieldValueBeansBuilder1;
        this.testStepService = testStepService1;
        this.issueManager = issueManager1;
        this.ravenCustomFieldValueProvider = ravenCustomFieldValueProvider;
    }

    @Override
    @RuntimeMethodFlag
    public String doDefault() throws Exception {
        // The superclass result decides the path; only "input" means the form is about to be
        // shown, and only then is the value-mapping state rebuilt.
        String result = super.doDefault();

        Optional<CsvImportConfig> xrayCSVConfigBeanOpt = getXrayCSVConfigBean();
        // Rebuilt on every call, so the options reflect the current config bean and project even
        // when the form is shown again after failed validation.
        availableFieldMappings = populateAvailableFieldForMapping();
        if ("input".equals(result)) {
            Map<String, String> valueMappingProperties = Maps.newHashMap();
            xrayCSVConfigBeanOpt.ifPresent(xrayCSVConfigBean -> {
                // Current value-mapping properties are copied out before the helper is
                // reinitialized and copied back afterwards, so a fresh helper keeps the user's
                // earlier value mappings.
                xrayCSVConfigBean.getValueMappingHelper().copyToNewProperties(valueMappingProperties);
                xrayCSVConfigBean.initializeValueMappingHelper();
                xrayCSVConfigBean.getValueMappingHelper().initDistinctValuesCache();
                xrayCSVConfigBean.getValueMappingHelper().copyFromProperties(valueMappingProperties);
                // Link mappings are read from the raw request parameters before the form ids are
                // regenerated for the page.
                xrayCSVConfigBean.populateLinkMappings(ActionContext.getParameters());
                populateInterfaceFieldIDsMap(xrayCSVConfigBean);
            });
        }
        return result;
    }

    protected boolean canSeePage() {
        final ApplicationUser user = getLoggedInUser();
        // An admin-mode import also needs admin permission; any other import only needs a
        // logged-in user, so an anonymous request is refused either way.
        if (isAdminImport() && !permissionService.hasAdminPermission(user)) {
            return false;
        }
        return user != null;
    }

    @Override
    @RuntimeMethodFlag
    protected void doValidation() {
        // Going back skips all checks, so the user can always return to the previous step.
        if (isPreviousClicked()) {
            return;
        }

        Map<String, String[]> fieldMappings = Maps.newHashMap();
        // Keeps only the "<form id>_select" parameters whose first value is not empty; each holds
        // the target chosen for one CSV column.
        for (Object key : ActionContext.getParameters().keySet()) {
            if (((String) key).matches(".*_select$") && !((String) key).matches("atl_token")
                    && !((String) key).matches("nextBtn")
                    && !((String[]) ActionContext.getParameters().get(key))[0].matches("")) {
                fieldMappings.put((String) key, (String[]) ActionContext.getParameters().get(key));
            }
        }
        // Selected targets are lowercased so they can be compared with fixed names; for example a
        // column mapped to "Test Case Identifier" yields "test case identifier".
        final Map<String, String> fieldSelect = fieldMappings
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry ->
                        String.valueOf(entry.getValue()[0].toLowerCase())
                ));
        // Only which targets are mapped matters here, so duplicates collapse into a set.
        final Set<String> values = new HashSet<>(fieldSelect.values());

        // Each import must map one column to the test case identifier and one to the step action;
        // a missing one adds a "missing-field" error but validation continues.
        if (!values.contains("test case identifier")) {
            addError("missing-field", i18n.getText("xray.csvimport.step.fieldmappings.error.missing.tcid"));
        }

        if (!values.contains("action")) {
            addError("missing-field", i18n.getText("xray.csvimport.step.fieldmappings.error.missing.step"));
        }

        //validate required custom fields and required test steps custom values
        Optional<Project> projectOptional = getProjectOptional();
        // The deeper checks need the project, the Test issue type id, and a screen scheme entry
        // for that type; when any is missing they are skipped and only logged.
        Optional<String> testIssueTypeIdOptional = issueTypeService.safeGetIssueType(RavenIssueType.TEST).map(IssueConstant::getId);
        if (projectOptional.isPresent() && testIssueTypeIdOptional.isPresent()
                && isTestIssueTypeScreenSchemeConfigured(projectOptional.get(), testIssueTypeIdOptional.get())) {
            validateMissingRequiredJiraCustomFields(values, projectOptional.get(), testIssueTypeIdOptional.get());

            Optional<CsvImportConfig> csvImportConfigOpt = getXrayCSVConfigBean();
            if (csvImportConfigOpt.isPresent()) {
                // Regenerates the header and form-id maps from the importer's current headers,
                // because the step value check and the issue-key check both look up idToCsvHeader.
                populateInterfaceFieldIDsMap(csvImportConfigOpt.get());

                validateTestStepCustomFieldCsvValues(fieldMappings, projectOptional.get(), csvImportConfigOpt.get());
                validateIssueKeys(csvImportConfigOpt.get(), projectOptional.get(), testIssueTypeIdOptional.get(), fieldSelect);
            } else {
                LOG.error("Xray CSV Configuration Bean not defined");
            }
        } else {
            LOG.error("Project and/or Test Issue not defined");
        }

        // After the superclass validation, doDefault is called again so the option groups and form
        // ids exist if the page is shown again with errors; any exception it throws is logged and
        // otherwise ignored.
        super.doValidation();
        try {
            this.doDefault();
        } catch (Exception e) {
            LOG.error("Error performing default action", e);
        }

    }

    private String getExternalSystemParameter() {
        // Multiple values of the parameter are concatenated; a missing parameter gives an empty
        // string, which never equals the admin key.
        return Optional.ofNullable((String[]) ActionContext.getParameters().get("externalSystem"))
                .map(s -> String.join("", s))
                .orElse("");
    }

    // Runs only when some column is mapped to "issuekey"; each key found in that column must name
    // an existing issue that this import may update.
    private void validateIssueKeys(CsvImportConfig csvImportConfig, Project testProject, String testIssueTypeId, Map<String, String> fieldSelect) {
        if (!fieldSelect.containsValue("issuekey")) {
            return;
        }
        // Finds the first "_select" parameter that chose "issuekey", strips the suffix to get the
        // form id, and maps it back to the CSV header.
        Optional<String> headerName = fieldSelect
                .entrySet()
                .stream()
                .filter(stringStringEntry1 -> "issuekey".equals(stringStringEntry1.getValue()))
                .map(Map.Entry::getKey)
                .findFirst()
                .map(s -> StringUtils.removeEnd(s, "_select"))
                .map(idToCsvHeader::get);

        if (headerName.isPresent()) {
            // For each row group, takes the first non-blank value of that column, trims it, and
            // removes duplicates while keeping first-seen order before checking each key.
            List<String> invalidIssueKeys = csvImportConfig.getImporter().getRowGroups()
                    .stream()
                    .map(IssueFieldValues::getValuesMap)
                    .map(valuesMap -> valuesMap.get(headerName.get()))
                    .filter(CollectionUtils::isNotEmpty)
                    .map(strings -> Iterables.getFirst(strings, null))
                    .filter(StringUtils::isNotBlank)
                    .map(String::trim)
                    .collect(Collectors.toCollection(LinkedHashSet::new))
                    .stream()
                    .filter(issueKey -> isUpdateIssueInvalid(issueKey, testProject, testIssueTypeId))
                    .collect(Collectors.toList());

            // Lists at most five keys; for example seven invalid keys show the first five plus the
            // count 2 for the rest.
            if (invalidIssueKeys.size() > 5) {
                int countOfIssueKeysWithoutFix = invalidIssueKeys.size() - 5;
                String invalidIssueKeysFixed = StringUtils.join(invalidIssueKeys.subList(0, 5), ", ");
                addErrorMessage(i18n.getText("xray.csvimport.step.fieldmappings.error.more-than-invalid-issue-keys", invalidIssueKeysFixed, String.valueOf(countOfIssueKeysWithoutFix)));
            } else if (!invalidIssueKeys.isEmpty()) {
                addErrorMessage(i18n.getText("xray.csvimport.step.fieldmappings.error.invalid-issue-keys", StringUtils.join(invalidIssueKeys, ", ")));
            }
        }
    }

    // A key is invalid when the issue is missing, not editable, in another project, not of the
    // Test type, not a manual test, or not editable by the current user; the null check comes
    // first so the later calls never see a missing issue.
    private boolean isUpdateIssueInvalid(String issueKey, Project testProject, String testIssueTypeId) {
        Issue updateIssue = issueManager.getIssueObject(issueKey);
        return updateIssue == null ||
                !updateIssue.isEditable() ||
                !testProject.getId().equals(updateIssue.getProjectId()) ||
                !testIssueTypeId.equals(updateIssue.getIssueTypeId()) ||
                ravenCustomFieldValueProvider.getTestKind(updateIssue) != TestType.MANUAL ||
                !hasIssuePermission(ProjectPermissions.EDIT_ISSUES, updateIssue);
    }

    // Required fields only count if they appear on the create screen of the Test issue type in
    // this project; each such field that no column is mapped to is reported.
    private void validateMissingRequiredJiraCustomFields(Set<String> values, Project testProject, String testIssueTypeId) {
        FieldScreen testIssueTypeFieldScreen = getIssueTypeCreateFieldScreen(testProject, testIssueTypeId);
        Map<String, String> fieldsInScreen = getRelevantScreenFields(testIssueTypeId, testIssueTypeFieldScreen);
        Set<String> requiredFields = getRequiredFields(testProject, testIssueTypeId);
        Map<String, String> requiredFieldInScreen = getRequiredFieldInScreen(fieldsInScreen, requiredFields);

        addMissingRequiredFieldError(values, requiredFieldInScreen);
    }

    private void addMissingRequiredFieldError(Set<String> values, Map<String, String> requiredFieldInScreen) {
        // Compares each required field id in lowercase with the lowercased selections and joins
        // all missing-field messages into one error separated by spaces.
        requiredFieldInScreen.keySet().stream()
                .filter(id -> !values.contains(id.toLowerCase()))
                .map(requiredFieldInScreen::get)
                .map(fieldName -> i18n.getText("xray.csvimport.step.fieldmappings.error.missing.field", fieldName))
                .reduce((a, b) -> a + " " + b)
                .ifPresent(errorMsg -> addError("missing-field", errorMsg));
    }

    // Maps the manual test steps custom field id to the lowercased "step" label text, so it is
    // compared with that label instead of its id; every other id is returned unchanged.
    private String checkIfManualTestStepCfIsRequired(String fieldId) {
        return CustomFieldUtil.getCustomFieldId(CustomFieldKey.MANUAL_TEST_STEPS)
                .filter(fieldId::equals)
                .map(id -> i18n.getText("xray.csvimport.step.fieldmappings.step").toLowerCase())
                .orElse(fieldId);
    }

    @NotNull
    private Map<String, String> getRequiredFieldInScreen(Map<String, String> fieldsInScreen, Set<String> requiredFields) {
        // Keeps only the ids that are both on the screen and required, each with its display name
        // from the screen.
        Collection<String> intersection = CollectionUtils.intersection(fieldsInScreen.keySet(), requiredFields);
        return intersection
                .stream()
                .collect(Collectors.toMap(Function.identity(), fieldsInScreen::get, (s1, s2) -> s1));
    }

    @NotNull
    private Set<String> getRequiredFields(Project testProject, String testIssueTypeId) {
        // Takes the required items of the project's field layout for the Test type and keeps the
        // id of each orderable field, skipping items without one.
        return ComponentAccessor.getFieldLayoutManager().getFieldLayout(testProject, testIssueTypeId).getRequiredFieldLayoutItems(testProject, Collections.singletonList(testIssueTypeId)).stream()
                .map(FieldLayoutItem::getOrderableField)
                .filter(Objects::nonNull)
                .map(Field::getId)
                .map(this::checkIfManualTestStepCfIsRequired)
                .collect(Collectors.toSet());
    }

    @NotNull
    private Map<String, String> getRelevantScreenFields(String testIssueTypeId, FieldScreen testIssueTypeFieldScreen) {
        // Collects the orderable fields from all tabs of the screen except reporter, issue type
        // and the type id itself; when a field appears more than once, the first name is kept.
        return testIssueTypeFieldScreen
                .getTabs()
                .stream()
                .map(FieldScreenTab::getFieldScreenLayoutItems)
                .flatMap(Collection::stream)
                .map(FieldScreenLayoutItem::getOrderableField)
                .filter(Objects::nonNull)
                .filter(field -> !StringUtils.equals(field.getId(), "reporter"))
                .filter(field -> !StringUtils.equals(field.getId(), "issuetype"))
                .filter(field -> !StringUtils.equals(field.getId(), testIssueTypeId))
                .collect(Collectors.toMap(OrderableField::getId, OrderableField::getName, (s1, s2) -> s1));
    }

    // Resolves the Test type's field screen for the create-issue operation through the project's
    // issue type screen scheme; doValidation only calls it after
    // isTestIssueTypeScreenSchemeConfigured has confirmed that the scheme has an entry for the
    // type.
    private FieldScreen getIssueTypeCreateFieldScreen(Project testProject, String testIssueType) {
        return ComponentAccessor.getIssueTypeScreenSchemeManager().getIssueTypeScreenScheme(testProject).getEntity(testIssueType)
                .getFieldScreenScheme()
                .getFieldScreen(new CreateIssueOperationContext().getIssueOperation());
    }

    // Builds step custom field values from the CSV using the mapped columns, the date format and
    // the list delimiter, then validates them; a build failure adds its single message and skips
    // validation.
    private void validateTestStepCustomFieldCsvValues(Map<String, String[]> fieldMappings, final Project testProject, final CsvImportConfig csvImportConfig) {
        final CsvImporter importer = csvImportConfig.getImporter();
        final DateFormatConfig dateFormatConfig = csvImportConfig.getDateFormatConfig();
        final String listDelimiter = csvImportConfig.getListDelimiter();
        final OperationResult<Multimap<Object, CustomFieldValueBean>> operationResult = testCaseImporterCustomFieldValueBeansBuilder.buildCustomFieldValues(importer, fieldMappings, idToCsvHeader, testProject, dateFormatConfig, listDelimiter);
        if (operationResult.failed()) {
            addErrorMessage(operationResult.getMessage());
        } else {
            final Multimap<Object, CustomFieldValueBean> steps = operationResult.get();
            Multimap<Object, CustomFieldValueBean> invalidValues = customFieldBeanValidator.validate(steps);
            // After this filter, only the entries not matched by isCustomFieldRequiredAndValueEmpty
            // produce error messages; required fields with an empty value are dropped.
            invalidValues = removeRequiredWithEmptyValueFromInvalidCustomFields(invalidValues);
            List<String> errorMessages = errorFieldTypeHelper.getErrorMessages(invalidValues, CustomFieldConstants.USER_LOCALE);
            addValidationErrorMessages(errorMessages);
        }
    }

    // The "required" multimap collects the entries that are kept, which are the ones not matched
    // by isCustomFieldRequiredAndValueEmpty.
    private Multimap<Object, CustomFieldValueBean> removeRequiredWithEmptyValueFromInvalidCustomFields(Multimap<Object, CustomFieldValueBean> invalidTestStepCustomFields) {
        final Multimap<Object, CustomFieldValueBean> required = ArrayListMultimap.create();
        for (final Map.Entry<Object, CustomFieldValueBean> entry : invalidTestStepCustomFields.entries()) {
            if (!isCustomFieldRequiredAndValueEmpty(entry)) {
                required.put(entry.getKey(), entry.getValue());
            }
        }
        return required;
    }

    private boolean isCustomFieldRequiredAndValueEmpty(Map.Entry<Object, CustomFieldValueBean> entry) {
        // Matches an entry when its field is required and its key, as text, is empty or null.
        return entry.getValue().getCustomField().getRequired() && StringUtils.isEmpty(Objects.toString(entry.getKey(), null));
    }

    private void addValidationErrorMessages(List<String> errorMessages) {
        errorMessages.forEach(this::addErrorMessage);
    }

    @Override
    @RequiresXsrfCheck
    protected String doExecute() throws Exception {
        // Going back skips saving the mappings and defers to the superclass.
        if (isPreviousClicked()) {
            return super.doExecute();
        }

        if (getConfigBean() != null) {
            final CsvImportConfig configBean = (CsvImportConfig) getConfigBean();

            // Unlike doValidation, this keeps the parameters whose names do not end in "_select",
            // minus the token and the next button; their names are looked up directly as form ids
            // below.
            Map<String, String[]> fieldMappings = Maps.newHashMap();
            for (Object key : ActionContext.getParameters().keySet()) {
                if (!((String) key).matches(".*_select$") && !((String) key)
                        .matches("atl_token") && !((String) key).matches("nextBtn") && !((String[]) ActionContext.getParameters().get(key))[0].matches("")) {
                    fieldMappings.put((String) key, (String[]) ActionContext.getParameters().get(key));
                }
            }

            // The externalSystem parameter and every column set to "do not map" are removed, so
            // neither reaches the stored mappings.
            fieldMappings.entrySet().removeIf(entry -> entry.getKey().equals("externalSystem"));
            fieldMappings.entrySet().removeIf(entry -> entry.getValue()[0].equals(DO_NOT_MAP_IT));

            Map<String, String[]> nFieldMappings = Maps.newHashMap();
            // Each form id is mapped back to its CSV header; an id that idToCsvHeader does not
            // know becomes a null key.
            fieldMappings.forEach((key, value) -> {
                nFieldMappings.put(idToCsvHeader.get(key), value);
            });

            configBean.updateFieldMappings(nFieldMappings);


            // Test step custom fields of the project are passed to applyMappings; without a
            // project an empty list is used.
            final List<CustomFieldBean> repositories = getProjectOptional()
                    .map(project -> ravenFieldManager.listProjectFields(project, FieldEntity.TEST_STEP))
                    .orElseGet(Lists::newArrayList);
            Map<String, String[]> valuesForFieldWithValueMapping = configBean.getImporter()
                    .applyMappings(nFieldMappings, repositories);

            // Only entries whose array has a second element take part in value mapping; that
            // second element, as text, becomes the field value passed on for value mapping.
            Map<String, String> mappedCustomFieldsMap = valuesForFieldWithValueMapping
                    .entrySet()
                    .stream()
                    .filter(entry -> entry.getValue().length > 1)
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> String.valueOf(entry.getValue()[1])));
            // The value-mapping fields are set first and the helper is reinitialized afterwards,
            // so the new helper starts from those fields.
            getConfigBean().getValueMappingHelper().populateFieldForValueMappings(mappedCustomFieldsMap);
            getConfigBean().initializeValueMappingHelper();

        }
        return super.doExecute();
    }

    public String getFormTitle() {
        return getText("xray.csvimport.step.fieldMapping");
    }

    public Map<String, Map<String, String>> getAvailableFieldMappings() {
        return availableFieldMappings;
    }

    // Names are HTML-escaped because they are returned for display on the page.
    public List<String> getProjectTestStepRequiredCustomFields() {
        Optional<Project> projectOpt = getProjectOptional();
        if (projectOpt.isPresent()) {
            return testStepService.getProjectTestStepRequiredFields(projectOpt.get()).stream()
                    .map(StringEscapeUtils::escapeHtml4)
                    .collect(Collectors.toList());
        } else {
            LOG.error("Project is not defined");
            return Collections.emptyList();
        }
    }

    // Builds the grouped target options: link types, supported Jira system fields plus issue key,
    // supported fields of the Test type, other mappable custom fields, enabled step custom fields,
    // fixed step fields, and the "do not map" option under a null group key.
    private Map<String, Map<String, String>> populateAvailableFieldForMapping() {
        Optional<CsvImportConfig> xrayCSVConfigBeanOpt = getXrayCSVConfigBean();
        Map<String, Map<String, String>> fieldMappings = new HashMap<>();

        // Each group is a LinkedHashMap so options keep their insertion order; the outer map is a
        // HashMap, so group order is not kept.
        Map<String, String> dozenMappings = new LinkedHashMap<>();
        Map<String, String> jiraFields = new LinkedHashMap<>();
        Map<String, String> xrayFields = new LinkedHashMap<>();
        Map<String, String> xrayStepFields = new LinkedHashMap<>();
        Map<String, String> customFields = new LinkedHashMap<>();
        Map<String, String> xrayStepCustomFields = new LinkedHashMap<>();
        Map<String, String> linkFields = new LinkedHashMap<>();

        final ApplicationUser user = UserUtil.getLoggedInUserOpt().orElse(null);
        // Every link type visible to the current user becomes an option keyed "link-" plus its id.
        issueLinkTypeService.getIssueLinkTypes(user).getReturnedValue().forEach(
                issueLinkType -> linkFields.put("link-" + issueLinkType.getId(), "Link \"" + issueLinkType.getName() + "\""));

        for (final SearchableField field : ComponentAccessor.getFieldManager().getSystemSearchableFields()) {
            if (isSupportedJIRAField(field.getId())) {
                jiraFields.put(field.getId(), field.getName());
            }
        }
        jiraFields.put("issuekey", i18n.getText("common.label.issue.key"));

        // Candidates are the custom fields whose associated issue types include the Test type; the
        // loop below keeps only those whose type key is in supportedXrayFields.
        final List<CustomField> xrayCustomFields = ComponentAccessor.getCustomFieldManager().getCustomFieldObjects().stream()
                .filter(customFieldIn -> customFieldIn.getAssociatedIssueTypes().contains(IssueTypeUtil.getIssueType(RavenIssueType.TEST)))
                .collect(Collectors.toList());

        xrayCSVConfigBeanOpt.map(CsvImportConfig::isMappingEnabled).orElse(false);

        for (final CustomField customField : xrayCustomFields) {
            if (isSupportedXrayField(customField.getCustomFieldType().getKey())) {
                xrayFields.put(customField.getId(), customField.getName());
            }
        }

        List<CustomField> allCustomFields = xrayCSVConfigBeanOpt.map(CsvImportConfig::getMappableCustomFields).orElse(Lists.newArrayList());
        // Custom fields whose type key matches this pattern are removed from the general custom
        // field group.
        allCustomFields.removeIf(customFieldIn -> customFieldIn.getCustomFieldType().getKey().matches("com[.]xpandit[.]plugins[.]xray.*"));

        for (final CustomField customField : allCustomFields) {
            if (isSupportedCustomField(customField.getCustomFieldType().getKey())) {
                customFields.put(customField.getId(), customField.getName());
            }
        }

        final Optional<Project> projectOptional = getProjectOptional();
        if (projectOptional.isPresent()) {
            // Step custom fields are keyed by their untranslated name and shown with their name;
            // disabled ones are left out.
            ravenFieldManager.listProjectFields(projectOptional.get(), FieldEntity.TEST_STEP)
                    .stream().filter(CustomFieldBean::getEnabled)
                    .forEach(customFieldBean -> xrayStepCustomFields.put(customFieldBean.getUntranslatedName(), customFieldBean.getName()));
        }

        dozenMappings.put(DO_NOT_MAP_IT, i18n.getText("jira-importer-plugin.csv.dont.map"));

        // These keys are fixed text; doValidation compares "Test Case Identifier" in lowercase.
        xrayStepFields.put("Test Case Identifier", i18n.getText("xray.csvimport.step.fieldmappings.test-case-identifier"));
        xrayStepFields.put("Step Attachments", i18n.getText("xray.csvimport.step.fieldmappings.step-attachment"));

        fieldMappings.put(i18n.getText("xray.csvimport.step.fieldmappings.label.linkfields"), linkFields);
        fieldMappings.put(i18n.getText("jira-importer-plugin.bc.field.mapping.jira.fields"), jiraFields);
        fieldMappings.put(i18n.getText("xray.csvimport.step.fieldmappings.label.xrayfields"), xrayFields);
        fieldMappings.put(i18n.getText("xray.csvimport.step.fieldmappings.label.xray-test-steps-fields"), xrayStepFields);
        fieldMappings.put(i18n.getText("admin.csv.import.mappings.custom.fields.header"), customFields);
        fieldMappings.put(i18n.getText("raven-admin-config.project.xray-setup-stepfields"), xrayStepCustomFields);
        fieldMappings.put(null, dozenMappings);

        return fieldMappings;
    }

    private Optional<Project> getProjectOptional() {
        // Casts the config bean directly and yields the project if there is one; no bean gives an
        // empty result.
        return Optional.ofNullable((CsvImportConfig) getConfigBean())
                .flatMap(CsvImportConfig::getProject);
    }

    public boolean isValueSelected(String key, String entityName) {
        // Turns the form id back into a CSV header and asks the config whether that header is
        // mapped to the given entity; false when there is no config bean.
        return getXrayCSVConfigBean()
                .map(xrayCSVConfigBean -> xrayCSVConfigBean.isSelectedFieldMapping(idToCsvHeader.get(key), entityName))
                .orElse(false);
    }

    // Returns the form id generated for a CSV header, or null for a header not seen by the last
    // populateInterfaceFieldIDsMap call.
    public String getFieldId(String fieldName) {
        return csvHeaderToID.get(fieldName);
    }

    private boolean isSupportedCustomField(String customFieldKey) {
        if (ADMIN_SUPPORTED_CUSTOM_FIELDS.contains(customFieldKey)) {
            return isAdminImport();
        } else {
            return true;
        }
    }

    private boolean isSupportedXrayField(String key) {
        return supportedXrayFields.contains(key);
    }

    private boolean isTestRepositoryPath(String ravenCustomFieldKey) {
        return StringUtils.equals(CustomFieldKey.TEST_REPOSITORY_PATH.getKey(), ravenCustomFieldKey);
    }

    private boolean isSupportedJIRAField(String key) {
        return supportedJIRAFields.contains(key);
    }

    private void populateInterfaceFieldIDsMap(CsvImportConfig xrayCSVConfigBean) {
        // Headers are deduplicated first so the map holds one entry per distinct header; the
        // inverse is a live view of the new map, not a copy.
        csvHeaderToID = HashBiMap.create(
                xrayCSVConfigBean.getImporter().getHeaders().stream()
                        .collect(Collectors.toSet())
                        .stream().collect(Collectors.toMap(s -> s, s -> "field-" + DigestUtils.md5Hex(s)))
        );
        idToCsvHeader = csvHeaderToID.inverse();
    }

    private Optional<CsvImportConfig> getXrayCSVConfigBean() {
        // Yields empty when there is no config bean or it is not a CsvImportConfig, so callers
        // need no cast checks.
        return Optional.ofNullable(super.getConfigBean())
                .filter(CsvImportConfig.class::isInstance)
                .map(CsvImportConfig.class::cast);
    }

    // Called from the constructor; in admin mode it also allows "status" as a Jira field.
    private void populateXrayTCIImportableFields() {
        supportedXrayFields = Sets.newHashSet();
        supportedXrayFields.add(CustomFieldKey.TEST_PRECONDITION.getKey());
        supportedXrayFields.add(CustomFieldKey.TEST_TESTSETS.getKey());
        supportedXrayFields.add(CustomFieldKey.TEST_TESTPLAN.getKey());
        supportedXrayFields.add(CustomFieldKey.TEST_REPOSITORY_PATH.getKey());

        supportedJIRAFields = Sets.newHashSet();
        supportedJIRAFields.add("summary");
        supportedJIRAFields.add("reporter");
        supportedJIRAFields.add("assignee");
        supportedJIRAFields.add("description");
        supportedJIRAFields.add("environment");
        supportedJIRAFields.add("duedate");
        supportedJIRAFields.add("priority");
        supportedJIRAFields.add("resolution");
        supportedJIRAFields.add("components");
        supportedJIRAFields.add("labels");
        supportedJIRAFields.add("versions");
        supportedJIRAFields.add("fixVersions");
        supportedJIRAFields.add("comment");
        supportedJIRAFields.add("attachment");

        if (isAdminImport()) {
            supportedJIRAFields.addAll(ADMIN_SUPPORTED_JIRA_FIELDS);
        }
    }

    private boolean isAdminImport() {
        return ADMIN_EXTERNAL_SYSTEM_KEY.equals(externalSystem);
    }

    private boolean isTestIssueTypeScreenSchemeConfigured(Project project, String testIssueTypeId) {
        // When the scheme has no entry for the Test type, a message naming the scheme is added as
        // well as returning false, so callers need no error of their own.
        IssueTypeScreenScheme issueTypeScreenSchemeManager = ComponentAccessor.getIssueTypeScreenSchemeManager().getIssueTypeScreenScheme(project);
        if (Objects.isNull(issueTypeScreenSchemeManager.getEntity(testIssueTypeId))) {
            addErrorMessage(i18n.getText("xray.csvimport.step.projectMapping.wrongScheme", issueTypeScreenSchemeManager.getName()));
            return false;
        }
        return true;
    }
}
