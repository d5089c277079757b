/*
 * Supplies the Jira importer framework with one project, its versions and components, test issues
 * and issue links, all built from grouped CSV rows. getIssuesIterator lazily turns each
 * IssueFieldValues group into an ExternalIssue. Column values are split into system fields and
 * custom-field values, a random auto external id is written back onto the group, and manual steps,
 * test type and custom-field defaults are added. getLinks walks the same groups and links by the
 * external ids stored on them, so links carry auto ids for groups the issue iterator has already
 * processed. cleanUp publishes the import analytics event, and getReturnLinks builds the
 * result-page HTML.
 */
package com.soldara.raven.csvimport;

import com.atlassian.jira.bc.issue.link.IssueLinkTypeService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.plugins.importer.external.beans.ExternalAttachment;
import com.atlassian.jira.plugins.importer.external.beans.ExternalComponent;
import com.atlassian.jira.plugins.importer.external.beans.ExternalCustomFieldValue;
import com.atlassian.jira.plugins.importer.external.beans.ExternalIssue;
import com.atlassian.jira.plugins.importer.external.beans.ExternalLink;
import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;
import com.atlassian.jira.plugins.importer.external.beans.ExternalUser;
import com.atlassian.jira.plugins.importer.external.beans.ExternalVersion;
import com.atlassian.jira.plugins.importer.imports.importer.AbstractDataBean;
import com.atlassian.jira.plugins.importer.imports.importer.ImportLogger;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.soldara.raven.csvimport.attachment.AttachmentImportHelper;
import com.soldara.raven.csvimport.mapping.CustomFieldValueMapper;
import com.soldara.raven.csvimport.mapping.ExternalIssueMapper;
import com.soldara.raven.csvimport.mapping.TestRepositoryPathMapper;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.customtesttype.CustomTestTypeKind;
import com.soldara.raven.rest.internal.project.beans.PriorityBean;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestRepositoryPermissionService;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.service.impl.RavenIssueTypeServiceImpl;
import com.soldara.raven.service.project.PriorityService;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.UserUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;

import static com.soldara.raven.customfield.CustomFieldKey.AUTOMATED_TEST_TYPE;
import static com.soldara.raven.customfield.CustomFieldKey.MANUAL_TEST_STEPS;
import static com.soldara.raven.customfield.CustomFieldKey.MANUAL_TEST_STEPS_COUNT;
import static com.soldara.raven.customfield.CustomFieldKey.TEST_PATH;
import static com.soldara.raven.customfield.CustomFieldKey.TEST_PRECONDITION;
import static com.soldara.raven.customfield.CustomFieldKey.TEST_REPOSITORY_PATH;
import static com.soldara.raven.customfield.CustomFieldKey.TEST_RUN_STATUS;
import static com.soldara.raven.customfield.CustomFieldKey.TEST_TESTPLAN;
import static com.soldara.raven.customfield.CustomFieldKey.TEST_TESTSETS;
import static com.soldara.raven.customfield.CustomFieldKey.TEST_TYPE;

public class TestCaseCsvImporter extends AbstractDataBean<CsvImportConfig> implements CsvImportDataBean {
    private static final Logger logger = LoggerFactory.getLogger(CsvImportConfig.class);

    private final CsvImporter caseSource;
    private final CsvImportConfig importConfig;
    private final IssueLinkTypeService issueLinkTypeService;
    private final CustomFieldManager customFieldManager;
    private final AttachmentImportHelper attachmentImporter;
    private final Long ownerId;
    private final DateFieldFormat dateFieldFormat;
    private final DateTimeFormatter dateTimeFormatter;
    private final I18nHelper i18nHelper;
    private final XrayEventPublisherService eventPublisher;
    private final OptionsManager optionsManager;
    private final ProjectManager projectManager;
    private final PriorityService priorityService;
    private final RavenIssueTypeService issueTypeService;
    private final TestRepositoryPermissionService testRepositoryPermissionService;
    /**
     * Chooses how validateTestRepositoryPath treats the test repository path column: delegated to
     * TestRepositoryPathMapper when true, checked inline when false.
     */
    private final boolean useStepMapping;

