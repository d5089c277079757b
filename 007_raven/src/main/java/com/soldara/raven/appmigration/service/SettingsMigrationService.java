/*
 * Builds the migration settings snapshot and exports it: one global settings bean covering all
 * given projects, plus one settings bean per project keyed by project id, both passed to
 * XrayCloudMigrationUtil.exportSettings before the service manifest is written. Test and
 * precondition types are the options of their custom fields in the field config that applies to
 * each project with the matching issue type, and the default test type is the TEST_TYPE field's
 * default option. Test run and test step fields come from fieldManager per project, with option
 * values only for option-category fields. Issue types and custom fields are looked up through
 * Optional accessors, so a missing one gives an empty list, an absent map entry or an empty string
 * rather than an error. The service keeps no mutable state beyond its injected collaborators.
 */
package com.soldara.raven.appmigration.service;

import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.soldara.raven.appmigration.ManifestSession;
import com.soldara.raven.appmigration.export.ManifestStorage;
import com.soldara.raven.appmigration.model.ExportType;
import com.soldara.raven.appmigration.beans.settings.GlobalSettingsBean;
import com.soldara.raven.appmigration.beans.settings.ProjectSettingsBean;
import com.soldara.raven.appmigration.beans.settings.TestRunCustomFieldBean;
import com.soldara.raven.appmigration.beans.settings.TestRunFieldTestType;
import com.soldara.raven.appmigration.beans.settings.TestStepCustomFieldBean;
import com.soldara.raven.appmigration.beans.settings.TestTypeBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.configuration.ConfigurationExportService;
import com.soldara.raven.configuration.node.ConfigNode;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.dao.EnvironmentDAO;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.customfields.CustomFieldCategory;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.service.CloudMigrationService;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.XrayCloudMigrationUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class SettingsMigrationService implements CloudMigrationService {

    private static final Logger log = LoggerFactory.getLogger(SettingsMigrationService.class);

    private final ConfigurationExportService configurationExportService;
    private final OptionsManager optionsManager;
    private final RavenIssueTypeService issueTypeService;
    private final EnvironmentDAO environmentDao;
    private final RavenFieldManager fieldManager;

    public SettingsMigrationService(final ConfigurationExportService configurationExportService,
                                    final OptionsManager optionsManager,
                                    final RavenIssueTypeService issueTypeService,
                                    final EnvironmentDAO environmentDao,
                                    final RavenFieldManager fieldManager) {

        this.configurationExportService = configurationExportService;
        this.optionsManager = optionsManager;
        this.issueTypeService = issueTypeService;
        this.environmentDao = environmentDao;
        this.fieldManager = fieldManager;
    }

    @Override
    public void migrate(final ManifestStorage manifestStorage, final String migrationId,
                        final ManifestSession manifestSession, final Set<Project> projects) {

        // Spring's CollectionUtils.isEmpty is also true for null, so a null or empty project set
        // returns before any logging, export or manifest entry.
        if (CollectionUtils.isEmpty(projects)) {
            return;
        }

        log.warn("Starting Global and Project Settings migration {}", migrationId);

        // The measured duration covers building and exporting the settings, not the manifest
        // export that follows.
        long startTime = System.currentTimeMillis();
        // Both arguments are fully built, global settings first and then the per-project map,
        // before exportSettings is called.
        XrayCloudMigrationUtil.exportSettings(getGlobalSettings(projects), toProjectSettingsMap(projects),
                manifestStorage, migrationId, manifestSession);
        long duration = System.currentTimeMillis() - startTime;
        String timeTaken = XrayCloudMigrationUtil.formatElapsedTime(duration);
        // The elapsed time is put on the session before exportServiceManifest runs.
        manifestSession.addElapsedTime("SETTINGS", duration);
        XrayCloudMigrationUtil.exportServiceManifest(manifestSession, ExportType.SETTINGS, manifestStorage);
        log.warn("Finish Global and Project Settings migration {} Took: {}", migrationId, timeTaken);
    }

    /**
     * Collectors.toMap throws IllegalStateException if two projects share an id.
     */
    private Map<Long, ProjectSettingsBean> toProjectSettingsMap(final Set<Project> projects) {
        return projects.stream()
                .collect(Collectors.toMap(Project::getId, this::toProjectSettings));
    }

    private ProjectSettingsBean toProjectSettings(final Project project) {

        // A singleton set limits option lookup to this project's field config, and the test types
        // are kept separately because getTestRunFields needs them to map values to types.
        List<TestTypeBean> testTypes = getTestTypes(Collections.singleton(project));
        List<TestTypeBean> preconditionTypes = getPreconditionTypes(Collections.singleton(project));
        // The default test type here is resolved in this project's context, and becomes an empty
        // string when the TEST issue type cannot be found.
        return new ProjectSettingsBean(
                combineTestTypes(testTypes, preconditionTypes),
                getEnvironmentNamesForProject(project),
                getTestRunFields(project, testTypes),
                getTestStepFields(project),
                getTestIssueContext(project).map(this::getTestTypeValue).orElse("")
        );
    }

    /**
     * Collecting into a set drops list order and merges duplicates, but only those that
     * TestTypeBean's equals and hashCode treat as equal.
     */
    private Set<TestTypeBean> combineTestTypes(final List<TestTypeBean> testTypes, final List<TestTypeBean> preconditionTypes) {
        return Stream.of(testTypes, preconditionTypes)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    private List<TestTypeBean> getPreconditionTypes(final Set<Project> projects) {
        return getTestTypesByIds(projects, CustomFieldKey.PRECONDITION_TYPE, RavenIssueType.PRECONDITION);
    }

    private List<TestTypeBean> getTestTypes(final Set<Project> projects) {
        return getTestTypesByIds(projects, CustomFieldKey.TEST_TYPE, RavenIssueType.TEST);
    }

    /**
     * Retrieves the test type value based on the given structure.
     *
     * @param structure The structure for the field.
     * @return The test type value, or an empty string if no default value is found.
     */
    private String getTestTypeValue(final IssueContext structure) {
        // An empty string is returned when the TEST_TYPE custom field does not exist.
        return CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_TYPE)
                .map(field -> resolveDefaultValue(structure, field))
                .orElse("");
    }

    /**
     * The default is read from the config relevant to the given context. A null field type, a null
     * default or a default that is not an Option all give an empty string. A default Option with
     * value "Manual" gives "Manual".
     */
    private String resolveDefaultValue(final IssueContext structure, final CustomField field) {
        FieldConfig config = field.getRelevantConfig(structure);
        return Optional.ofNullable(field.getCustomFieldType())
                .map(type -> type.getDefaultValue(config))
                .filter(default_ -> default_ instanceof Option)
                .map(Option.class::cast)
                .map(Option::getValue)
                .orElse("");
    }

    private Optional<IssueContext> getTestIssueContext(final Project project) {
        return issueTypeService.safeGetIssueType(RavenIssueType.TEST)
                .map(issueType -> createIssueContext(project, issueType));
    }

    private IssueContext createIssueContext(final Project project, final IssueType issueType) {
        return new IssueContextImpl(project, issueType);
    }

    /**
     * The null project makes the context carry only the issue type, so the relevant config is
     * resolved without a project for the global default.
     */
    private Optional<IssueContext> getDefaultIssueContext() {
        return issueTypeService.safeGetIssueType(RavenIssueType.TEST)
                .map(issueType -> new IssueContextImpl(null, issueType));
    }

    /**
     * Unlike getTestRunFields, no filter on the deleted flag is applied to these fields.
     */
    private List<TestStepCustomFieldBean> getTestStepFields(final Project project) {
        return fieldManager.listProjectFields(project, FieldEntity.TEST_STEP).stream()
                .map(this::toTestStepFieldBean)
                .collect(Collectors.toList());
    }

    /**
     * The hidden flag passed is the inverse of enabled, and the untranslated name is used where
     * test run fields use getName.
     */
    private TestStepCustomFieldBean toTestStepFieldBean(final CustomFieldBean customFieldBean) {
        return new TestStepCustomFieldBean(
                customFieldBean.getId(),
                customFieldBean.getUntranslatedName(),
                customFieldBean.getDescription(),
                customFieldBean.getType(),
                getFieldOptions(customFieldBean),
                customFieldBean.getRequired(),
                !customFieldBean.getEnabled()
        );
    }

    private List<TestRunCustomFieldBean> getTestRunFields(final Project project, final List<TestTypeBean> testTypes) {
        // The map goes from test type value to type, and the merge function keeps the first entry,
        // so two beans with value "Manual" do not make toMap throw.
        Map<String, String> testTypeMap = testTypes.stream()
                .collect(Collectors.toMap(
                        TestTypeBean::getValue, TestTypeBean::getType, (first, second) -> first));
        // Test run fields marked deleted are left out of the export.
        return fieldManager.listProjectFields(project, FieldEntity.TEST_RUN).stream()
                .filter(customFieldBean -> !customFieldBean.getDeleted())
                .map(field -> this.toTestRunFieldBean(field, testTypeMap))
                .collect(Collectors.toList());
    }

    private TestRunCustomFieldBean toTestRunFieldBean(final CustomFieldBean field,
                                                      final Map<String, String> testTypeMap) {

        return new TestRunCustomFieldBean(
                field.getId(),
                field.getName(),
                field.getDescription(),
                field.getType(),
                getFieldOptions(field),
                field.getRequired(),
                !field.getEnabled(),
                getFieldTestTypes(field, testTypeMap)
        );
    }

    private List<TestRunFieldTestType> getFieldTestTypes(final CustomFieldBean field,
                                                         final Map<String, String> testTypeMap) {
        // Each test type value on the field is paired with its type from the map, and a value
        // missing from the map passes null as the type to forValue.
        return field.getFieldTestTypes().stream()
                .map(type -> TestRunFieldTestType.forValue(type, testTypeMap.get(type)))
                .collect(Collectors.toList());
    }

    private List<String> getFieldOptions(final CustomFieldBean field) {
        // Fields outside the OPTION category get an empty list without asking fieldManager.
        if (field.getType().getCategory() != CustomFieldCategory.OPTION) {
            return Collections.emptyList();
        }
        // listFieldOptions returns a result that carries either the options or an error, and an
        // error becomes an empty list.
        return fieldManager.listFieldOptions(field)
                .map(this::toOptionValues)
                .orElseGet(error -> Collections.emptyList());
    }

    private List<String> toOptionValues(List<FieldOptionBean> fieldOptionBeans) {

        return fieldOptionBeans.stream()
                .map(FieldOptionBean::getValue)
                .collect(Collectors.toList());
    }

    private GlobalSettingsBean getGlobalSettings(final Set<Project> projects) {

        ConfigNode configNode = configurationExportService.getGlobalConfiguration();

        // These lists span all projects, so an option shared by several projects appears once per
        // project until combineTestTypes merges equal beans.
        List<TestTypeBean> testTypes = getTestTypes(projects);
        List<TestTypeBean> preconditionTypes = getPreconditionTypes(projects);
        return new GlobalSettingsBean(
                configNode.toMap(),
                getEnvironmentNames(projects),
                combineTestTypes(testTypes, preconditionTypes),
                getDefaultIssueContext().map(this::getTestTypeValue).orElse(""),
                getCustomFieldIds(),
                getIssueTypeIds()
        );
    }

    private Map<String, String> getIssueTypeIds() {
        // Maps each RavenIssueType constant's toString to the id of its issue type, leaving out
        // constants whose issue type cannot be found.
        return Stream.of(RavenIssueType.values())
                .map(type -> Pair.of(type, issueTypeService.safeGetIssueType(type)))
                .filter(pair -> pair.getRight().isPresent())
                .map(pair -> Pair.of(pair.getLeft(), pair.getRight().get()))
                .collect(Collectors.toMap(
                        pair -> pair.getKey().toString(),
                        pair -> pair.getValue().getId()
                ));
    }

    private Map<String, String> getCustomFieldIds() {
        // Maps the key strings of the three test execution fields to their custom field ids,
        // omitting fields that do not exist.
        return Stream.of(CustomFieldKey.TESTEXEC_REVISION, CustomFieldKey.TESTEXEC_START_DATE, CustomFieldKey.TESTEXEC_END_DATE)
                .map(key -> Pair.of(key, CustomFieldUtil.getCustomFieldSafe(key)))
                .filter(pair -> pair.getValue().isPresent())
                .collect(Collectors.toMap(
                        pair -> pair.getKey().getKey(),
                        pair -> pair.getValue().get().getId()
                ));
    }

    private List<TestTypeBean> getTestTypesByIds(final Set<Project> projects,
                                                 final CustomFieldKey testTypeCustomFieldId,
                                                 final RavenIssueType issueTypeKey) {

        // Both the issue type and the custom field must exist; if either is missing the result is
        // an empty list.
        return issueTypeService.safeGetIssueType(issueTypeKey)
                .map(issueType -> getTestTypesForField(projects, issueType, testTypeCustomFieldId))
                .orElseGet(Collections::emptyList);
    }

    private List<TestTypeBean> getTestTypesForField(final Set<Project> projects,
                                                    final IssueType issueType, final CustomFieldKey customFieldKey) {
        return CustomFieldUtil.getCustomFieldSafe(customFieldKey)
                .map(field -> collectTestTypes(projects, issueType, field))
                .orElseGet(Collections::emptyList);
    }

    private List<TestTypeBean> collectTestTypes(final Set<Project> projects, final IssueType issueType,
                                                final CustomField field) {
        // Options are concatenated project by project without removing duplicates. Two projects
        // sharing a config that offers "Manual" give two "Manual" beans here.
        return projects.stream()
                .map(p -> getOptionsForProject(p, field, issueType))
                .flatMap(Collection::stream)
                .map(TestTypeBean::forValue)
                .collect(Collectors.toList());
    }

    private Set<Option> getOptionsForProject(final Project project, final CustomField field,
                                             final IssueType issueType) {
        // The config is looked up for the project paired with the given issue type, so issue type
        // scoped field configs are honoured.
        FieldConfig config = field.getRelevantConfig(new IssueContextImpl(project, issueType));
        Options options = optionsManager.getOptions(config);
        // A null Options result becomes an empty set. Copying into a HashSet merges equal options
        // and leaves their order unspecified.
        return options != null ? new HashSet<>(options) : new HashSet<>();
    }

    /**
     * Environment names are gathered for all given projects in one DAO call, whereas the
     * per-project variant passes a singleton set.
     */
    private Set<String> getEnvironmentNames(final Set<Project> projects) {
        return environmentDao.getEnvironmentsForProjects(projects);
    }

    private Set<String> getEnvironmentNamesForProject(final Project project) {
        return environmentDao.getEnvironmentsForProjects(Collections.singleton(project));
    }
}
