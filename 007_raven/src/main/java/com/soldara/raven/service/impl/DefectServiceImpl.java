/*
 * Gathers the defects tied to tests and test executions, and prepares default field values for
 * raising a new defect from a test run. Defects come from three sources: issue links read through
 * DefectLinkService or IssueLinkDAO, TestRunDefect records kept per run, and remote issue links
 * whose relationship equals the configured defect relationship name. Several methods handle run
 * records that carry an app id apart from the others, either skipping them or keeping their raw
 * ids instead of resolving them to local issues. buildDefaultFields reads RavenConfiguration to
 * pick where environment, versions, labels and components come from. When enabled, it also turns
 * the step results of the run's iteration into a wiki-markup table through buildResultsTable,
 * collectResultValues, buildRowValues, buildHeaderRow and buildRows.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.activity.ComponentSource;
import com.soldara.raven.activity.DefectEnvironmentStrategy;
import com.soldara.raven.activity.DefectLabelStrategy;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.DefaultFieldsBean;
import com.soldara.raven.beans.customfields.rest.TestStepCustomFieldBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.dao.IssueLinkDAO;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.repository.modulartests.TestCallMementoRepository;
import com.soldara.raven.repository.parameterizedtests.TestRunIterationRepository;
import com.soldara.raven.service.DefectLinkService;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.DefectReference;
import com.soldara.raven.service.DefectService;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RemoteIssueService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepResultManager;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.service.modulartests.TestCallParamResolver;
import com.soldara.raven.util.RemoteIssueUtils;
import com.soldara.raven.util.TextUtils;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.dataset.ParamConverterUtil;
import com.soldara.raven.util.spliterators.StreamUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefectServiceImpl implements DefectService {

    private static final Logger logger = LoggerFactory.getLogger(DefectServiceImpl.class);
    /**
     * Partition size handed to StreamUtils.partition in getDefectRefs, so each DAO or
     * DefectManager call receives a partition of the id set rather than the whole set at once.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * Markup pieces for the steps table: "||" opens and closes header cells, "|" separates body
     * cells, ";" joins several values of one field inside one cell, and each row ends with a
     * newline.
     */
    private static final String NEWLINE = "\n";
    private static final String HEADER_DELIMITER = "||";
    private static final String CELL_SEPARATOR = "|";
    private static final String VALUE_SEPARATOR = ";";
    /**
     * Column key for the actual result, kept in the same map as step field names and swapped for a
     * localized title by translateHeader. Under the TreeSet/TreeMap ordering its leading U+2205
     * sorts after any name that begins with an ASCII character, so in that case the column comes
     * last.
     */
    private static final String ACTUAL_RESULT_KEY = "\u2205Actual\u2205Result\u2205";

    private final IssueManager issueManager;
    private final IssueTypeMappingManager issueTypeMappingManager;
    private final RemoteIssueService remoteIssueService;
    private final DefectLinkService defectLinkService;
    private final TestRunManager testRunManager;
    private final TestRunRepository testRunRepository;
    private final RavenIssueTypeService ravenIssueTypeService;
    private final RavenConfiguration ravenConfiguration;
    private final IssueLinkDAO issueLinkDao;
    private final TestStepResultManager testStepResultManager;
    private final DefectManager defectManager;
    private final TestStepService testStepService;
    private final TimeZoneService timeZoneService;
    private final I18nHelper i18nHelper;
    private final TestRunIterationRepository testRunIterationRepository;
    private final TestCallParamResolver testCallParamResolver;
    private final TestCallMementoRepository testCallMementoRepository;
    private final ArchivableEntityFilter archivableEntityFilter;

    /**
     * Every collaborator arrives through the constructor and is stored unchanged; apart from
     * static constants the class keeps no other state, so its public methods need no particular
     * call order.
     */
    public DefectServiceImpl(IssueManager issueManager, IssueTypeMappingManager issueTypeMappingManager,
                             RemoteIssueService remoteIssueService, DefectLinkService defectLinkService,
                             TestRunManager testRunManager, TestRunRepository testRunRepository,
                             RavenIssueTypeService ravenIssueTypeService, RavenConfiguration ravenConfiguration,
                             IssueLinkDAO issueLinkDao, TestStepResultManager testStepResultManager,
                             DefectManager defectManager, TestStepService testStepService,
                             TimeZoneService timeZoneService, I18nHelper i18nHelper,
                             TestRunIterationRepository testRunIterationRepository,
                             TestCallParamResolver testCallParamResolver,
                             TestCallMementoRepository testCallMementoRepository,
                             ArchivableEntityFilter archivableEntityFilter) {
        this.issueManager = issueManager;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.remoteIssueService = remoteIssueService;
        this.defectLinkService = defectLinkService;
        this.testRunManager = testRunManager;
        this.testRunRepository = testRunRepository;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.ravenConfiguration = ravenConfiguration;
        this.issueLinkDao = issueLinkDao;
        this.testStepResultManager = testStepResultManager;
        this.defectManager = defectManager;
        this.testStepService = testStepService;
        this.timeZoneService = timeZoneService;
        this.i18nHelper = i18nHelper;
        this.testRunIterationRepository = testRunIterationRepository;
        this.testCallParamResolver = testCallParamResolver;
        this.testCallMementoRepository = testCallMementoRepository;
        this.archivableEntityFilter = archivableEntityFilter;
    }

    /**
     * Returns the union of defects linked to the Test issue and the local defects recorded on that
     * test's run in the given execution. It returns an empty set when the test is null or not
     * created, when the execution is neither a test execution nor a sub-task test execution, or
     * when the issue's type is not TEST.
     */
    @Override
    public Set<Issue> getDefectIssues(Issue issue, Issue executionIssue) {
        if ((issue == null) || !issue.isCreated()) return Collections.emptySet();
        if (!ravenIssueTypeService.isIssueOfType(executionIssue, RavenIssueType.TESTEXECUTION)
                && !ravenIssueTypeService.isIssueOfType(executionIssue, RavenIssueType.SUBTASKTESTEXECUTION)) {
            return Collections.emptySet();
        }
        if (ravenIssueTypeService.getIssueTypeDef(issue.getIssueType()) != RavenIssueType.TEST) return Collections.emptySet();

        Set<Issue> defects = new HashSet<>();
        if (issue.isCreated()) {
            defects.addAll(defectLinkService.getLinkedDefects(issue));
        }
        // The run is looked up by execution and test; when none exists, only the link-based
        // defects from the step above are returned.
        TestRun testRun = testRunManager.findTestRun(executionIssue, issue);
        if (testRun != null) {
            defects.addAll(
                    Lists.newArrayList(
                            Iterables.filter(
                                    Iterables.transform(defectManager.findDefectsOfRun(testRun),
                                            new Function<TestRunDefect, Issue>() {
                                                @Override
                                                public Issue apply(@Nullable TestRunDefect input) {
                                                    // Run records carrying an app id are not resolved as
                                                    // local issues; they map to null so the predicate
                                                    // below drops them.
                                                    if (input.getAppId() == null) {
                                                        return issueManager.getIssueObject(input.getDefectIssue());
                                                    } else {
                                                        return null;
                                                    }
                                                }
                                            }),
                                    new Predicate<Issue>() {
                                        @Override
                                        public boolean apply(@Nullable Issue input) {
                                            // Also drops ids that no longer resolve to an issue or
                                            // whose issue is not created.
                                            return (input != null) && input.isCreated();
                                        }
                                    }
                            )
                    )
            );
        }

        return defects;
    }

    /**
     * Only Test issues that are created yield results; other issues give an empty set. Linked
     * defects that ArchivableEntityFilter reports as archived are left out.
     */
    @Override
    public Set<Issue> getLinkedDefects(Issue testIssue) {
        if(!ravenIssueTypeService.isTest(testIssue)) {
            return Collections.emptySet();
        }
        if (!testIssue.isCreated()) {
            return Collections.emptySet();
        }
        return defectLinkService.getLinkedDefects(testIssue).stream()
                .filter(archivableEntityFilter::isNotArchived)
                .collect(Collectors.toSet());
    }

    /**
     * Keeps only the right-hand value of each pair returned by the DAO for one partition of ids,
     * which getDefectRefs treats as a defect issue id.
     */
    private Stream<Long> mapPairsToDefectIds(List<Long> partition) {
        return issueLinkDao.getDefectLinks(partition).stream().map(Pair::getValue);
    }

    /**
     * The incoming stream is collected into a set first, which removes duplicate ids and lets the
     * ids be streamed twice, once per source. Issue-link defects are collected eagerly into a set
     * and wrapped as DefectReference with a null first argument. The DefectManager calls for run
     * defects sit inside flatMap, so they run only when the caller consumes the returned stream.
     * Duplicates across the two concatenated sources are not removed.
     */
    @Override
    public Stream<DefectReference> getDefectRefs(Stream<Long> testRunIds) {
        Set<Long> collect = testRunIds.collect(Collectors.toSet());
        Stream<DefectReference> fromIssueLinks = StreamUtils.partition(collect.stream(), BATCH_SIZE)
                .flatMap(this::mapPairsToDefectIds)
                .collect(Collectors.toSet())
                .stream()
                .map(id -> new DefectReference(null, id));
        Stream<DefectReference> fromTestRuns = StreamUtils.partition(collect.stream(), BATCH_SIZE)
                .flatMap(partition -> defectManager.getDefectSetsForIssues(partition).stream());

        return Stream.concat(fromIssueLinks, fromTestRuns);
    }

    /**
     * List form delegates to the stream form above.
     */
    @Override
    public Stream<DefectReference> getDefectRefs(List<Long> testRunIds) {
        return getDefectRefs(testRunIds.stream());
    }

    /**
     * Collects defect ids for a whole execution. Run records without an app id are resolved to
     * created issues and contribute the issue id. Records with an app id contribute their stored
     * id unresolved. Defects linked directly to the execution issue are added whether or not any
     * run exists. It returns an empty list for a null, uncreated, or non-execution issue.
     */
    @Override
    public Collection<Long> getDefectIds(Issue executionIssue) {

        if (executionIssue == null || !executionIssue.isCreated()) return Collections.emptyList();
        if (!ravenIssueTypeService.isIssueOfType(executionIssue, RavenIssueType.TESTEXECUTION, RavenIssueType.SUBTASKTESTEXECUTION))
            return Collections.emptyList();

        Set<Long> defectIds = new HashSet<>();

        List<TestRun> testRuns = testRunManager.getAllTestRunsForExecution(executionIssue);

        if (!testRuns.isEmpty()) {

            // One query fetches the defect records of all runs; the list is walked twice below,
            // once for local records and once for those with an app id.
            List<TestRunDefect> defects = defectManager.getDefectsForRuns(testRuns);

            Iterable<Issue> issuesOnly = Iterables.filter(
                    Iterables.transform(defects,
                            new Function<TestRunDefect, Issue>() {
                                @Override
                                public Issue apply(@Nullable TestRunDefect input) {
                                    if (input.getAppId() == null) {
                                        return issueManager.getIssueObject(input.getDefectIssue());
                                    } else {
                                        return null;
                                    }
                                }
                            }),
                    new Predicate<Issue>() {
                        @Override
                        public boolean apply(@Nullable Issue input) {
                            return (input != null) && input.isCreated();
                        }
                    }
            );

            defectIds.addAll(
                    new HashSet<Issue>(Lists.newArrayList(issuesOnly))
                            .stream()
                            .map(Issue::getId)
                            .collect(Collectors.toSet())
            );

            // Second pass over the same records; only those with an app id reach this branch,
            // since the first pass dropped them.
            for (TestRunDefect defect : defects) {
                if (defect.getAppId() != null) {
                    defectIds.add(defect.getDefectIssue());
                }
            }

        }
        // Added outside the runs branch, so an execution without runs still reports its directly
        // linked defects.
        defectIds.addAll(defectLinkService.getLinkedDefects(executionIssue).stream().map(Issue::getId).collect(Collectors.toSet()));
        return defectIds;
    }

    /**
     * Same checks and sources as getDefectIssues, but it counts the set instead of returning it,
     * and it uses the run passed by the caller rather than looking one up; a null run counts
     * link-based defects only.
     */
    @Override
    public int countDefects(Issue issue, Issue executionIssue, TestRun testRun) {
        if ((issue == null) || !issue.isCreated()) return 0;
        if (!ravenIssueTypeService.isIssueOfType(executionIssue, RavenIssueType.TESTEXECUTION)
                && !ravenIssueTypeService.isIssueOfType(executionIssue, RavenIssueType.SUBTASKTESTEXECUTION)) {
            return 0;
        }
        if (ravenIssueTypeService.getIssueTypeDef(issue.getIssueType()) != RavenIssueType.TEST) return 0;

        Set<Issue> defects = new HashSet<>();
        if (issue.isCreated()) {
            defects.addAll(defectLinkService.getLinkedDefects(issue));
        }
        if (testRun != null) {
            defects.addAll(
                    Lists.newArrayList(
                            Iterables.filter(
                                    Iterables.transform(defectManager.findDefectsOfRun(testRun),
                                            new Function<TestRunDefect, Issue>() {
                                                @Override
                                                public Issue apply(@Nullable TestRunDefect input) {
                                                    if (input.getAppId() == null) {
                                                        return issueManager.getIssueObject(input.getDefectIssue());
                                                    } else {
                                                        return null;
                                                    }
                                                }
                                            }),
                                    new Predicate<Issue>() {
                                        @Override
                                        public boolean apply(@Nullable Issue input) {
                                            return (input != null) && input.isCreated();
                                        }
                                    }
                            )
                    )
            );
        }

        return defects.size();
    }


    /**
     * Counts the local and remote defects of every run in an execution. Local defects, meaning
     * issues linked to each run's test plus local run records, go into one set. Remote ones,
     * meaning matching remote links on the test and run records with an app id, go into one map
     * keyed by id, so a repeated key is counted once. For example, two runs of the same test with
     * three linked defects still count three.
     */
    @Override
    public int countAllDefects(Issue executionIssue) {
        if ((executionIssue == null) || !executionIssue.isCreated()) return 0;
        if (!ravenIssueTypeService.isIssueOfType(executionIssue, RavenIssueType.TESTEXECUTION)
                && !ravenIssueTypeService.isIssueOfType(executionIssue, RavenIssueType.SUBTASKTESTEXECUTION))
            return 0;

        Set<Issue> linkedDefects = new HashSet<>();
        Map<Object, Object> remoteDefects = new LinkedHashMap<>();

        List<TestRun> testRuns = testRunManager.getAllTestRunsForExecution(executionIssue);

        if (!testRuns.isEmpty()) {
            int i = 0;
            // Run ids are gathered in the same loop so that one repository call below fetches the
            // defect records of all runs.
            Integer[] ids = new Integer[testRuns.size()];
            for (TestRun testRun : testRuns) {
                ids[i++] = testRun.getID();
                Issue testIssue = issueManager.getIssueObject(testRun.getTestIssueId());
                if (testIssue != null && testIssue.isCreated()) {
                    linkedDefects.addAll(defectLinkService.getLinkedDefects(testIssue));

                    // An absent list of remote links is treated as empty. A link counts only when
                    // its relationship equals the configured defect relationship name exactly; if
                    // no name is configured the comparison is against null, and since the
                    // relationship was checked non-null, no link matches.
                    remoteIssueService.getRemoteLinks(testIssue).orElse(new ArrayList<>()).forEach(remoteIssueLink -> {
                        String relationship = remoteIssueLink.getRelationship();
                        if (relationship != null) {
                            if (Objects.equals(ravenConfiguration.getDefectRelationshipName().orElse(null), relationship)) {
                                // Keyed by the issue id parsed from the link's global id, so the
                                // same remote issue reached from several tests is counted once.
                                remoteDefects.put(RemoteIssueUtils.getIssueIdFromGlobalId(remoteIssueLink.getGlobalId()), remoteIssueLink);
                            }
                        }
                    });
                }
            }
            List<TestRunDefect> defects = testRunRepository.getDefectsForRunIds(ids);
            linkedDefects.addAll(
                    Lists.newArrayList(
                            Iterables.filter(
                                    Iterables.transform(defects,
                                            new Function<TestRunDefect, Issue>() {
                                                @Override
                                                public Issue apply(@Nullable TestRunDefect input) {
                                                    if (input.getAppId() == null) {
                                                        return issueManager.getIssueObject(input.getDefectIssue());
                                                    } else {
                                                        return null;
                                                    }
                                                }
                                            }),
                                    new Predicate<Issue>() {
                                        @Override
                                        public boolean apply(@Nullable Issue input) {
                                            return (input != null) && input.isCreated();
                                        }
                                    }
                            )
                    )
            );
            for(TestRunDefect defect : defects) {
                if (defect.getAppId() != null) {
                    // Remote run records are keyed by their stored defect id in the same map as
                    // the remote links above.
                    remoteDefects.put(defect.getDefectIssue(), defect);
                }
            }
        }
        // Math.addExact throws ArithmeticException instead of wrapping if the sum exceeds the int
        // range.
        return Math.addExact(linkedDefects.size(), remoteDefects.size());
    }

    /**
     * Keeps only those run defect records whose stored id resolves to a created issue of one of
     * the configured defect issue types; the records themselves, not the issues, are returned.
     */
    @Override
    public Set<TestRunDefect> getDefectsByRunIssueType(TestRun testRun) {
        final List<?> issueTypes = issueTypeMappingManager.getDefectIssueTypes();
        Set<TestRunDefect> defects = new HashSet<>();
        defects.addAll(
                Lists.newArrayList(
                        Iterables.filter(
                                defectManager.findDefectsOfRun(testRun),
                                new Predicate<TestRunDefect>() {
                                    @Override
                                    public boolean apply(@Nullable TestRunDefect input) {
                                        // Every record's id is looked up as a local issue here,
                                        // whatever its app id.
                                        Issue defectIssue = issueManager.getIssueObject(input.getDefectIssue());
                                        return (defectIssue != null) && defectIssue.isCreated() && issueTypes.contains(defectIssue.getIssueType());
                                    }
                                }
                        )
                )
        );
        return defects;
    }

    /**
     * Loads defect records for the given ids through DefectManager in batches, resolves each to
     * its issue, and keeps created issues whose type is among the configured defect issue types.
     */
    @Override
    public Set<Issue> getDefectIssuesByIds(List<Long> defectIds) {
        final List<?> issueTypes = issueTypeMappingManager.getDefectIssueTypes();
        return defectManager.getDefectsInBatches(defectIds)
                .stream()
                .map(defect -> issueManager.getIssueObject(defect.getDefectIssue()))
                .filter(Objects::nonNull)
                .filter(Issue::isCreated)
                .filter(issue -> issueTypes.contains(issue.getIssueType()))
                .collect(Collectors.toSet());
    }

    /**
     * Assembles the defaults for a new defect from a run. The markup table is built only when a
     * step result is given; otherwise markup stays null and is passed to the HTML renderer as
     * null. Affected versions stay null when the fix-version option is off or the execution has no
     * fix versions.
     */
    @Override
    public DefaultFieldsBean buildDefaultFields(TestRun testRun, TestStepResult testStepResult) {
        String environmentValue = getEnvironment(testRun);
        String markup = null;
        if (testStepResult != null) {
            markup = buildResultsTable(testRun, testStepResult.getID());
        }
        List<Version> versionList = getFixVersions(testRun);
        List<DefaultFieldsBean.AffectVersion> affectedVersionList = null;
        if (versionList != null && !versionList.isEmpty()) {
            // Copies each Version into an AffectVersion holding its name and id; the raw Function
            // type is why the casts are needed.
            affectedVersionList = Lists.newArrayList(Iterables.transform(versionList,
                    new Function() {
                        @Override
                        public Object apply(Object input) {
                            return new DefaultFieldsBean.AffectVersion(
                                    ((Version) input).getName(),
                                    ((Version) input).getId());
                        }
                    }));

        }
        List<String> labels = getLabelsForRun(testRun);
        List<String> components = getComponentsForRun(testRun);
        return new DefaultFieldsBean(
                testRun.getID(),
                environmentValue,
                markup,
                TextUtils.renderWikiFieldToHTML(markup),
                affectedVersionList,
                labels,
                components
        );
    }

    /**
     * Returns the execution's fix versions for use as affected versions, but only when the
     * configuration enables that option; otherwise, or when the execution issue cannot be found,
     * it returns null.
     */
    private List<Version> getFixVersions(TestRun testRun) {
        List<Version> versionList = null;
        Version version = null;
        if (ravenConfiguration.isFixVersionsAsAffectVersions()) {
            Issue executionIssue = issueManager.getIssueObject(testRun.getTestExecIssue());
            if (executionIssue != null) {
                versionList = (List<Version>) executionIssue.getFixVersions();
            }
        }
        return versionList;
    }

    /**
     * The configured source string is upper-cased and mapped with Enum.valueOf, which throws
     * IllegalArgumentException for a name the enum lacks. TEST reads the environment from the test
     * issue and TESTEXECUTION from the execution; any other constant, and a missing issue, both
     * give null.
     */
    private String getEnvironment(TestRun testRun) {
        String environmentValue = null;
        String environmentStrategy = ravenConfiguration.getDefectEnvironmentSource().toUpperCase();

        Issue issue = null;
        switch (DefectEnvironmentStrategy.valueOf(environmentStrategy)) {
            case TEST:
                issue  = issueManager.getIssueObject(testRun.getTestIssueId());
                break;
            case TESTEXECUTION:
                issue = issueManager.getIssueObject(testRun.getTestExecIssue());
                break;
        }
        if (issue != null) {
            environmentValue = issue.getEnvironment();
        }
        return environmentValue;
    }

    /**
     * Same valueOf lookup as getEnvironment. BOTH appends the test's labels and then the
     * execution's into one list, so a label present on both appears twice. The chosen issue must
     * resolve, since getLabels dereferences it.
     */
    private List<String> getLabelsForRun(TestRun testRun) {
        List<String> labels = new ArrayList<>();

        String labelStrategy = ravenConfiguration.getDefectLabelsSource().toUpperCase();

        switch (DefectLabelStrategy.valueOf(labelStrategy)) {
            case TEST:
                labels.addAll(getLabels(issueManager.getIssueObject(testRun.getTestIssueId())));
                break;
            case TESTEXECUTION:
                labels.addAll(getLabels(issueManager.getIssueObject(testRun.getTestExecIssue())));
                break;
            case BOTH:
                labels.addAll(getLabels(issueManager.getIssueObject(testRun.getTestIssueId())));
                labels.addAll(getLabels(issueManager.getIssueObject(testRun.getTestExecIssue())));
                break;
        }

        return labels;
    }

    /**
     * Mirrors getLabelsForRun for component names, including the duplicate-keeping BOTH case and
     * the need for the resolved issue to exist.
     */
    private List<String> getComponentsForRun(TestRun testRun) {
        List<String> components = new ArrayList<>();

        String componentsSource = ravenConfiguration.getDefectComponentsSource().toUpperCase();

        switch (ComponentSource.valueOf(componentsSource)) {
            case TEST:
                components.addAll(getComponents(issueManager.getIssueObject(testRun.getTestIssueId())));
                break;
            case TESTEXECUTION:
                components.addAll(getComponents(issueManager.getIssueObject(testRun.getTestExecIssue())));
                break;
            case BOTH:
                components.addAll(getComponents(issueManager.getIssueObject(testRun.getTestIssueId())));
                components.addAll(getComponents(issueManager.getIssueObject(testRun.getTestExecIssue())));
                break;
        }

        return components;
    }

    /**
     * Maps each Label of the issue to its text in the order the issue returns them; the issue must
     * not be null.
     */
    private List<String> getLabels(Issue issue) {
        return Lists.newArrayList(
                Iterables.transform(issue.getLabels(),
                        new Function() {
                            @Override
                            public Object apply(Object input) {
                                return ((Label) input).getLabel();
                            }
                        }
                )
        );
    }

    /**
     * Maps each component of the issue to its name; the issue must not be null.
     */
    private List<String> getComponents(Issue issue) {
        return Lists.newArrayList(
                Iterables.transform(issue.getComponents(),
                        new Function<ProjectComponent, String>() {
                            @Override
                            public String apply(@Nullable final ProjectComponent input) {
                                return input.getName();
                            }
                        }
                )
        );
    }

    /**
     * Returns null when the configuration turns the table off, and an empty string when the run
     * has no step results for the iteration. Otherwise it keeps results whose ID is not greater
     * than the given one. For example, results 10, 11 and 12 with testStepResultId 11 give a
     * two-row table. The header row follows the leading "||" and body rows follow it.
     */
    private String buildResultsTable(TestRun testRun, int testStepResultId) {

        if (!ravenConfiguration.isIncludeStepsTableInDefect()) return null;

        // get test run iteration of given test step result
        Long testRunIterationId = testStepResultManager.findById(testStepResultId)
                .map(TestStepResult::getTestRunIteration)
                .map(TestRunIteration::getID)
                .orElse(null);

        // get all test step results from given test run iteration
        List<TestStepResult> testStepResults = testStepResultManager.findByRunAndStatus(testRun, testRunIterationId);
        // A null or empty result list both end here, before any header is written.
        if (CollectionUtils.isEmpty(testStepResults)) {
            return "";
        }

        StringBuilder table = new StringBuilder(HEADER_DELIMITER);
        List<TestStepResult> progressTestStepResults = testStepResults
                .stream()
                .filter(testStepResult -> testStepResult.getID() <= testStepResultId)
                .collect(Collectors.toList());

        //this is here to avoid both mapping results and calculating rows
        Map<String, List<String>> allExecutionResults = collectResultValues(progressTestStepResults);

        String headers = buildHeaderRow(allExecutionResults.keySet());
        table.append(headers);

        String rows = buildRows(allExecutionResults, progressTestStepResults.size());
        table.append(rows);

        return table.toString();
    }

    /**
     * Date formats and the user's time zone are read once and reused for every row. Each result
     * becomes a field-name-to-value map; the union of all keys, sorted, becomes the column set.
     * Rows missing a key get a single space, and the rows are regrouped into one list per column
     * in row order. For example, rows {A:a1,B:b1} and {A:a2} give {A:[a1,a2], B:[b1," "]}, so
     * every list has one entry per row.
     */
    private Map<String, List<String>> collectResultValues(List<TestStepResult> testStepResults) {
        // get the date formats and the time zone from user's settings
        String shortDateFormat = getDmyDateFormat();
        String longDateFormat = getCompleteDateFormat();
        TimeZone userTimeZone = getUserTimeZone();

        Set<String> keySet;
        List<Map<String, String>> rowList = testStepResults.stream()
                .map(testStepResult -> buildRowValues(testStepResult, shortDateFormat, longDateFormat, userTimeZone))
                .collect(Collectors.toList());
        // A TreeSet both merges the keys of all rows and fixes column order by natural String
        // order.
        keySet = rowList.stream().map(Map::keySet).flatMap(Set::stream).collect(Collectors.toCollection(TreeSet::new));

        return rowList.stream()
                .map(row -> alignValuesToKeys(keySet, row))
                .map(Map::entrySet).flatMap(Set::stream)
                .collect(Collectors.groupingBy(Map.Entry::getKey, TreeMap::new,
                        Collectors.mapping(Map.Entry::getValue, Collectors.toList())));
    }

    /**
     * Produces a map holding exactly the given keys; toMap cannot meet a duplicate key because the
     * keys come from a set.
     */
    private Map<String, String> alignValuesToKeys(Set<String> keys, Map<String, String> row) {
        return keys.stream()
                .collect(Collectors.toMap(key -> key, key -> getValueOrBlank(key, row)));
    }

    /**
     * Missing fields get the same single-space placeholder that buildRowValues uses when there is
     * no actual result.
     */
    private String getValueOrBlank(final String key, final Map<String, String> row) {
        if (row.containsKey(key)) {
            return row.get(key);
        } else {
            return " ";
        }
    }

    /**
     * Builds one table row for a step result. Each included step field is rendered with ";"
     * between its values and sanitized. For text fields only, parameter placeholders are replaced
     * using call and iteration parameters. The row is keyed by field name, so two fields with the
     * same name leave only the later value. The actual result is stored under ACTUAL_RESULT_KEY.
     */
    private Map<String, String> buildRowValues(TestStepResult testStepResult,
                                               String shortDateFormat, String longDateFormat,
                                               TimeZone userTimeZone) {
        // step fields to include in the table
        List<TestStepCustomFieldBean> testStepExecutionCF = testStepService.getIncludeStepsTableInDescription(testStepResult, shortDateFormat, longDateFormat, userTimeZone);

        TestStepMemento testStepMemento = testStepResult.getTestStepMemento();
        List<DatasetParameter> iterationParams = getIterationParams(testStepResult);
        List<DatasetParameter> callParams = resolveCallParams(testStepMemento, iterationParams);
        // A step counts as part of a called test whenever its memento carries a test call memento
        // id, even if that memento is not found later.
        boolean isCallTest = Optional.ofNullable(testStepMemento.getTestCallMementoId()).isPresent();
        Map<String, String> rowData = new HashMap<>();
        for (TestStepCustomFieldBean testStepCustom : testStepExecutionCF) {
            String cellValue = sanitizeCell(testStepCustom.valueToString(VALUE_SEPARATOR));
            if (isTextField(testStepCustom)){
                //convert values for parameterized CFs
                cellValue = ParamConverterUtil.convertParamValues(cellValue,
                        callParams,
                        iterationParams,
                        isCallTest);
            }
            rowData.put(testStepCustom.getName(), cellValue);
        }

        //append actual result at the end of the table
        rowData.put(ACTUAL_RESULT_KEY, Optional.ofNullable(testStepResult.getActualResult()).map(this::sanitizeCell).map(TextUtils::escapePipeWikiMarkup).orElse(" "));
        return rowData;
    }

    /**
     * For a step inside a called test whose call memento is found, the resolver derives the call
     * parameters from that memento and the iteration parameters. In every other case, including a
     * missing memento, the iteration parameters are returned unchanged as the call parameters.
     */
    private List<DatasetParameter> resolveCallParams(TestStepMemento testStepMemento, List<DatasetParameter> iterationParams) {
        return Optional.ofNullable(testStepMemento.getTestCallMementoId())
                .flatMap(testCallMementoRepository::findById)
                .map(testCallMemento -> testCallParamResolver.resolveParams(testCallMemento, iterationParams))
                .orElse(iterationParams);
    }

    /**
     * Writes stepCount body rows. Each row appends "|" plus one cell per column in the map's
     * sorted order, then a closing "|" and a newline; with columns A and B that yields
     * "|a1|b1|\n|a2| |\n".
     */
    private String buildRows(Map<String, List<String>> rowData, int stepCount) {
        StringBuilder rows = new StringBuilder();
        IntStream.range(0, stepCount).forEach(i -> {
            rowData.entrySet()
                    .forEach(value -> rows.append(CELL_SEPARATOR).append(getCellValue(i, value)));
            rows.append(CELL_SEPARATOR).append(NEWLINE);
        });

        return rows.toString();
    }

    /**
     * collectResultValues pads every column to one entry per row, so for i below stepCount the
     * list lookup supplies the cell.
     */
    private String getCellValue(int i, Map.Entry<String, List<String>> value) {
        if (i > value.getValue().size()) {
            return "";
        } else {
            return value.getValue().get(i);
        }
    }

    /**
     * Builds a JIRA service context for the logged-in user, or for null when nobody is logged in.
     * It returns null after logging when the error collection reports errors; otherwise it
     * converts the user's time zone info. The result may be null and is passed as is to
     * TestStepService.
     */
    @Nullable
    private TimeZone getUserTimeZone() {
        ErrorCollection ec = new SimpleErrorCollection();
        JiraServiceContextImpl context = new JiraServiceContextImpl(
                UserUtil.getLoggedInUserOpt().orElse(null),
                ec,
                i18nHelper);

        if (ec.hasAnyErrors()) {
            logger.error("Error copying Test Steps while getting user timezone.");
            return null;
        }

        return timeZoneService.getUserTimeZoneInfo(context).toTimeZone();
    }

    /**
     * Reads the application's complete date format property, which collectResultValues passes on
     * as the long format.
     */
    private String getCompleteDateFormat() {
        return ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
    }

    /**
     * Reads the application's dmy date format property, which collectResultValues passes on as the
     * short format.
     */
    private String getDmyDateFormat() {
        return ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
    }

    /**
     * Appends "||" after each translated header and ends with a newline. Together with the "||"
     * that buildResultsTable writes first, columns A and B become "||A||B||".
     */
    private String buildHeaderRow(Set<String> headers) {
        StringBuilder headerRow = new StringBuilder();
        headers.stream()
                .map(this::translateHeader)
                .forEach(header -> headerRow.append(header).append(HEADER_DELIMITER));
        headerRow.append(NEWLINE);
        return headerRow.toString();
    }

    /**
     * Only the internal actual-result key is replaced with localized text; every other header is
     * the step field name as is.
     */
    private String translateHeader(final String value) {
        if (ACTUAL_RESULT_KEY.equals(value)) {
            return i18nHelper.getText("test-run-execution.actualresult.title");
        } else {
            return value;
        }
    }

    /**
     * Only NATIVE and MULTI_LINE_TEXT fields go through parameter substitution in buildRowValues.
     */
    private boolean isTextField(final TestStepCustomFieldBean customField) {
        return (customField.getFieldType() == CustomFieldType2.NATIVE)
                || (customField.getFieldType() == CustomFieldType2.MULTI_LINE_TEXT);
    }

    /**
     * Never null: a result without an iteration yields an empty list, which also becomes the call
     * parameters for non-call steps.
     */
    @NotNull
    private List<DatasetParameter> getIterationParams(TestStepResult testStepResult) {
        return Optional.ofNullable(testStepResult.getTestRunIteration())
                .map(iteration -> testRunIterationRepository.getParameters(iteration.getID()))
                .orElseGet(Collections::emptyList);
    }

    /**
     * Applies the three TextUtils helpers innermost first: trailing line breaks, then the
     * empty-value placeholder, then the remaining line breaks. buildRows writes each row on one
     * line.
     */
    private String sanitizeCell(final String input) {
        return TextUtils.escapeLineBreaks(TextUtils.spaceIfEmpty(TextUtils.escapeTrailingLineBreaks(input)));
    }

    /**
     * Collects the app ids of the run's defect records as strings. Records with a null app id
     * contribute the string "null" through String.valueOf. For a created execution it adds the app
     * id parsed from each remote link whose relationship equals the configured defect relationship
     * name. The execution issue must not be null.
     */
    @Override
    public Set<String> getAppIdsOfDefects(Issue executionIssue, TestRun testRun) {
        final Set<String> appIds
                = defectManager.getRunDefects(testRun)
                .stream().map(defect -> String.valueOf(defect.getAppId()))
                .collect(Collectors.toSet());

        if(executionIssue.isCreated()) {
            remoteIssueService.getRemoteLinks(executionIssue).orElse(Collections.emptyList())
                    .forEach(remoteIssueLink -> {
                        String relationship = remoteIssueLink.getRelationship();
                        if(relationship != null && Objects.equals(ravenConfiguration.getDefectRelationshipName().orElse(null), relationship)) {
                            appIds.add(String.valueOf(RemoteIssueUtils.getAppIdFromGlobalId(remoteIssueLink.getGlobalId())));
                        };
                    });
        }
        return appIds;
    }

    /**
     * Collects, as strings, the defect ids of the run's records for the given app id. For a
     * created issue it adds the issue id parsed from each remote link with the configured defect
     * relationship whose parsed app id equals appId. The issue must not be null.
     */
    @Override
    public Set<String> getDefectIdsForApp(Issue issueObject, TestRun testRun, String appId) {
        final Set<String> ids
                = defectManager.getRunDefectsByAppId(testRun, appId)
                .stream().map(defect -> String.valueOf(defect.getDefectIssue()))
                .collect(Collectors.toSet());

        if(issueObject.isCreated()) {
            remoteIssueService.getRemoteLinks(issueObject).orElse(Collections.emptyList())
                    .forEach(remoteIssueLink -> {
                        String relationship = remoteIssueLink.getRelationship();
                        if(relationship != null
                                && Objects.equals(ravenConfiguration.getDefectRelationshipName().orElse(null), relationship)
                                && RemoteIssueUtils.getAppIdFromGlobalId(remoteIssueLink.getGlobalId()).equals(appId)) {
                            ids.add(String.valueOf(RemoteIssueUtils.getIssueIdFromGlobalId(remoteIssueLink.getGlobalId())));
                        };
                    });
        }
        return ids;
    }

}