    /**
     * Ids of the Xray test custom fields, which addCustomFieldValues never fills with defaults.
     * The set is filled once when the class loads, so a field missing at that moment stays out of
     * it for the life of the class, and every instance shares the same set.
     */
    private static Set<String> testFieldIds = Sets.newHashSet();

    static {
        CustomFieldUtil.getCustomFieldSafe(TEST_PRECONDITION).ifPresent(field -> testFieldIds.add(field.getId()));
        CustomFieldUtil.getCustomFieldSafe(TEST_TESTSETS).ifPresent(field -> testFieldIds.add(field.getId()));
        CustomFieldUtil.getCustomFieldSafe(TEST_TESTPLAN).ifPresent(field -> testFieldIds.add(field.getId()));
        CustomFieldUtil.getCustomFieldSafe(AUTOMATED_TEST_TYPE).ifPresent(field -> testFieldIds.add(field.getId()));
        CustomFieldUtil.getCustomFieldSafe(MANUAL_TEST_STEPS).ifPresent(field -> testFieldIds.add(field.getId()));
        CustomFieldUtil.getCustomFieldSafe(MANUAL_TEST_STEPS_COUNT).ifPresent(field -> testFieldIds.add(field.getId()));
        CustomFieldUtil.getCustomFieldSafe(TEST_PATH).ifPresent(field -> testFieldIds.add(field.getId()));
        CustomFieldUtil.getCustomFieldSafe(TEST_RUN_STATUS).ifPresent(field -> testFieldIds.add(field.getId()));
    }

    /**
     * The row source is taken from the config itself. ownerId is captured from the user logged in
     * at construction time, or is null when no user is logged in.
     */
    public TestCaseCsvImporter(final CsvImportConfig config, final IssueLinkTypeService issueLinkTypeService, final CustomFieldManager customFieldManager, final AttachmentImportHelper attachmentImporter, final DateFieldFormat dateFieldFormat,
                               final DateTimeFormatter dateTimeFormatter, final I18nHelper i18nHelper, XrayEventPublisherService eventPublisher, OptionsManager optionsManager, PriorityService priorityService,
                               RavenIssueTypeService issueTypeService, TestRepositoryPermissionService testRepositoryPermissionService, boolean useStepMapping, ProjectManager projectManager) {
        super(config);
        this.importConfig = config;
        this.caseSource = config.getImporter();
        this.issueLinkTypeService = issueLinkTypeService;
        this.customFieldManager = customFieldManager;
        this.attachmentImporter = attachmentImporter;
        this.dateFieldFormat = dateFieldFormat;
        this.dateTimeFormatter = dateTimeFormatter;
        this.i18nHelper = i18nHelper;
        this.eventPublisher = eventPublisher;
        this.optionsManager = optionsManager;
        this.priorityService = priorityService;
        this.issueTypeService = issueTypeService;
        this.testRepositoryPermissionService = testRepositoryPermissionService;
        this.useStepMapping = useStepMapping;
        this.projectManager = projectManager;
        ApplicationUser owner = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        this.ownerId = owner == null ? null : owner.getId();
    }

    @Override
    public Long getOwnerId() {
        return ownerId;
    }

    @Override
    public Set<ExternalUser> getRequiredUsers(Collection<ExternalProject> externalProjects, ImportLogger importLogger) {
        return getAllUsers(importLogger);
    }

    @Override
    public Set<ExternalUser> getAllUsers(ImportLogger importLogger) {
        return Sets.newHashSet();
    }

    @Override
    public Set<ExternalProject> getAllProjects(ImportLogger importLogger) {
        // Always reports exactly one project, whose name and key the config holds under the
        // literal key "project". getReturnLinks reads the same key again for its JQL.
        final ExternalProject project = new ExternalProject(importConfig.getProjectName("project"), importConfig.getProjectKey("project"));
        project.setExternalName("project");
        return Sets.newHashSet(project);
    }

