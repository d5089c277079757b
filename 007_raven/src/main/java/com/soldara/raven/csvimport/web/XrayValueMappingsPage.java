/*
 * Backs the value-mapping step of a Jira CSV import wizard, where distinct values from mapped CSV
 * columns are listed and mapped to Jira values. doDefault prepares the config's distinct-values
 * cache and copies its header-to-field mappings into fieldMapping, which the header lookups read
 * later. doExecute writes the submitted request parameters into the config's value mappings and
 * manual values before handing over to super.doExecute. The public getters give the page headers,
 * distinct values, Jira constants, test-step custom fields and field display names. Getters that
 * read the config through getXrayCSVConfigBean fall back to empty or default results when it is
 * not a CsvImportConfig, while areIncompatibleWorkflows checks whether the target projects'
 * workflow schemes use different status sets.
 */
package com.soldara.raven.csvimport.web;

import com.atlassian.jira.bc.issue.link.IssueLinkTypeService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.SearchableField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugins.importer.imports.importer.AbstractConfigBean2;
import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.plugins.importer.web.ImporterProcessSupport;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowScheme;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.UnmodifiableIterator;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.csvimport.CsvImportConfig;
import com.soldara.raven.csvimport.mapping.ManualValuesMappingService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.customfields.CustomFieldCategory;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.impl.RavenIssueTypeServiceImpl;
import com.soldara.raven.util.UserUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
@DoNotObfuscate
public class XrayValueMappingsPage extends ImporterProcessSupport.Database {
    // Non-final so the constructor can replace this initial ComponentAccessor value with the
    // injected manager, which is the one areIncompatibleWorkflows then uses.
    private WorkflowSchemeManager workflowSchemeManager = ComponentAccessor.getWorkflowSchemeManager();
    // Package-private because WorkflowSchemeStatuses reads it, and unlike the scheme manager the
    // constructor never replaces it.
    final WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();
    // CSV header to the Jira field name that getJiraFieldNameFor returns, kept in insertion order;
    // it stays empty until doDefault copies the config's mappings, so header lookups give null
    // before that.
    private final Map<String, String> fieldMapping = Maps.newLinkedHashMap();
    private final ConstantsManager constantsManager;
    private final IssueLinkTypeService issueLinkTypeService;
    private final RavenFieldManager ravenFieldManager;
    private final ManualValuesMappingService manualValuesMappingService;

    private static final Logger LOG = LoggerFactory.getLogger(XrayValueMappingsPage.class);

    public XrayValueMappingsPage(final UsageTrackingService usageTrackingService, final ConstantsManager constantsManager,
                                 @ComponentImport final WebInterfaceManager webInterfaceManager,
                                 @ComponentImport final PluginAccessor pluginAccessor,
                                 final WorkflowSchemeManager workflowSchemeManager,
                                 final IssueLinkTypeService issueLinkTypeService,
                                 final RavenFieldManager ravenFieldManager,
                                 final ManualValuesMappingService manualValuesMappingService) {
        super(usageTrackingService, webInterfaceManager, pluginAccessor);
        this.constantsManager = constantsManager;

        this.workflowSchemeManager = workflowSchemeManager;
        this.issueLinkTypeService = issueLinkTypeService;
        this.ravenFieldManager = ravenFieldManager;
        this.manualValuesMappingService = manualValuesMappingService;
    }

    @RuntimeMethodFlag
    @Override
    public String doDefault() throws Exception {
        // Only a CsvImportConfig is prepared; for any other config bean no cache is set up and
        // fieldMapping stays empty.
        getXrayCSVConfigBean().ifPresent(
                xrayCsvConfig -> {
                    xrayCsvConfig.getValueMappingHelper().initDistinctValuesCache();
                    fieldMapping.putAll(xrayCsvConfig.getFieldMappings());
                }
        );

        return super.doDefault();
    }

    protected boolean canSeePage() {
        // True for any logged-in user and false when getLoggedInUser returns null.
        return getLoggedInUser() != null;
    }

    @RuntimeMethodFlag
    @Override
    protected void doValidation() {
        // Going back with the Previous button skips validation, so errors on this step cannot
        // block returning to the one before.
        if (isPreviousClicked()) {
            return;
        }

        super.doValidation();
    }

