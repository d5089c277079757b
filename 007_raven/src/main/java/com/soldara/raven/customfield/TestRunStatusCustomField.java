/*
 * Read-only custom field holding a Test issue's run status as a JSON-serialized
 * TestStatusCustomFieldValue. Values from forms and edits are ignored: createValue and updateValue
 * do nothing, and the params methods return null. The value is read through
 * TestRunCustomFieldValueService and, when none is stored, calculated by
 * TestRunStatusCustomFieldService and saved via updatePersistedValue. For display, the value's
 * bundles are matched against the version chosen by the configured analysis group.
 * StatusBundleContextResolver then turns the matched bundle and the environment into a
 * TestRunStatus. Only created Test issues are handled.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.imports.project.customfield.ProjectCustomFieldImporter;
import com.atlassian.jira.imports.project.customfield.ProjectImportableCustomField;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.AbstractSingleFieldType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfo;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfoContext;
import com.atlassian.jira.issue.fields.rest.RestAwareCustomFieldType;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.atlassian.jira.issue.fields.rest.json.JsonTypeBuilder;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.ErrorCollection;
import com.google.gson.Gson;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.bean.StatusResultBundle;
import com.soldara.raven.customfield.bean.TestStatusCustomFieldValue;
import com.soldara.raven.customfield.service.TestRunStatusCustomFieldService;
import com.soldara.raven.imports.project.importer.ProjectCustomFieldImporterFactory;
import com.soldara.raven.model.AnalysisGroup;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunCustomFieldValueService;
import com.soldara.raven.service.impl.StatusBundleContextResolver;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRunStatusCustomField extends AbstractSingleFieldType<TestStatusCustomFieldValue> implements ProjectImportableCustomField, RestAwareCustomFieldType, PersistedValueUpdater<TestStatusCustomFieldValue> {

    private static Logger LOG = LoggerFactory.getLogger(TestRunStatusCustomField.class);

    /**
     * One Gson instance serves both the string and the database forms, so the two are the same
     * JSON.
     */
    private static final Gson GSON = new Gson();

    private final RavenIssueTypeService issueTypeService;
    private final RavenConfiguration configuration;
    private final StatusBundleContextResolver bundleContextResolver;
    private final TestRunCustomFieldValueService valueService;
    private final TestRunStatusCustomFieldService statusService;

    public TestRunStatusCustomField(
            CustomFieldValuePersister customFieldValuePersister,
            GenericConfigManager genericConfigManager,
            RavenIssueTypeService issueTypeService,
            RavenConfiguration configuration,
            StatusBundleContextResolver bundleContextResolver,
            TestRunCustomFieldValueService valueService,
            TestRunStatusCustomFieldService statusService
    ) {
        super(customFieldValuePersister, genericConfigManager);
        this.issueTypeService = issueTypeService;
        this.configuration = configuration;
        this.bundleContextResolver = bundleContextResolver;
        this.valueService = valueService;
        this.statusService = statusService;
    }

    /**
     * Ignored: the status is not set through issue create or edit, only through
     * updatePersistedValue.
     */
    @Override
    public void createValue(CustomField customField, Issue issue, @Nonnull TestStatusCustomFieldValue value) {
        //do nothing
    }

    @Override
    public void updateValue(CustomField customField, Issue issue, TestStatusCustomFieldValue value) {
        //do nothing
    }

    /**
     * Saves the value through the value service. If the save yields no stored value, a status is
     * calculated for the current time, or an empty value for the issue id when none can be
     * calculated, and the method calls itself with that value.
     */
    @Override
    public void updatePersistedValue(CustomField customField, Issue issue, TestStatusCustomFieldValue value) {
        if (!isEligibleIssue(issue)) {
            return;
        }

        Optional<TestStatusCustomFieldValue> rawValue = valueService.saveStatusValue(issue, value);
        if (!rawValue.isPresent()) {
            TestStatusCustomFieldValue newValue = statusService.calculateTestRunStatus(issue, System.currentTimeMillis());
            if (newValue == null) {
                newValue = TestStatusCustomFieldValue.empty(issue.getId());
            }

            updatePersistedValue(customField, issue, newValue);
        }
    }

    /**
     * Returns the stored status, or calculates and persists one on the first read. Before
     * returning, its toString is set to render the status bean for the configured version and the
     * default environment.
     */
    @Nullable
    @Override
    public TestStatusCustomFieldValue getValueFromIssue(CustomField field, Issue issue) {
        if (!isEligibleIssue(issue)) {
            return null;
        }

        Optional<TestStatusCustomFieldValue> rawValue = valueService.getStatusValue(issue);
        TestStatusCustomFieldValue unmaskedValue;
        if (rawValue.isPresent()) {
            unmaskedValue = rawValue.get();
        } else {
            unmaskedValue = statusService.calculateTestRunStatus(issue, System.currentTimeMillis());
            if (unmaskedValue == null) {
                unmaskedValue = TestStatusCustomFieldValue.empty(issue.getId());
            }

            updatePersistedValue(field, issue, unmaskedValue);
        }

        unmaskedValue.setToStringTrait(value -> createBeanForVersionAndEnvironment(value, resolveVersion(issue), TestEnvironment.getDefault()).toString());
        return unmaskedValue;
    }

    /**
     * Serializes to JSON; null maps to null in both directions here and in
     * getSingularObjectFromString.
     */
    @Override
    public String getStringFromSingularObject(TestStatusCustomFieldValue customFieldValue) {
        if (customFieldValue != null) {
            return GSON.toJson(customFieldValue);
        } else {
            return null;
        }
    }

    @Override
    public TestStatusCustomFieldValue getSingularObjectFromString(String s) throws FieldValidationException {
        if (s != null) {
            return GSON.fromJson(s, TestStatusCustomFieldValue.class);
        } else {
            return null;
        }
    }

    /**
     * Nothing is accepted from submitted parameters, so there is nothing to validate and the
     * params getters below return null.
     */
    @Override
    public void validateFromParams(CustomFieldParams customFieldParams, ErrorCollection errorCollection, FieldConfig fieldConfig) {
        //do nothing
    }

    @Override
    public TestStatusCustomFieldValue getValueFromCustomFieldParams(CustomFieldParams customFieldParams) throws FieldValidationException {
        return null;
    }

    @Override
    public Object getStringValueFromCustomFieldParams(CustomFieldParams customFieldParams) {
        return null;
    }

    /**
     * The database form is the same JSON as the string form and is read back by
     * getObjectFromDbValue.
     */
    @Override
    @Nullable
    protected Object getDbValueFromObject(TestStatusCustomFieldValue customFieldValue) {
        if (customFieldValue != null) {
            return GSON.toJson(customFieldValue);
        } else {
            return null;
        }
    }

    @Override
    @Nullable
    protected TestStatusCustomFieldValue getObjectFromDbValue(@Nonnull Object databaseValue) throws FieldValidationException {
        if (databaseValue != null) {
            return GSON.fromJson((String) databaseValue, TestStatusCustomFieldValue.class);
        } else {
            return null;
        }
    }

    @Nonnull
    @Override
    protected PersistenceFieldType getDatabaseType() {
        // Stored as unlimited text because the JSON has no fixed length.
        return PersistenceFieldType.TYPE_UNLIMITED_TEXT;
    }

    /**
     * Ineligible issues get only the base parameters; otherwise the version, the resolved status
     * bean and its text are added.
     */
    @Override
    @Nonnull
    public Map<String, Object> getVelocityParameters(
            Issue issue,
            CustomField customField,
            FieldLayoutItem fieldLayoutItem
    ) {
        Map<String, Object> velocityParameters = super.getVelocityParameters(issue, customField, fieldLayoutItem);
        if (!isEligibleIssue(issue)) {
            return velocityParameters;
        }

        Version version = resolveVersion(issue);
        velocityParameters.put("version", version);
        TestRunStatusBean statusBean = createBeanValueForVersion(issue, version, customField);
        velocityParameters.put("status", statusBean);
        velocityParameters.put("renderedValue", statusBean.toString());

        return velocityParameters;
    }

    /**
     * Reads the value through customField.getValue and resolves it for the default environment.
     */
    public TestRunStatusBean createBeanValueForVersion(Issue issue, Version version, CustomField customField) {
        return createBeanForVersionAndEnvironment(
                (TestStatusCustomFieldValue) customField.getValue(issue), version, TestEnvironment.getDefault()
        );
    }

    public TestRunStatusBean createBeanForVersionAndEnvironment(
            TestStatusCustomFieldValue value,
            Version version,
            TestEnvironment environment
    ) {
        if (value == null) {
            return new TestRunStatusBean(NativeTestRunStatus.TODO, version);
        }
        // For example, version "1.2" gives versionName "1.2", so only bundles with group "1.2"
        // match, and findFirst keeps the first of them.
        String versionName = version == null ? "" : version.getName();
        // Bundles are matched by group name against the version name. A null version matches only
        // the bundle of all versions, whose group is empty, and no match leaves the resolver an empty bundle.
        Optional<StatusResultBundle> bundle = Arrays.stream(value.getStatuses())
                .filter(candidate -> Objects.equals(candidate.getGroup(), versionName))
                .findFirst();

        TestRunStatus status = bundleContextResolver.resolveTestRunStatusWith(bundle, environment);

        return new TestRunStatusBean(status, version);
    }

    /**
     * The configured name is upper-cased and mapped to an AnalysisGroup constant. An unknown name
     * makes valueOf throw IllegalArgumentException, which is logged and leaves the version null,
     * so only the bundle with an empty group can then match.
     */
    private Version resolveVersion(Issue issue) {
        Version version = null;
        try {
            version = AnalysisGroup.valueOf(configuration.getTestRunStatusVersion().toUpperCase()).resolveVersion(issue);
        } catch (IllegalArgumentException exception) {
            LOG.error("Error parsing TestRunStatusVersion property value from database", exception);
        }
        return version;
    }

    private boolean isEligibleIssue(Issue issue) {
        // Requires a non-null, created issue of the Test type.
        return issue != null && issue.isCreated() && issueTypeService.isTest(issue);
    }

    @Override
    public FieldTypeInfo getFieldTypeInfo(FieldTypeInfoContext fieldTypeInfoContext) {
        return new FieldTypeInfo(null, null);
    }

    /**
     * Declares a custom JSON type "any", tagged with this field type's key and the field's numeric
     * id.
     */
    @Override
    public JsonType getJsonSchema(CustomField customField) {
        return JsonTypeBuilder.custom("any", getKey(), customField.getIdAsLong());
    }

    @Override
    public FieldJsonRepresentation getJsonFromIssue(CustomField customField, Issue issue, boolean renderedVersionRequested, @Nullable FieldLayoutItem fieldLayoutItem) {
        // The REST value is the whole status object with all its bundles, not the text rendered
        // for one version.
        TestStatusCustomFieldValue value = getValueFromIssue(customField, issue);
        return new FieldJsonRepresentation(new JsonData(value));
    }

    @Override
    public ProjectCustomFieldImporter getProjectImporter() {
        // Project import of this field uses the importer built by
        // ProjectCustomFieldImporterFactory.
        return ProjectCustomFieldImporterFactory.create();
    }

}
