/*
 * Upgrade task that works on each test issue holding exactly one test version and gives it a
 * separate v1.0 version for every stored definition kind that differs from the test's own type,
 * handing the old and new version ids to the matching repository sync and copying any parameter
 * dataset. doUpgrade resolves the test type custom field into customField, which every option
 * lookup needs, then createTestVersions runs one SQL query. readEntries turns its rows into
 * candidates, and processEntry handles them one by one. Project options are cached per project in
 * optionsCache for the life of the instance. Nothing runs when the configuration says other
 * definitions are to be deleted.
 */
package com.soldara.raven.upgrade;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.sal.api.message.Message;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTypeFlag;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.model.parameterizedtests.ParamDBBean;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.testversion.CucumberDefinition;
import com.soldara.raven.model.testversion.GenericDefinition;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;
import com.soldara.raven.parameterizedtest.param.ParamRestBean;
import com.soldara.raven.repository.AutomatedStepLibraryRepository;
import com.soldara.raven.repository.TestStepRepository;
import com.soldara.raven.repository.testdefinition.CucumberDefinitionRepository;
import com.soldara.raven.repository.testdefinition.GenericDefinitionRepository;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamTypeInfoRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamValuesRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.factory.DatasetRestBeanFactory;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.CustomFieldUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This will create a new v1.0 for each existing test definition, and associate it with each test.
 */
@RavenTypeFlag
@RavenComponent
public class SpreadTestVersionDefinitionUpgradeTask implements XrayPluginUpgradeTask
{
    private static final Logger logger = LoggerFactory.getLogger(SpreadTestVersionDefinitionUpgradeTask.class);

    private final DAOContext daoContext;
    private final OptionsManager optionsManager;
    private final RavenConfiguration ravenConfiguration;
    private final TestVersionManager testVersionManager;
    private final TestStepRepository testStepRepository;
    private final CucumberDefinitionRepository cucumberDefinitionRepository;
    private final GenericDefinitionRepository genericDefinitionRepository;
    private final AutomatedStepLibraryRepository automatedStepLibraryRepository;
    private final DatasetManager datasetManager;
    private final DatasetRestBeanFactory datasetRestBeanFactory;
    /**
     * Test type field options keyed by project id, filled lazily by getCachedOptions and never
     * cleared, so option changes made during a run are not seen.
     */
    private final Map<Long, List<Option>> optionsCache;

    /**
     * Set by doUpgrade before createTestVersions runs; getCachedOptions and the query building
     * read it, so they depend on it being set first.
     */
    private CustomField customField;

    /**
     * Leaves every dependency null and only creates the cache; a working instance needs the full
     * constructor.
     */
    private SpreadTestVersionDefinitionUpgradeTask()
    {
        this.daoContext = null;
        this.optionsManager = null;
        this.ravenConfiguration = null;
        this.testVersionManager = null;
        this.testStepRepository = null;
        this.cucumberDefinitionRepository = null;
        this.genericDefinitionRepository = null;
        this.automatedStepLibraryRepository = null;
        this.datasetManager = null;
        this.datasetRestBeanFactory = null;
        optionsCache = new HashMap<>();
    }

    public SpreadTestVersionDefinitionUpgradeTask(DAOContext daoContext, OptionsManager optionsManager,
                                                  RavenConfiguration ravenConfiguration,
                                                  TestVersionManager testVersionManager,
                                                  TestStepRepository testStepRepository,
                                                  CucumberDefinitionRepository cucumberDefinitionRepository,
                                                  GenericDefinitionRepository genericDefinitionRepository,
                                                  AutomatedStepLibraryRepository automatedStepLibraryRepository,
                                                  DatasetManager datasetManager, DatasetRestBeanFactory datasetRestBeanFactory)
    {
        this.daoContext = daoContext;
        this.optionsManager = optionsManager;
        this.ravenConfiguration = ravenConfiguration;
        this.testVersionManager = testVersionManager;
        this.testStepRepository = testStepRepository;
        this.cucumberDefinitionRepository = cucumberDefinitionRepository;
        this.genericDefinitionRepository = genericDefinitionRepository;
        this.automatedStepLibraryRepository = automatedStepLibraryRepository;
        this.datasetManager = datasetManager;
        this.datasetRestBeanFactory = datasetRestBeanFactory;
        optionsCache = new HashMap<>();
    }