    @com.atlassian.jira.security.xsrf.RequiresXsrfCheck
    @Override
    protected String doExecute() throws Exception {
        getXrayCSVConfigBean().ifPresent(
                xrayCsvConfig -> {
                    // Value mappings are read from the request parameters first, then the manual
                    // values resolved from those same parameters are applied to the config, and
                    // both steps finish before super.doExecute runs.
                    populateValueMappings(xrayCsvConfig);
                    final Map contextParameters = getContextParameters();

                    final Map manualValues = manualValuesMappingService.resolveManualValues(contextParameters);
                    manualValuesMappingService.applyManualValues(xrayCsvConfig, manualValues);
                }
        );

        return super.doExecute();
    }

    // Parameters of the current request from the ActionContext, returned as a raw Map.
    private Map getContextParameters() {
        //noinspection unchecked
        return ActionContext.getParameters();
    }

    private void populateValueMappings(final CsvImportConfig xrayCsvConfig) {
        xrayCsvConfig.getValueMappingHelper().populateValueMappings(getContextParameters());
    }

    public boolean isAnyHeaderSelectedForManualMapping() {
        // False when there is no CsvImportConfig.
        return getXrayCSVConfigBean().map(CsvImportConfig::hasValueMappingFields).orElse(false);
    }

    public Iterable<String> getHeadersForManualMapping() {
        // Without a CsvImportConfig an empty list is returned.
        return getXrayCSVConfigBean()
                .map(config -> config.getValueMappingHelper().getFieldsForValueMapping())
                .orElse(Lists.newArrayList());
    }

    public Collection<Priority> getPriorities() {
        return constantsManager.getPriorities();
    }

    public Collection<Resolution> getResolutions() {
        return constantsManager.getResolutions();
    }

    public Collection<Status> getStatuses() {
        // Statuses of the selected project's Test workflow when a CsvImportConfig with a project
        // exists; otherwise every status defined in Jira.
        return getXrayCSVConfigBean()
                .flatMap(CsvImportConfig::getProject)
                .map(this::getProjectStatuses)
                .orElse(constantsManager.getStatuses());
    }

    private Collection<Status> getProjectStatuses(final Project project) {
        // A new RavenIssueTypeServiceImpl is built on each call to read the stored id of the Test
        // issue type, and the project's workflow for that type supplies the statuses.
        final String storedIssueTypeId = new RavenIssueTypeServiceImpl().getStoredIssueTypeId(RavenIssueType.TEST);
        return workflowManager.getWorkflow(project.getId(), storedIssueTypeId).getLinkedStatusObjects();
    }

    public Collection<IssueType> getIssueTypes() {
        return constantsManager.getAllIssueTypeObjects();
    }

    public List<String> getUniqueValuesFor(final String headerName) {
        // A blank or null header and a missing CsvImportConfig both give an empty list; otherwise
        // the values are copied into a new mutable list.
        if (StringUtils.isNotBlank(headerName)) {
            return Lists.newArrayList(
                    getXrayCSVConfigBean()
                            .map(xrayCsvConfig -> getCustomFieldUniqueValues(xrayCsvConfig, headerName))
                            .orElse(Sets.newHashSet())
            );
        }
        return Lists.newArrayList();
    }

    private Set<String> getCustomFieldUniqueValues(final CsvImportConfig xrayCsvConfig, final String headerName) {
        final Set<String> distinctValues = xrayCsvConfig.getImporter().getValuesFor(Collections.singletonList(headerName));
        // An empty cell value is dropped unless the header maps to a test-step custom field, where
        // the empty string stays as one of the distinct values.
        if (!isTestStepCustomField(headerName)) {
            distinctValues.remove("");
        }

        return distinctValues;
    }

    private boolean isTestStepCustomField(final String headerName) {
        // A header with no entry in fieldMapping matches no field.
        return getTestStepCustomFields().stream().anyMatch(customFieldBean ->
                customFieldBean.getName().equals(getJiraFieldNameFor(headerName)));
    }