    @Override
    public Iterator<ExternalIssue> getIssuesIterator(final ExternalProject externalProject, final ImportLogger importLogger) {
        // Both lookups run once per call to this method, not once per row. Iterables.transform is
        // lazy, so apply runs only as the caller advances the iterator. Each new call converts the
        // rows again and draws new ids; when the source hands back the same group objects,
        // "autoid-5-TC-1" then becomes something like "autoid-9-autoid-5-TC-1".
        final List<String> systemFieldIds = ComponentAccessor.getFieldManager().getSystemSearchableFields().stream().map(Field::getId).collect(Collectors.toList());
        final String issueTypeId = new RavenIssueTypeServiceImpl().getStoredIssueTypeId(RavenIssueType.TEST);
        return Iterables.transform(this.caseSource.getRowGroups(),
                new Function<IssueFieldValues, ExternalIssue>() {
                    public ExternalIssue apply(final IssueFieldValues fieldValues) {
                        final ArrayListMultimap<String, String> unmappedFieldValues = ArrayListMultimap.create();
                        final ArrayListMultimap<String, String> mappedFieldValues = ArrayListMultimap.create();

                        // Both multimaps are keyed by each CSV column's mapping target, not by the
                        // column header.
                        splitFieldValues(fieldValues, systemFieldIds, unmappedFieldValues, mappedFieldValues, externalProject);
                        warnIfActionMissing(unmappedFieldValues, importLogger);

                        ExternalIssue issue = new ExternalIssue();
                        // The project's default priority is set before the mapper runs, so the
                        // mapper receives an issue that already carries it.
                        priorityService.getDefaultPriority(externalProject.getKey()).ifPresent(issue::setPriority);

                        ExternalIssue externalIssue = new ExternalIssueMapper(importConfig.getDateFormatConfig(), attachmentImporter)
                                .populateIssue(issue, mappedFieldValues, importLogger);
                        // This must run before CustomFieldValueMapper below. It may remove the
                        // test repository path values from unmappedFieldValues, and values removed
                        // here never become custom-field values.
                        validateTestRepositoryPath(unmappedFieldValues, importLogger);

                        externalIssue.setExternalCustomFieldValues(new CustomFieldValueMapper(importConfig.getDateFormatConfig(), dateFieldFormat, dateTimeFormatter,
                                customFieldManager, i18nHelper, optionsManager, externalProject.getJiraId())
                                .toCustomFieldValues(unmappedFieldValues, importLogger));

                        // A random prefix keeps generated external ids unique across imports
                        String autoIdPrefix = "autoid-";
                        // For example, a random draw of 4821 and a group id of TC-7 give
                        // "autoid-4821-TC-7", and a null group id gives "autoid-4821-null". The
                        // draw lies in [0, Integer.MAX_VALUE). Writing the id back onto
                        // fieldValues lets later readers of the group, such as getLinks, see the
                        // same id.
                        String autoId = autoIdPrefix + RandomUtils.nextInt(0, Integer.MAX_VALUE) + "-" + fieldValues.getExternalId();
                        fieldValues.setExternalId(autoId);
                        externalIssue.setExternalId(autoId);
                        externalIssue.setAutoExternalId(true);

                        // Runs after the auto id is set, so both the issue and the group passed
                        // here already carry it.
                        attachmentImporter.importAttachments(externalIssue, fieldValues, importLogger);

                        CustomField customField = CustomFieldUtil.getCustomField(MANUAL_TEST_STEPS);
                        // Rewrites list delimiters inside step values to commas before the steps
                        // are serialized. With a delimiter of "|", the value "a|b" appears as
                        // "a,b" in the JSON.
                        fieldValues.replaceDelimiterValues(importConfig.getListDelimiter());

                        // Steps are stored as a Gson JSON array of InternalTestStepValueBean under
                        // the manual steps field. When that field cannot be found, the steps are
                        // dropped and only a warning is logged.
                        if (customField != null) {
                            externalIssue.addExternalCustomFieldValue(new ExternalCustomFieldValue(
                                    customField.getName(),
                                    MANUAL_TEST_STEPS.toString(),
                                    "com.atlassian.jira.plugin.system.customfieldtypes:textsearcher",
                                    new Gson().toJson(fieldValues.getInternalStepValues())
                            ));
                        } else {
                            importLogger.warn("Unable to find Custom Field :", MANUAL_TEST_STEPS.getFieldName());
                        }

                        CustomField testTypeField = CustomFieldUtil.getCustomField(TEST_TYPE);
                        if (testTypeField != null) {
                            // The test type is never read from the CSV. It is the first enabled
                            // option of the test type field whose kind is STEPS.
                            Optional<String> testTypeId = findTestTypeValue(externalProject, testTypeField);
                            if (testTypeId.isPresent()) {
                                externalIssue.addExternalCustomFieldValue(new ExternalCustomFieldValue(
                                        testTypeField.getName(),
                                        TEST_TYPE.toString(),
                                        "com.atlassian.jira.plugin.system.customfieldtypes:textsearcher",
                                        testTypeId.get()));
                            } else {
                                importLogger.warn("Unable to find Test Type with Kind Steps.");
                            }
                        } else {
                            importLogger.warn("Unable to find Custom Field :", TEST_TYPE.getFieldName());
                        }

                        // Defaults come last, and only for custom fields the row left without a
                        // non-empty value.
                        addCustomFieldValues(unmappedFieldValues, externalIssue, externalProject, issueTypeId);

                        // Every issue gets the stored Test issue type id, which was looked up once
                        // before iteration.
                        externalIssue.setIssueType(issueTypeId);
                        return externalIssue;
                    }
                }).iterator();
    }