    @Override
    public int getBuildNumber()
    {
        return 7000000;
    }

    @Override
    public String getShortDescription()
    {
        return "Upgrade task to create versions for all the definitions on all Tests";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception
    {
        long startTime = System.nanoTime();
        logger.debug("Starting upgrade task TestVersionUpgradeTask");
        // When other definitions are to be deleted, the task exits before any query and returns no
        // messages.
        if (ravenConfiguration.isDeleteOtherDefinitions())
        {
            logger.debug("Miscellaneous setting indicates that other definitions should be deleted, hence no operation is done");
            return null;
        }
        // Without the test type field no option can be resolved, so the task logs an error and
        // stops.
        final Optional<CustomField> testTypeCF = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_TYPE);
        if (!testTypeCF.isPresent())
        {
            logger.error("cf test type is not present");
            return null;
        }
        this.customField = testTypeCF.get();

        createTestVersions();

        logger.debug("~^~^~^~^ #### Finished TestVersionUpgradeTask. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
        return null;
    }


    private void createTestVersions()
    {
        // Quoted ids of the test type field's options that map to CUCUMBER; an option id 10100 of
        // that type becomes the string '10100', ready for an SQL IN list.
        List<String> testOptionIds = buildOptionIds(customField, TestType.CUCUMBER);
        // With cucumber options known, a cucumber definition row counts when the version's test
        // type matches one of them or the row has a value; with none, only a non-null value
        // counts.
        String cucumberDefinitionCond = CollectionUtils.isEmpty(testOptionIds) ? "cd.{cucumberDefinitionValue} IS NOT NULL" :
                "({inCucumberOptions} OR cd.{cucumberDefinitionValue} IS NOT NULL)";
        // Yields one row per version of every issue that has exactly one version row, and each
        // CASE column is 1 when cucumber, generic, test step or TEST parameter rows reference that
        // version, else 0. Issues with two or more versions are left out, so a test that already
        // received a second version here is not selected again.
        String query = "SELECT " +
                "tv.{versionEntityIdColumn}{as}issueId, " +
                "tv.{versionId}{as}versionId, " +
                "tv.{versionTestTypeColumn}{as}testType, " +
                "ji.{project}{as}project, " +
                "ji.{creator}{as}creator, " +
                "CASE WHEN EXISTS (SELECT 1 FROM {cucumberDefinitionTable}{as}cd WHERE cd.{cucumberTestVersionId} = tv.{versionId} AND " +
                cucumberDefinitionCond + " ) " +
                "THEN 1 ELSE 0 END{as}cucumberdef, " +
                "CASE WHEN EXISTS (SELECT 1 FROM {genericDefinitionTable}{as}gd WHERE gd.{genericTestVersionId} = tv.{versionId}) " +
                "THEN 1 ELSE 0 END{as}genericdef, " +
                "CASE WHEN EXISTS (SELECT 1 FROM {testStepTable}{as}ts WHERE ts.{testStepTestVersionId} = tv.{versionId} " +
                "GROUP BY ts.{testStepTestVersionId} HAVING COUNT(*) > 0) " +
                "THEN 1 ELSE 0 END{as}tsdef, " +
                "CASE WHEN EXISTS (SELECT 1 FROM {paramTable}{as}p WHERE p.{paramEntityType} = 'TEST' AND  p.{paramSubEntityId} = tv.{versionId} " +
                "GROUP BY p.{paramSubEntityId} HAVING COUNT(*) > 0) " +
                "THEN 1 ELSE 0 END{as}paramdef " +
                "FROM {versionTable}{as}tv " +
                "JOIN {jiraIssueTable}{as}ji " +
                "ON ji.{issueId} = tv.{versionEntityIdColumn} " +
                "WHERE ji.{issueId} in (SELECT issueTable.{issueId} FROM {jiraIssueTable}{as}issueTable " +
                "JOIN {versionTable}{as}versionTable ON versionTable.{versionEntityIdColumn} = issueTable.{issueId} " +
                "GROUP BY issueTable.{issueId} HAVING COUNT(*) = 1)";

        // Table and column names are resolved through daoContext, and {as} carries its alias
        // keyword, so the same text works whatever the underlying naming is.
        final Map<String, Object> values = new HashMap<>();
        values.put("versionEntityIdColumn", daoContext.column("ENTITY_ID"));
        values.put("versionId", daoContext.column("ID"));
        values.put("versionTestTypeColumn", daoContext.column("TEST_TYPE"));
        values.put("project", daoContext.fieldName("project"));
        values.put("cucumberDefinitionTable", daoContext.tableName(CucumberDefinition.class));
        values.put("genericDefinitionTable", daoContext.tableName(GenericDefinition.class));
        values.put("testStepTable", daoContext.tableName(TestStep.class));
        values.put("paramTable", daoContext.tableName(ParamDBBean.class));
        values.put("versionTable", daoContext.tableName(TestVersion.class));
        values.put("jiraIssueTable", daoContext.jiraIssueTable());
        values.put("issueId", daoContext.fieldName("id"));
        values.put("cucumberTestVersionId", daoContext.column("TEST_VERSION_ID"));
        values.put("genericTestVersionId", daoContext.column("TEST_VERSION_ID"));
        values.put("testStepTestVersionId", daoContext.column("TEST_VERSION_ID"));
        values.put("paramSubEntityId", daoContext.column("SUB_ENTITY_ID"));
        values.put("paramEntityType", daoContext.column("PARAM_ENTITY_TYPE"));
        values.put("creator", daoContext.fieldName("CREATOR"));
        values.put("cucumberDefinitionValue", daoContext.column("VALUE"));
        values.put("as", daoContext.asKeyword());

        if(CollectionUtils.isNotEmpty(testOptionIds)) {
            // Only added when ids exist, matching the condition chosen above. The value itself
            // contains the {versionTestTypeColumn} placeholder, which StringSubstitutor expands as
            // well because it resolves variables inside replacement values recursively.
            values.put("inCucumberOptions", daoContext.inClause("tv.{versionTestTypeColumn}", testOptionIds));
        }

        long startTime = System.nanoTime();
        StringBuilder queryStr = new StringBuilder(StringSubstitutor.replace(query, values, "{", "}"));
        logger.debug("~^~^~^~^ #### Query for selecting values : {}", queryStr);
        // readEntries returns candidates already filtered by needsVersion.
        final List<TestVersionCandidate> testVersionCandidates = daoContext.query(queryStr, this::readEntries, Collections.emptyList());
        logger.debug("~^~^~^~^ #### Number of test issues to process: {}", testVersionCandidates.size());
        logger.debug("~^~^~^~^ #### Finished selecting values. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));

        startTime = System.nanoTime();
        processEntries(testVersionCandidates);
        logger.debug("~^~^~^~^ #### Finished creating test versions. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
    }

    private void processEntries(List<TestVersionCandidate> candidates)
    {
        // Candidates are handled in query order; an exception from one propagates out of doUpgrade
        // and leaves later candidates unprocessed.
        candidates.forEach(this::processEntry);
    }

    private void processEntry(TestVersionCandidate candidate)
    {
        // The branches mirror needsVersion: a version is created for each definition kind present
        // other than the test's own. For example, a MANUAL test whose version has generic and
        // cucumber rows gets both a Generic v1.0 and a Cucumber v1.0 version, while its own steps
        // stay on the existing version.
        final TestType testType = resolveTestType(candidate.getTestType(), candidate.getProjectId());
        switch (testType) {
            case MANUAL:
                if(candidate.hasGenericDef()) {
                    createGenericVersion(candidate);
                }
                if(candidate.hasCucumberDef()) {
                    createCucumberVersion(candidate);
                }
                break;
            case CUCUMBER:
                if(candidate.hasGenericDef()) {
                    createGenericVersion(candidate);
                }
                if(candidate.hasTestStepDef()) {
                    createManualVersion(candidate);
                }
                break;
            // Generic, NONE and any other resolved type land here, so a test whose type value does
            // not resolve still spreads its cucumber and step definitions.
            default:
                if(candidate.hasCucumberDef()) {
                    createCucumberVersion(candidate);
                }
                if(candidate.hasTestStepDef()) {
                    createManualVersion(candidate);
                }
        }
    }

    private void createManualVersion(TestVersionCandidate candidate)
    {
        // Passes the old and new version ids to syncTestSteps once the Manual v1.0 version exists.
        createVersionAndApply(candidate, TestType.MANUAL, "Manual v1.0", testStepRepository::syncTestSteps);
    }

    private void createCucumberVersion(TestVersionCandidate candidate)
    {
        createVersionAndApply(candidate, TestType.CUCUMBER, "Cucumber v1.0", this::syncDefinitionStorage);
    }

    /**
     * Cucumber needs two updates: the definition itself and the automated step library rows that
     * reference the old version id.
     */
    private void syncDefinitionStorage(final int previousTestVersionId, final int newTestVersionId)
    {
        cucumberDefinitionRepository.syncCucumber(previousTestVersionId, newTestVersionId);
        automatedStepLibraryRepository.updateTestVersionId(previousTestVersionId, newTestVersionId);
    }

    private void createGenericVersion(TestVersionCandidate candidate)
    {
        createVersionAndApply(candidate, TestType.GENERIC, "Generic v1.0", genericDefinitionRepository::syncGeneric);
    }

    private void createVersionAndApply(TestVersionCandidate candidate, TestType testType, String versionName,
                                       BiConsumer<Integer, Integer> applyFunction)
    {
        // The chain stops without error at each missing piece: no option of the target type in the
        // project, an option with a null id, or findOrCreate returning empty. In those cases
        // neither the sync nor the dataset copy happens. The apply function receives the old
        // version id first and the new one second.
        findOptionForType(candidate.projectId, testType)
                .filter(o -> o.getOptionId() != null)
                .flatMap(option -> testVersionManager.findOrCreate(versionName, candidate.getIssueId(),
                        option.getOptionId(), candidate.getCreator()))
                .ifPresent(newVersion -> {
                    applyFunction.accept(candidate.getVersionId(), newVersion.getID());
                    // Datasets are copied only after the definition sync, and only when the old
                    // version had TEST parameter rows.
                    if (candidate.hasParamDef()) {
                        copyDatasets(candidate, newVersion);
                    }
                });
    }

    private void copyDatasets(final TestVersionCandidate candidate, final TestVersion newVersion)
    {
        // Source and destination keys differ only in the version id; both use the same issue and
        // the TEST entity type.
        DatasetKey sourceKey = DatasetKey.of(candidate.getIssueId(), DatasetEntityType.TEST,
                Long.valueOf(candidate.getVersionId()));
        DatasetKey destKey = DatasetKey.of(candidate.getIssueId(), DatasetEntityType.TEST,
                Long.valueOf(newVersion.getID()));
        // If the source key has no dataset, or the rest conversion yields nothing, nothing is
        // saved for the new version.
        datasetManager.findByKey(sourceKey)
                .flatMap(datasetBean -> datasetRestBeanFactory.toDatasetRestBean(datasetBean).mapToOptional())
                .ifPresent(datasetRestBean -> saveDataset(destKey, datasetRestBean));
    }

    private void saveDataset(DatasetKey destKey, DatasetRestBean datasetRestBean)
    {
        // Params are rebuilt before the bean is converted against destKey, so the saved dataset is
        // built for the new version's key and not from the source bean itself.
        final List<ParamValuesRestBean> convertedParams = convertParams(datasetRestBean);
        final DatasetRestBean detachedRestBean = new DatasetRestBean(convertedParams);
        final DatasetBean detachedBean = datasetRestBeanFactory.toDatasetBean(detachedRestBean, destKey);
        datasetManager.save(destKey, detachedBean);
    }

    private List<ParamValuesRestBean> convertParams(DatasetRestBean datasetRestBean)
    {
        return datasetRestBean.getParams()
                .stream()
                .map(this::convertParamValues)
                .collect(Collectors.toList());
    }

    private ParamValuesRestBean convertParamValues(ParamValuesRestBean paramValuesRestBean)
    {
        return new ParamValuesRestBean(convertParam(paramValuesRestBean.getParam()), paramValuesRestBean.getValues());
    }

    private ParamRestBean convertParam(ParamRestBean paramRestBean)
    {
        // Replaces the source param id with -1 and keeps name, rank, combinatorial flag and
        // converted type info; values are carried over unchanged by convertParamValues.
        return new ParamRestBean(-1, paramRestBean.getName(), paramRestBean.getRank(),
                paramRestBean.isCombinatorial(), convertParamInfo(paramRestBean.getInfo()));
    }

    private ParamTypeInfoRestBean convertParamInfo(ParamTypeInfoRestBean paramTypeInfo)
    {
        final ParamTypeInfoRestBean infoBean;
        // Only non-text params with PARAMETER_AD_HOC scope get a new info bean, built from the
        // same type, options and scope with null as the third argument; every other info object is
        // reused as is.
        if (paramTypeInfo.getType() == ParamType.TEXT) {
            infoBean = paramTypeInfo;
        } else if (paramTypeInfo.getParamTestListScope() == CreationScope.PARAMETER_AD_HOC){
            infoBean = ParamTypeInfoRestBean.ofListParam(paramTypeInfo.getType(),
                    paramTypeInfo.getOptions(), null, paramTypeInfo.getParamTestListScope());
        } else {
            infoBean = paramTypeInfo;
        }
        return infoBean;
    }

    private boolean isFlagSet(int flag)
    {
        // Only the value 1 counts, matching the 1 or 0 produced by the query's CASE columns.
        return flag == 1;
    }

    private List<TestVersionCandidate> readEntries(ResultSet rs)
    {
        final List<TestVersionCandidate> result = new ArrayList<>();
        try {
            // Rows that need no new version are dropped here, so processEntry only sees work to
            // do. On SQLException the partial list is discarded and an empty list is returned, so
            // the task then creates nothing.
            while (rs.next()) {
                final String testType = rs.getString("testType");
                final long projectId = rs.getLong("project");
                boolean genericDef = isFlagSet(rs.getInt("genericdef"));
                boolean cucumberDef = isFlagSet(rs.getInt("cucumberdef"));
                boolean tsdef = isFlagSet(rs.getInt("tsdef"));
                if (needsVersion(testType, projectId, genericDef, cucumberDef, tsdef))
                {
                    result.add(new TestVersionCandidate(
                            rs.getLong("issueId"),
                            rs.getInt("versionId"),
                            testType,
                            projectId,
                            cucumberDef,
                            genericDef,
                            tsdef,
                            isFlagSet(rs.getInt("paramdef")),
                            rs.getString("creator")));
                }
            }
        } catch (SQLException e) {
            logger.error("Error processing entries", e);
            return Collections.emptyList();
        }
        return result;
    }

    private boolean needsVersion(String testTypeValue, long projectId, boolean genericDef,
                                 boolean cucumberDef, boolean tsdef)
    {
        // A version is needed only when a definition kind other than the test's own exists. A
        // CUCUMBER test with only a cucumber row returns false; the same test with test steps
        // returns true.
        switch (resolveTestType(testTypeValue, projectId)) {
            case MANUAL:
                return genericDef || cucumberDef;
            case CUCUMBER:
                return genericDef || tsdef;
            default:
                //generic, none or any other type
                return tsdef || cucumberDef;
        }
    }

    private TestType resolveTestType(String testTypeValue, long projectId)
    {
        // Null, empty or non-numeric values give NONE without loading options. Numeric values are
        // matched against the project's option ids, and no match also gives NONE.
        if (!NumberUtils.isDigits(testTypeValue)) {
            return TestType.NONE;
        }
        Long numeric = Long.valueOf(testTypeValue);
        return getCachedOptions(projectId)
                .stream()
                .map(Option::getOptionId)
                .filter(optionId -> Objects.equals(optionId, numeric))
                .map(TestType::forValue)
                .findFirst()
                .orElse(TestType.NONE);
    }

    private Optional<Option> findOptionForType(long projectId, TestType type)
    {
        // Returns the first option in the project's list whose id maps to the type, or empty when
        // none does.
        return getCachedOptions(projectId)
                .stream()
                .filter(o -> TestType.forValue(o.getOptionId()) == type)
                .findFirst();
    }

    private List<Option> getCachedOptions(long projectId)
    {
        // Options come from the field config relevant to the project with a null issue type,
        // copied into a new list once per project id.
        return optionsCache.computeIfAbsent(projectId, id -> {
            IssueContextImpl context = new IssueContextImpl(projectId, null);
            FieldConfig fieldConfig = customField.getRelevantConfig(context);
            return new ArrayList<>(optionsManager.getOptions(fieldConfig));
        });
    }

    private List<String> buildOptionIds(CustomField customfield, TestType testType)
    {
        // Scans every option the options manager knows, not only one project's, and keeps those
        // belonging to the given field whose id maps to the type. Ids are wrapped in single quotes
        // for the IN clause.
        return ComponentAccessor.getOptionsManager().getAllOptions().stream()
                .filter(option -> isOptionForField(option, customfield))
                .map(Option::getOptionId)
                .filter(optionId -> testType == TestType.forValue(optionId))
                .filter(Objects::nonNull)
                .map(String::valueOf)
                .map(s -> "'" + s + "'")
                .collect(Collectors.toList());
    }

    private boolean isOptionForField(Option option, CustomField field)
    {
        // A field id such as customfield_10200 is reduced to 10200 and compared with the field's
        // numeric id. A null option, config or field id, or a non-numeric remainder, gives false.
        final String id = Optional.ofNullable(option)
                .map(Option::getRelatedCustomField)
                .map(FieldConfig::getFieldId)
                .map(s -> s.replace("customfield_", ""))
                .orElse(null);
        if (!NumberUtils.isDigits(id)) {
            return false;
        }
        Long idAsLong = Long.valueOf(id);
        return Objects.equals(idAsLong, field.getIdAsLong());
    }

    /**
     * Holds one query row kept by needsVersion: the issue, its single version id, the raw test
     * type value, the project, four definition flags and the creator. It is a non-static inner
     * class, so each instance holds a reference to the task.
     */
    private class TestVersionCandidate
    {
        private final long issueId;
        private final int versionId;
        private final String testType;
        private final long projectId;
        private final boolean cucumberDef;
        private final boolean genericDef;
        private final boolean testStepDef;
        private final boolean paramDef;
        private final String creator;

        public TestVersionCandidate(long issueId, int versionId, String testType, long projectId, boolean cucumberDef, boolean genericDef, boolean testStepDef, boolean paramDef, String creator)
        {
            this.issueId = issueId;
            this.versionId = versionId;
            this.testType = testType;
            this.projectId = projectId;
            this.cucumberDef = cucumberDef;
            this.genericDef = genericDef;
            this.testStepDef = testStepDef;
            this.paramDef = paramDef;
            this.creator = creator;
        }

        public long getIssueId()
        {
            return issueId;
        }

        public int getVersionId()
        {
            return versionId;
        }

        public String getTestType()
        {
            return testType;
        }

        public long getProjectId()
        {
            return projectId;
        }

        public boolean hasCucumberDef()
        {
            return cucumberDef;
        }

        public boolean hasGenericDef()
        {
            return genericDef;
        }

        public boolean hasTestStepDef()
        {
            return testStepDef;
        }

        public boolean hasParamDef()
        {
            return paramDef;
        }

        public String getCreator()
        {
            return creator;
        }
    }
}