    // Builds the form input name from the config's value id for this header and raw value, e.g. an
    // id of 7 gives value_7; with no CsvImportConfig the name is just value_.
    public String getTextboxUniqueName(final String headerName, final String rawValue) {
        return getXrayCSVConfigBean()
                .map(config -> "value_" + config.getOrCreateValueId(headerName, rawValue))
                .orElse("value_");
    }

    public String getMappedValueFor(final String headerName, final String rawValue) {
        return rawValue; // the raw value is offered unchanged as the mapped value
    }

    public String getJiraFieldNameFor(final String headerName) {
        return fieldMapping.get(headerName);
    }

    // True when the header maps to a test-step custom field whose type category is OPTION.
    public boolean isTestStepCustomFieldOfOptionType(final String headerName) {
        return getTestStepCustomFields().stream()
                .anyMatch(customFieldBean -> isOfOptionType(headerName, customFieldBean));
    }

    private boolean isOfOptionType(final String headerName, final CustomFieldBean customFieldBean) {
        // The field name match and the OPTION category are both required.
        return customFieldBean.getName().equals(getJiraFieldNameFor(headerName))
                && customFieldBean.getType().getCategory().equals(CustomFieldCategory.OPTION);
    }

    public List<String> getCustomFieldOptions(final String customFieldName) {
        // Only the project's test-step custom fields are searched, so a field with the same name
        // elsewhere in Jira is not found.
        final Optional<CustomFieldBean> customFieldBeanOptional = getCustomFieldByName(customFieldName);
        if (customFieldBeanOptional.isPresent()) {
            // A missing option list from listFieldOptions becomes an empty list, and each option
            // is reduced to its value string.
            return ravenFieldManager.listFieldOptions(customFieldBeanOptional.get())
                    .mapToOptional()
                    .orElseGet(Collections::emptyList)
                    .stream()
                    .map(FieldOptionBean::getValue)
                    .collect(Collectors.toList());
        } else {
            // An unknown name is logged and gives an empty list rather than an exception.
            LOG.error("Could not find Custom Field by name: {}", customFieldName);
            return Collections.emptyList();
        }
    }

    public boolean isFieldRequired(final String customFieldName) {
        final Optional<CustomFieldBean> customFieldBeanOptional = getCustomFieldByName(customFieldName);
        if (customFieldBeanOptional.isPresent()) {
            return customFieldBeanOptional.get().getRequired();
        } else {
            // An unknown name is logged and treated as not required.
            LOG.error("Could not find Custom Field by name: {}", customFieldName);
            return false;
        }
    }

    // Returns an empty list when there is no CsvImportConfig or no project is selected.
    public List<CustomFieldBean> getTestStepCustomFields() {
        // Queried from ravenFieldManager on every call, so each lookup that goes through this
        // method repeats the query.
        return getXrayCSVConfigBean()
                .flatMap(CsvImportConfig::getProject)
                .map(project -> ravenFieldManager.listProjectFields(project, FieldEntity.TEST_STEP))
                .orElse(Collections.emptyList());
    }

    public Optional<CustomFieldBean> getCustomFieldByName(final String customFieldName) {
        // First field whose name equals the given one exactly, case-sensitively; empty when none
        // matches or no project is selected.
        return getTestStepCustomFields().stream().filter(customFieldBean -> customFieldBean.getName().equals(customFieldName)).findFirst();
    }

    public int getUniqueValuesCountForHeader(final String headerName) {
        // Counts the same values getUniqueValuesFor lists, but without its blank-header check; 0
        // when there is no CsvImportConfig.
        return getXrayCSVConfigBean()
                .map(xrayCsvConfig -> getCustomFieldUniqueValues(xrayCsvConfig, headerName).size())
                .orElse(0);
    }