    /**
     * Looks at every custom field configured for the project and the Test issue type. It skips the
     * Xray test fields and any field the row gave a non-empty value, then adds the field's
     * configured default when one exists. Only columns mapped to the field's id count as giving
     * the field a value.
     */
    private void addCustomFieldValues(Multimap<String, String> unmappedFieldValues, ExternalIssue externalIssue, ExternalProject externalProject, String issueTypeId) {
        customFieldManager.getCustomFieldObjects(externalProject.getJiraId(), issueTypeId).stream()
                .filter(this::isNotTestField)
                .filter(customField -> !hasMappedValue(unmappedFieldValues, customField))
                .forEach(customField -> {
                    Optional<Object> defaultCustomFieldValue = getDefaultCustomFieldValue(customField, externalProject.getKey());
                    defaultCustomFieldValue.ifPresent(o -> addCustomFieldValue(externalIssue, customField, o));
                });
    }

    private static void addCustomFieldValue(ExternalIssue externalIssue, CustomField customField, Object o) {
        // A field without a searcher gets an empty searcher key rather than null.
        String descriptorKey = Optional.ofNullable(customField.getCustomFieldSearcher())
                .map(customFieldSearcher -> customFieldSearcher.getDescriptor().getKey())
                .orElse("");

        externalIssue.addExternalCustomFieldValue(
                new ExternalCustomFieldValue(
                        customField.getName(),
                        customField.getCustomFieldType().getKey(),
                        descriptorKey,
                        o
                )
        );
    }

    private boolean hasMappedValue(Multimap<String, String> unmappedFieldValues, CustomField customField) {
        // True when at least one non-empty value sits under the field's id. A null multimap, or a
        // key holding only empty strings, counts as no value: ["", ""] gives false, while ["",
        // "x"] gives true.
        List<String> mappedValues = Optional.ofNullable(unmappedFieldValues)
                .map(fv -> fv.get(customField.getId()))
                .orElse(Lists.newArrayList())
                .stream()
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());