    public boolean areIncompatibleWorkflows() {
        // Throws NullPointerException when there is no config bean, and the cast requires an
        // AbstractConfigBean2.
        final AbstractConfigBean2 configBean = (AbstractConfigBean2) Preconditions.checkNotNull(getConfigBean());

        // Each external project name maps to its target project key; names without a key give null
        // and are dropped by the notNull filter, and each remaining scheme becomes its set of
        // statuses through WorkflowSchemeStatuses.
        final Iterable<Collection<Status>> workflowSchemeIterable = Iterables.transform(Iterables.filter(Iterables.transform(configBean.getExternalProjectNames(),
                new Function<Object, WorkflowScheme>() {
                    @Override
                    public WorkflowScheme apply(@Nullable Object input) {
                        final String projectName = (String) input;
                        final String projectKey = configBean.getProjectKey(projectName);
                        if (projectKey == null) {
                            return null;
                        }

                        Project project = getProjectManager().getProjectObjByKey(projectKey);
                        // A key with no existing Jira project uses the default workflow scheme;
                        // otherwise the project's own scheme is used.
                        return project == null ?
                                workflowSchemeManager.getDefaultWorkflowScheme() :
                                workflowSchemeManager.getWorkflowSchemeObj(project);
                    }
                }), Predicates.notNull()), new WorkflowSchemeStatuses(this));

        // Equal status sets collapse into one entry, e.g. three projects where two share {Open,
        // Done} and one has {Open, In Progress, Done} leave two entries, so size 2 reaches the
        // comparison below.
        final ImmutableSet<Collection<Status>> workflowSchemeStatuses = ImmutableSet.copyOf(workflowSchemeIterable);

        // With more than one distinct set, each pair is compared, and any pair whose statuses
        // differ makes this return true.
        if (workflowSchemeStatuses.size() > 1) {
            for (UnmodifiableIterator<Collection<Status>> statusesIterator = workflowSchemeStatuses.iterator(); statusesIterator.hasNext(); ) {
                Collection<Status> statuses = statusesIterator.next();
                for (UnmodifiableIterator<Collection<Status>> statusesIterator2 = workflowSchemeStatuses.iterator(); statusesIterator2.hasNext(); ) {
                    Collection<Status> statuses2 = statusesIterator2.next();
                    if (!statuses.containsAll(statuses2) || !statuses2.containsAll(statuses)) {
                        return true;
                    }
                }
            }
        }

        // No target projects, a single status set, or all sets equal give false.
        return false;
    }

    public String getFieldDisplayName(final String fieldId) {

        // All custom fields and system searchable fields are fetched on each call and searched by
        // id.
        final List<CustomField> allCustomFields = ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();
        final Set<SearchableField> allSystemFields = ComponentAccessor.getFieldManager().getSystemSearchableFields();

        final CustomField customField = allCustomFields.stream()
                .filter(customField1 -> customField1.getId().equals(fieldId))
                .findAny().orElse(null);

        final SearchableField systemField = allSystemFields.stream()
                .filter(searchableField -> searchableField.getId().equals(fieldId))
                .findAny().orElse(null);

        IssueLinkType linkType;
        // Only ids that are entirely link- followed by digits are treated as issue link types,
        // e.g. link-10000 yields id 10000; a digit string beyond the Long range makes the Long
        // constructor throw NumberFormatException.
        if (fieldId.matches("link-[0-9]+")) {
            final Long linkTypeId = new Long(fieldId.split("link-")[1]);
            final ApplicationUser loggedInUser = UserUtil.getLoggedInUser();
            // Only link types that getIssueLinkTypes returns for the logged-in user are searched.
            linkType = issueLinkTypeService.getIssueLinkTypes(loggedInUser).getReturnedValue().stream().filter(type -> type.getId().equals(linkTypeId)).findAny().orElse(null);
        } else {
            linkType = null;
        }

        String fieldName = null;

        // A custom field match wins over a system field, which wins over a link type.
        if (customField != null) {
            fieldName = customField.getName();
        } else if (systemField != null) {
            fieldName = systemField.getName();
        } else if (linkType != null) {
            fieldName = linkType.getName();
        }

        if (fieldName != null) return fieldName;

        // With no match the id itself is shown.
        return fieldId;

    }

    public String getFormTitle() {
        return getText("jira-importer-plugin.set.up.value.mappings");
    }

    private Optional<CsvImportConfig> getXrayCSVConfigBean() {
        // Empty when there is no config bean or it is not a CsvImportConfig, so callers get a
        // typed config without casting.
        return Optional.ofNullable(super.getConfigBean())
                .filter(CsvImportConfig.class::isInstance)
                .map(CsvImportConfig.class::cast);
    }
}