        return (mappedValues.size() > 0);
    }

    private boolean isNotTestField(CustomField customField) {
        return !testFieldIds.contains(customField.getId());
    }

    private Optional<Object> getDefaultCustomFieldValue(CustomField customField, String projectKey) {
        // The context is built from the project key and the Test issue type. Having no relevant
        // config, no field type, or a null default all give empty.
        IssueContext context = new IssueContextImpl(projectManager.getProjectObjByKey(projectKey), issueTypeService.getIssueType(RavenIssueType.TEST));
        FieldConfig relevantConfig = customField.getRelevantConfig(context);
        if (relevantConfig == null) {
            return Optional.empty();
        }
        // An empty ArrayList default is treated as no default, so a multi-value field with nothing
        // selected adds nothing. Empty collections of other types are not filtered out.
        Object defaultValue = Optional.ofNullable(customField.getCustomFieldType())
                .map(customFieldType -> customFieldType.getDefaultValue(relevantConfig))
                .filter(o -> !(o instanceof ArrayList) || !(((ArrayList) o).isEmpty()))
                .orElse(null);
        return Optional.ofNullable(defaultValue);
    }

    private void warnIfActionMissing(Multimap<String, String> unmappedFieldValues, ImportLogger importLogger) {
        // Warns once per row group when any value mapped to "Action" is an empty string. The key
        // in the message is the string form of the whole "Test Case Identifier" collection, such
        // as "[TC-3]".
        Collection<String> actions = unmappedFieldValues.asMap().get("Action");
        if (actions != null && actions.stream().anyMatch(String::isEmpty)) {
            String issueKey = unmappedFieldValues.asMap().get("Test Case Identifier").toString();
            importLogger.warn(i18nHelper
                    .getText("xray.csvimport.step.fieldmappings.warn.action-field-missing", issueKey));
        }
    }

    /**
     * Each of the three lookups (project by id, Test issue type, relevant field config) logs an
     * error and returns empty when it fails. Options are read in the order OptionsManager returns
     * them. Disabled ones are skipped, and the value of the first option whose TestType kind is
     * STEPS is returned.
     */
    private Optional<String> findTestTypeValue(ExternalProject externalProject, CustomField customField) {
        Project project = projectManager.getProjectObj(externalProject.getJiraId());

        if (project == null) {
            logger.error("Project not found for project key: {}", externalProject.getKey());
            return Optional.empty();
        }

        Optional<IssueContext> context = issueTypeService.safeGetIssueType(RavenIssueType.TEST)
                .map(issueType -> new IssueContextImpl(project, issueType));

        if (!context.isPresent()) {
            logger.error("Issue Type not found for Test Issue Type");
            return Optional.empty();
        }

        Optional<FieldConfig> relevantConfig = Optional.ofNullable(customField.getRelevantConfig(context.get()));
        if (!relevantConfig.isPresent()) {
            logger.error("Relevant Config not found for Custom Field: {}", customField.getName());
            return Optional.empty();
        }

        return optionsManager.getOptions(relevantConfig.get()).stream()
                .filter(option -> !Boolean.TRUE.equals(option.getDisabled()))
                .filter(this::isStepsTestType)
                .map(Option::getValue)
                .findFirst();
    }

    private boolean isStepsTestType(Option option) {
        // Maps the option id to a TestType. An id with no matching TestType yields null and counts
        // as not STEPS.
        TestType testType = TestType.forValue(option.getOptionId());
        return testType != null && testType.getKind() == CustomTestTypeKind.STEPS;
    }

    private void validateTestRepositoryPath(Multimap<String, String> unmappedFieldValues, ImportLogger importLogger) {
        // Requires the config to hold a project, because getProject().get() runs before either
        // branch. With step mapping off, the first path value, or "" when there is none, is looked
        // up as a folder of that project.
        TestRepositoryManager testRepositoryManager = importConfig.getTestRepositoryManager();
        String testRepoCustomField = CustomFieldUtil.getStoredCustomFieldId(TEST_REPOSITORY_PATH);
        boolean userCanMove = testRepositoryPermissionService.canMoveIssues(importConfig.getProject().get());
        if (useStepMapping) {
            new TestRepositoryPathMapper(importConfig).applyTestRepositoryPath(unmappedFieldValues, importLogger);
        } else {
            String testRepositoryPath = unmappedFieldValues.get(testRepoCustomField).stream()
                    .findFirst()
                    .orElse("");
            Optional<?> testRepositoryPathOpt = testRepositoryManager.findFolderByPath(testRepositoryPath, importConfig.getProject().map(Project::getId).orElse(-1L));
            String issueKey = unmappedFieldValues.get("Test Case Identifier").stream()
                    .findFirst()
                    .orElse("");
            // A path that names no folder, or a row imported by a user without permission to move
            // tests in the project, has its path values removed so no path is imported. A warning
            // then names the path or the test key. The path is kept only when the folder exists
            // and the user can move tests.
            if (!testRepositoryPathOpt.isPresent()) {
                unmappedFieldValues.removeAll(testRepoCustomField);
                importLogger
                        .warn(i18nHelper.getText("xray.csvimport.customfield.test-repository-path.value-does-not-exist",
                                testRepositoryPath, issueKey));
            } else if (!userCanMove) {
                unmappedFieldValues.removeAll(testRepoCustomField);
                importLogger
                        .warn(i18nHelper.getText("xray.csvimport.customfield.test-repository-path.user-cannot-move-tests", issueKey));
            }
        }
    }


    /**
     * Routes each CSV column by its mapping target. System searchable field ids go to
     * mappedFieldValues, and so does "issuekey" in any case; everything else goes to
     * unmappedFieldValues. Keys are always the target rather than the header, so two columns with
     * the same target add their values under one key.
     */
    private void splitFieldValues(IssueFieldValues issueFieldValue, List<String> systemSearchableFieldIds, Multimap<String, String> unmappedFieldValues, Multimap<String, String> mappedFieldValues, ExternalProject externalProject) {
        CustomFieldUtil.getXrayTestRelatedCustomFields();
        issueFieldValue.getValuesMap().keySet().forEach(key -> {
            Collection value = issueFieldValue.getValuesMap().get(key);
            if (systemSearchableFieldIds.contains(importConfig.getFieldMapping(key))) {
                // Priority values are kept only when they equal, case-sensitively, a priority
                // label of the project: ["High", "Urgent"] with labels {High, Low} keeps only
                // "High". Collecting into a set also drops duplicates and order. If the label
                // lookup throws, the set stays empty and every priority value of the row is
                // dropped.
                if (StringUtils.equalsIgnoreCase(importConfig.getFieldMapping(key), "priority")) {
                    Set priorities = Collections.emptySet();
                    try {
                        priorities = priorityService.getPriorities(externalProject.getKey()).stream().map(PriorityBean::getLabel).collect(Collectors.toSet());
                    } catch (ClassNotFoundException e) {
                        logger.error("Class PrioritySchemeManager not found at the PriorityService", e);
                    } catch (InvocationTargetException e) {
                        logger.error("Error when invoke method at the PriorityService", e);
                    } catch (IllegalAccessException e) {
                        logger.error("Error when try to access method at the PriorityService", e);
                    } catch (NoSuchMethodException e) {
                        logger.error("Method not found at the PriorityService", e);
                    }
                    value = (Collection<String>) value.stream().filter(priorities::contains).collect(Collectors.toSet());
                }
                mappedFieldValues.putAll(importConfig.getFieldMapping(key), (Iterable<String>) value);
            } else if (StringUtils.equalsIgnoreCase(importConfig.getFieldMapping(key), "issuekey")) {
                // issuekey goes to the mapper even though it is not a searchable system field.
                mappedFieldValues.putAll(importConfig.getFieldMapping(key), (Iterable<String>) value);
            } else {
                unmappedFieldValues.putAll(importConfig.getFieldMapping(key), (Iterable<String>) value);
            }
        });
    }

    @Override
    public Collection<ExternalLink> getLinks(final ImportLogger importLogger) {
        // Scans every row group against every field mapping whose target is "link-" followed by
        // digits, where the digits are the link type id: "link-10003" gives 10003. A mapping that
        // names a link type the current user cannot see produces no links.
        final ArrayList links = Lists.newArrayList();

        final ApplicationUser user = UserUtil.getLoggedInUser();
        final Collection<IssueLinkType> returnedValue = this.issueLinkTypeService.getIssueLinkTypes(user).getReturnedValue();


        for (final IssueFieldValues record : this.caseSource.getRowGroups()) {
            for (final Map.Entry<String, String> map : this.importConfig.getFieldMappings().entrySet()) {

                final String mapKey = map.getKey();
                final String fieldKey = map.getValue();

                if (fieldKey.matches("link-[0-9]+")) {

                    final Long linkTypeId = Long.parseLong(fieldKey.split("-")[1]);
                    returnedValue
                            .stream()
                            .filter(type -> type.getId().equals(linkTypeId))
                            .findAny()
                            .ifPresent(
                                    type -> record.getValuesMap().get(mapKey)
                                            .forEach(externalId -> {
                                                // Each cell value is trimmed; " TC-2 " becomes
                                                // "TC-2". When the value names a group of this
                                                // import, that group's external id replaces it;
                                                // otherwise the trimmed text is used as is. An empty
                                                // result adds no link, and the link's source is this
                                                // row's own external id.
                                                final String externalIdTrimmed = StringUtils.trim(externalId);
                                                String externalLinkIdFixed = externalIdTrimmed;
                                                if (this.caseSource.hasGroup(externalIdTrimmed)) {
                                                    externalLinkIdFixed = this.caseSource.getGroup(externalIdTrimmed).getExternalId();
                                                }
                                                if (!externalLinkIdFixed.isEmpty()) {
                                                    links.add(new ExternalLink(type.getName(), record.getExternalId(), externalLinkIdFixed));
                                                }
                                            })
                            );
                }
            }
        }
        return links;
    }

    @Override
    public long getTotalIssues(Set<ExternalProject> externalProjects, ImportLogger importLogger) {
        // One issue per row group, matching the number of issues the iterator yields.
        return this.caseSource.getRowGroups().size();
    }

    @Override
    public String getUnusedUsersGroup() {
        return "xray_csv_import_unused";
    }

    @Override
    public String getIssueKeyRegex() {
        return null;
    }

    @Override
    public Collection<ExternalVersion> getVersions(ExternalProject externalProject, ImportLogger importLogger) {
        // Versions and components are copied by name only from the configured Jira project, and
        // both lists are empty when no project is configured.
        return this.importConfig.getProject().map(Project::getVersions).orElse(Collections.emptyList()).stream().map(version -> new ExternalVersion(version.getName())).collect(Collectors.toList());
    }

    @Override
    public Collection<ExternalComponent> getComponents(ExternalProject externalProject, ImportLogger importLogger) {
        return this.importConfig.getProject().map(Project::getComponents).orElse(Collections.emptyList()).stream().map(component -> new ExternalComponent(component.getName())).collect(Collectors.toList());
    }

    @Override
    public void cleanUp() {
        try {
            // The analytics event is published only after super.finalize() returns. Anything
            // thrown by either call is printed and swallowed, so cleanUp never lets an exception
            // escape.
            super.finalize();
            this.eventPublisher.publish(AnalyticsEventType.SUCCESSFUL_IMPORT_TEST_CASE_IMPORTER);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public Collection<ExternalAttachment> getAttachmentsForIssue(ExternalIssue issue, ImportLogger importLogger) {
        return attachmentImporter.getAttachments(issue, importLogger);
    }

    /**
     * Resolves the stored Test issue type id, and logs and throws IllegalStateException when none
     * is stored.
     */
    private String getTestIssueTypeId() {
        Optional<String> issueTypeId = issueTypeService.safeGetStoredIssueTypeId(RavenIssueType.TEST);

        if (!issueTypeId.isPresent()) {
            String error = "Test Issue Type was not found.";
            logger.error(error);
            throw new IllegalStateException(error);
        }

        return issueTypeId.get();
    }

    private Long getProjectId(ExternalProject project) {
        // Looks the project up by its current key. An unknown key is logged and raised as
        // IllegalArgumentException, with a message such as "Project with key '{ABC}' was not
        // found".
        Project projectObject = ComponentAccessor.getProjectManager().getProjectByCurrentKey(project.getKey());

        if (projectObject == null) {
            String error = "Project with key '{" + project.getKey() + "}' was not found";
            logger.error(error);
            throw new IllegalArgumentException(error);
        }

        return projectObject.getId();
    }

    @Override
    public String getReturnLinks() {
        // The result is the import-again link followed by a div with a link to the issue search
        // for the imported project, sorted by most recently updated.
        final String importAgainLink = this.buildImportAgainLink();
        final String requestContext = ExecutingHttpRequest.get().getContextPath();
        final String importedProjectKey = this.importConfig.getProjectKey("project");

        String urlJql = "";
        try {
            // The jql value is percent-encoded, so the project key cannot break the href.
            // If encoding fails, the link leads to the issue search with no query.
            urlJql = "?jql=" + URIUtil.encodeWithinQuery("project='" + importedProjectKey + "' ORDER BY updatedDate DESC", "ASCII");
        } catch (URIException e) {
            logger.error(">> Error encoding jql for return links.", e);
        }

        // The full anchor is built here and passed as the argument of the translated message. Its
        // href is the context path plus "/issues" and the encoded query, and it opens in a new
        // tab.
        final String message = this.i18nHelper.getText("xray.csvimport.step.finished.recently.created", "<a href=\"" + requestContext + "/issues" + urlJql + "\" target=\"_blank\"> " + this.i18nHelper.getText("dialogs.issueselector.default.label") + "</a>");

        return importAgainLink + "<br/><div>" + message + ".</div>";
    }

    private String buildImportAgainLink() {
        final String requestContext = ExecutingHttpRequest.get().getContextPath();
        // A multi-valued externalSystem parameter is joined with no separator, so ["csv", "2"]
        // gives "csv2". A missing parameter gives an empty value in the link.
        final String externalSystem = Optional.ofNullable((String[]) ActionContext.getParameters().get("externalSystem"))
                .map(externalSystemParam -> String.join("", externalSystemParam))
                .orElse("");
        final String importAgainLabel = this.i18nHelper.getText("jira-importer-plugin.ImporterLogsPage.import.another");
        // The request parameter is escaped before it goes into the HTML attribute
        return String.format("<div id=\"importAgain\"><a href=\"%s/secure/XrayCSVSetupPage!default.jspa?externalSystem=%s\">%s</a></div>",
                requestContext, StringEscapeUtils.escapeHtml4(externalSystem), importAgainLabel);
    }

    private Optional<String> getCustomFieldCompleteKey(String customFieldKey) {
        // Resolves a CSV column to its custom field through the field mapping and returns the
        // complete key of that field's searcher descriptor. A missing field, searcher or
        // descriptor gives empty.
        return Optional.ofNullable(customFieldManager.getCustomFieldObject(importConfig.getFieldMapping(customFieldKey)))
                .filter(Objects::nonNull)
                .filter(customField -> null != customField.getCustomFieldSearcher())
                .filter(customField -> null != customField.getCustomFieldSearcher().getDescriptor())
                .map(customField -> customField.getCustomFieldSearcher().getDescriptor().getCompleteKey());
    }
}
