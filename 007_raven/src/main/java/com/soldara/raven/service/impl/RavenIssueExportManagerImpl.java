package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.label.Label;
import com.soldara.raven.beans.export.TestBean;
import com.soldara.raven.beans.testdefinition.CucumberDefinitionBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.exception.ExportException;
import com.soldara.raven.gherkin.GherkinKeywords;
import com.soldara.raven.gherkin.GherkinLanguageManager;
import com.soldara.raven.gherkin.GherkinManager;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.ScenarioType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunEntry;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.service.RavenIssueExportManager;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.impl.export.ExportTarget;
import com.soldara.raven.service.testdefinition.CucumberDefinitionManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.ExportFileUtil;

import gherkin.GherkinDialect;
import gherkin.GherkinDialectProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports the Cucumber tests of an issue as feature files, one feature per test, and builds the test beans of
 * the test definition export.
 * <p>
 * The Cucumber tests of an issue are: the issue itself for a Test, the tests linked to a Test Set, the tests
 * run by a (sub-task) Test Execution, with the steps the run was made with, and the tests covering a
 * requirement. Each feature carries the language header, the feature tags, the Cucumber pre-conditions of the
 * test as background and the scenario tagged with the test key, its pre-conditions, its labels and, when
 * configured, its requirements.
 */
public class RavenIssueExportManagerImpl implements RavenIssueExportManager {

    private static final Logger LOG = LoggerFactory.getLogger(RavenIssueExportManagerImpl.class);

    private static final String FEATURE_EXTENSION = ".feature";
    private static final String ZIP_EXTENSION = ".zip";
    private static final String DEFAULT_LANGUAGE = "en";
    private static final String TAG_MARKER = "@";
    private static final String TAG_SEPARATOR = "_";
    private static final String INDENT = "  ";
    private static final String ANY_STEP = "*";
    /**
     * A test run whose archived flag equals this value is left out of both the exportability check
     * and the export.
     */
    private static final String ARCHIVED = "Y";

    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenIssueLinkManager issueLinkManager;
    private final RavenCustomFieldValueProvider valueProvider;
    private final TestRunManager testRunManager;
    private final RequirementService requirementService;
    private final CucumberDefinitionManager cucumberDefinitionManager;
    private final TestVersionManager testVersionManager;
    private final GherkinManager gherkinManager;
    private final GherkinLanguageManager gherkinLanguageManager;
    private final RavenConfiguration configuration;

    /**
     * Only used to look up the background keyword.
     */
    private final GherkinDialectProvider dialectProvider = new GherkinDialectProvider(DEFAULT_LANGUAGE);

    public RavenIssueExportManagerImpl(final IssueManager issueManager,
                                       final RavenIssueTypeService issueTypeService,
                                       final RavenIssueLinkManager issueLinkManager,
                                       final RavenCustomFieldValueProvider valueProvider,
                                       final TestRunManager testRunManager,
                                       final RequirementService requirementService,
                                       final CucumberDefinitionManager cucumberDefinitionManager,
                                       final TestVersionManager testVersionManager,
                                       final GherkinManager gherkinManager,
                                       final GherkinLanguageManager gherkinLanguageManager,
                                       final RavenConfiguration configuration) {
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.issueLinkManager = issueLinkManager;
        this.valueProvider = valueProvider;
        this.testRunManager = testRunManager;
        this.requirementService = requirementService;
        this.cucumberDefinitionManager = cucumberDefinitionManager;
        this.testVersionManager = testVersionManager;
        this.gherkinManager = gherkinManager;
        this.gherkinLanguageManager = gherkinLanguageManager;
        this.configuration = configuration;
    }

    @Override
    public boolean isExportableAsCucumber(final Issue issue) {
        if (issue == null) {
            return false;
        }
        // Null for issues that are not Raven typed; they fall through to the requirement check
        // below.
        final RavenIssueType issueType = issueTypeService.getIssueTypeDef(issue.getIssueType());
        if (issueType != null) {
            switch (issueType) {
                case TEST:
                    return isCucumberTest(issue);
                case TESTSET:
                    return issueLinkManager.getOutwardIssueLinks(issue, RavenIssueLinkType.TESTSET_TEST)
                            .stream()
                            .anyMatch(this::isCucumberTest);
                case TESTEXECUTION:
                case SUBTASKTESTEXECUTION:
                    // Archived runs are skipped here as in the export itself, so an execution
                    // whose only Cucumber runs are archived is not exportable.
                    return testRunManager.getTestRunEntries(issue)
                            .stream()
                            .filter(entry -> !isArchived(entry.getTestRun()))
                            .map(TestRunEntry::getTestIssue)
                            .anyMatch(this::isCucumberTest);
                default:
                    break;
            }
        }
        // Any other issue, Raven typed or not, is exportable as a requirement with Cucumber tests.
        return requirementService.isRequirementIssue(issue)
                && requirementService.getRequirementTests(issue).stream().anyMatch(this::isCucumberTest);
    }

    @Override
    public Pair<String, File> exportIssue(final String issueKey, final boolean zip) {
        return export(issueKey, null, zip);
    }

    @Override
    public Pair<String, File> exportIssues(final String mainIssueKey, final String testIssueKey, final boolean zip) {
        return export(mainIssueKey, testIssueKey, zip);
    }

    @Override
    public TestBean buildTestBean(final Issue issue, final Integer versionId) {
        if (issue == null || !issueTypeService.isTest(issue)) {
            return null;
        }
        // A null, unknown or foreign version id falls back to the default version; a test without any version
        // has no definition to export.
        final TestVersion testVersion = testVersionManager.getTestVersion(versionId, issue);
        // The entity id check rejects a version that belongs to another issue, so no bean is built
        // from a foreign version.
        if (testVersion == null || !Objects.equals(testVersion.getEntityId(), issue.getId())) {
            LOG.warn("Version '{}' not found for test '{}'", versionId, issue.getKey());
            return null;
        }
        // A test exported on its own has no rank among other tests.
        return new TestBean(issue.getId(), 0L, issue.getKey(), issue.getSummary());
    }

    /**
     * Writes the features of the Cucumber tests of the main issue, keeping only the test with the given key
     * when one is given. A single feature is returned as is unless a zip is asked for; several features are
     * always zipped, in a file named after the main issue.
     */
    private Pair<String, File> export(final String mainIssueKey, final String testIssueKey, final boolean zip) {
        // A blank key is not looked up and ends as "not found".
        final Issue mainIssue = StringUtils.isBlank(mainIssueKey) ? null : issueManager.getIssueObject(mainIssueKey);
        if (mainIssue == null) {
            LOG.warn("Issue '{}' not found, nothing to export.", mainIssueKey);
            return null;
        }

        final List<ScenarioSource> sources = collectScenarios(mainIssue).stream()
                .filter(source -> testIssueKey == null || testIssueKey.equals(source.getTest().getKey()))
                .collect(Collectors.toList());
        if (sources.isEmpty()) {
            LOG.info("No Cucumber tests to export from issue '{}'.", mainIssue.getKey());
            return null;
        }

        final List<String> featureTags = featureTags(mainIssue);
        final ExportFileUtil fileUtil = ExportFileUtil.getInstance();
        final List<File> files = new ArrayList<>();
        try {
            for (ScenarioSource source : sources) {
                // Each test appears once in the sources, so the file names of one export do not
                // clash.
                final String fileName = source.getTest().getKey() + FEATURE_EXTENSION;
                files.add(fileUtil.exportFile(fileName, renderFeature(source, featureTags)));
            }

            if (!zip && files.size() == 1) {
                final File file = files.get(0);
                return ImmutablePair.of(file.getName(), file);
            }
            final String zipName = mainIssue.getKey() + ZIP_EXTENSION;
            return ImmutablePair.of(zipName, fileUtil.generateZipFile(zipName, files));
        } catch (ExportException | IOException e) {
            LOG.error("Error exporting the Cucumber tests of issue '{}'", mainIssue.getKey(), e);
            deleteAll(files);
            return null;
        }
    }

    /**
     * The Cucumber tests of the issue, each with its steps, in the order of the issue; a test is listed once.
     */
    private List<ScenarioSource> collectScenarios(final Issue issue) {
        // Keyed by test key in insertion order: the first scenario found for a test wins and later
        // ones are dropped, e.g. a test run twice in one execution keeps the steps of its first
        // non-archived run.
        final Map<String, ScenarioSource> sources = new LinkedHashMap<>();
        final RavenIssueType issueType = issueTypeService.getIssueTypeDef(issue.getIssueType());

        // Executions export the steps each run was made with, not the current definitions of their
        // tests, and return before the other cases.
        if (issueType == RavenIssueType.TESTEXECUTION || issueType == RavenIssueType.SUBTASKTESTEXECUTION) {
            for (TestRunEntry entry : testRunManager.getTestRunEntries(issue)) {
                final Issue test = entry.getTestIssue();
                if (test == null || isArchived(entry.getTestRun()) || !isCucumberTest(test)) {
                    continue;
                }
                // A run that yields no steps adds nothing, so a later run of the same test can
                // still supply its scenario.
                runScenario(test, entry.getTestRun()).ifPresent(source -> sources.putIfAbsent(test.getKey(), source));
            }
            return new ArrayList<>(sources.values());
        }

        final List<Issue> tests;
        // A Test exports only itself, even if it would also count as a requirement issue.
        if (issueType == RavenIssueType.TEST) {
            tests = Collections.singletonList(issue);
        } else if (issueType == RavenIssueType.TESTSET) {
            tests = issueLinkManager.getOutwardIssueLinks(issue, RavenIssueLinkType.TESTSET_TEST);
        } else if (requirementService.isRequirementIssue(issue)) {
            tests = requirementService.getRequirementTests(issue);
        } else {
            tests = Collections.emptyList();
        }

        for (Issue test : tests) {
            if (test != null && isCucumberTest(test)) {
                definitionScenario(test).ifPresent(source -> sources.putIfAbsent(test.getKey(), source));
            }
        }
        return new ArrayList<>(sources.values());
    }

    /**
     * The scenario of the test at its default version.
     */
    private Optional<ScenarioSource> definitionScenario(final Issue test) {
        final Integer versionId = testVersionManager.getDefaultVersionId(test.getId());
        // When this is empty the test is left out of the export.
        return cucumberDefinitionManager.getDefinitionOrDefault(test.getId(), versionId)
                .map(definition -> new ScenarioSource(test, versionId,
                        ScenarioType.forName(definition.getType()), definition.getValue()));
    }

    /**
     * The scenario the run was made with: its own snapshot steps, or else the definition of its test version.
     */
    private Optional<ScenarioSource> runScenario(final Issue test, final TestRun run) {
        final TestVersion testVersion = testVersionManager.getTestVersion(run.getTestVersionId(), test);
        // A run whose version is not found is still exported, with the default definition of its
        // test.
        if (testVersion == null) {
            return definitionScenario(test);
        }
        // The type recorded with the run wins; else the type of the definition at the run's
        // version; else a plain scenario.
        final ScenarioType type = run.getTestMemento() != null
                ? ScenarioType.forName(run.getTestMemento().getCucumberType())
                : cucumberDefinitionManager.getDefinitionOrDefault(test.getId(), testVersion.getID())
                        .map(CucumberDefinitionBean::getType)
                        .map(ScenarioType::forName)
                        .orElse(ScenarioType.SCENARIO);
        return cucumberDefinitionManager.getStepsText(new ExportTarget(test, testVersion), run)
                .map(steps -> new ScenarioSource(test, testVersion.getID(), type, steps));
    }

    /**
     * The tags naming the exported issue on every feature: the Test Set or requirement key after its prefix,
     * the Test Execution key as it is, so results imported later find the execution.
     */
    private List<String> featureTags(final Issue mainIssue) {
        final RavenIssueType issueType = issueTypeService.getIssueTypeDef(mainIssue.getIssueType());
        if (issueType == RavenIssueType.TESTSET) {
            return Collections.singletonList(tag(configuration.getCucumberTestSetPrefix(), mainIssue.getKey()));
        }
        if (issueType == RavenIssueType.TESTEXECUTION || issueType == RavenIssueType.SUBTASKTESTEXECUTION) {
            // An execution is tagged with its bare key, e.g. "@ABC-12", whatever prefixes are
            // configured.
            return Collections.singletonList(tag(null, mainIssue.getKey()));
        }
        // A Test gets no feature tag of its own; its key is tagged on the scenario instead.
        if (issueType != RavenIssueType.TEST && requirementService.isRequirementIssue(mainIssue)) {
            return Collections.singletonList(tag(configuration.getCucumberRequirementPrefix(), mainIssue.getKey()));
        }
        return Collections.emptyList();
    }

    private String renderFeature(final ScenarioSource source, final List<String> featureTags) {
        // A blank configured language falls back to "en", giving the header "# language: en".
        final String language = StringUtils.defaultIfBlank(configuration.getCucumberExportLanguage(), DEFAULT_LANGUAGE);
        final GherkinKeywords keywords = gherkinLanguageManager.getKeywords(language);
        final Issue test = source.getTest();
        // Requirements are only looked up when configured; otherwise no requirement tag is written
        // and the feature name never comes from a requirement.
        final List<Issue> requirements = configuration.isCucumberExportConsideringRequirementsEnabled()
                ? requirementService.getTestParentRequirements(test)
                : Collections.<Issue>emptyList();

        final StringBuilder text = new StringBuilder();
        text.append("# language: ").append(language).append('\n');

        // The feature tags: the exported issue, and the requirement when the test covers exactly one.
        final Set<String> tags = new LinkedHashSet<>(featureTags);
        // One requirement is tagged on the feature; several are tagged on the scenario instead.
        if (requirements.size() == 1) {
            tags.add(tag(configuration.getCucumberRequirementPrefix(), requirements.get(0).getKey()));
        }
        appendTags(text, "", tags);
        text.append(keywords.getFeature()).append(": ").append(featureName(test, requirements)).append("\n\n");

        // Only unarchived pre-conditions linked at the exported version and marked as Cucumber
        // pre-conditions become the background.
        final List<Issue> preconditions = issueLinkManager.getOutwardPreCondLinkedUnarchivedIssuesWithVersion(test, source.getVersionId())
                .stream()
                .filter(valueProvider::isCucumberPrecondition)
                .collect(Collectors.toList());
        if (!preconditions.isEmpty()) {
            text.append(INDENT).append(backgroundKeyword(language)).append(":\n");
            for (Issue precondition : preconditions) {
                // Each pre-condition is introduced by a Gherkin comment line "#KEY: summary",
                // naming its source without adding a step.
                text.append(INDENT).append(INDENT).append("#").append(precondition.getKey())
                        .append(": ").append(StringUtils.defaultString(precondition.getSummary())).append('\n');
                appendLines(text, valueProvider.getPreconditionConditions(precondition));
            }
            text.append('\n');
        }

        final Set<String> scenarioTags = new LinkedHashSet<>();
        scenarioTags.add(tag(configuration.getCucumberTestPrefix(), test.getKey()));
        // A background takes no tags, so the pre-conditions are named on the scenario.
        preconditions.forEach(precondition -> scenarioTags.add(tag(configuration.getCucumberPreConditionPrefix(), precondition.getKey())));
        if (requirements.size() > 1) {
            requirements.forEach(requirement -> scenarioTags.add(tag(configuration.getCucumberRequirementPrefix(), requirement.getKey())));
        }
        // Null labels count as none; labels are tagged as they are, with no prefix, and blank ones
        // are dropped.
        Optional.ofNullable(test.getLabels()).orElse(Collections.<Label>emptySet()).stream()
                .map(Label::getLabel)
                .filter(StringUtils::isNotBlank)
                .forEach(label -> scenarioTags.add(TAG_MARKER + label));
        appendTags(text, INDENT, scenarioTags);

        // The steps decide too: steps that carry examples are written as an outline even when the
        // type says plain scenario.
        final boolean outline = source.getType() == ScenarioType.SCENARIO_OUTLINE
                || !gherkinManager.getExamples(source.getSteps()).isEmpty();
        text.append(INDENT).append(outline ? keywords.getScenarioOutline() : keywords.getScenario())
                .append(": ").append(StringUtils.defaultString(test.getSummary())).append('\n');
        appendLines(text, source.getSteps());
        return text.toString();
    }

    /**
     * The configured feature name; else the requirement the test covers, when exactly one; else the test
     * summary.
     */
    private String featureName(final Issue test, final List<Issue> requirements) {
        final String configured = configuration.getCucumberExportFeatureName();
        if (StringUtils.isNotBlank(configured)) {
            // Trimmed, and used as the name of every feature of the export.
            return configured.trim();
        }
        if (requirements.size() == 1) {
            return StringUtils.defaultString(requirements.get(0).getSummary());
        }
        return StringUtils.defaultString(test.getSummary());
    }

    /**
     * The tag of an issue key after the prefix; when exporting with underscores a prefix not ending in "_"
     * is joined to the key by one ("@TEST_ABC-1").
     */
    private String tag(final String prefix, final String key) {
        final String cleanPrefix = StringUtils.trimToEmpty(prefix);
        if (cleanPrefix.isEmpty()) {
            // No prefix gives the bare key: a null or blank prefix and "ABC-1" give "@ABC-1".
            return TAG_MARKER + key;
        }
        // With underscores on, "TEST" and "TEST_" both give "@TEST_ABC-1"; with them off, "TEST"
        // gives "@TESTABC-1".
        final boolean join = configuration.isCucumberExportWithUnderscoresEnabled() && !cleanPrefix.endsWith(TAG_SEPARATOR);
        return TAG_MARKER + cleanPrefix + (join ? TAG_SEPARATOR : "") + key;
    }

    private String backgroundKeyword(final String language) {
        // An unknown language falls back to the provider's default dialect rather than failing.
        final GherkinDialect dialect = dialectProvider.getLanguages().contains(language)
                ? dialectProvider.getDialect(language, null)
                : dialectProvider.getDefaultDialect();
        // The "*" entry is not a usable section keyword, so the first other keyword is taken, and
        // "Background" when none is left.
        return dialect.getBackgroundKeywords().stream()
                .map(String::trim)
                .filter(keyword -> !ANY_STEP.equals(keyword))
                .findFirst()
                .orElse("Background");
    }

    private static void appendTags(final StringBuilder text, final String indent, final Collection<String> tags) {
        if (!tags.isEmpty()) {
            text.append(indent).append(String.join(" ", tags)).append('\n');
        }
    }

    /**
     * The lines of the steps indented under the scenario or background, their own indentation kept (doc
     * strings); blank lines at the start and end are left out.
     */
    private static void appendLines(final StringBuilder text, final String steps) {
        // Only carriage returns and line feeds are stripped from the ends, so the leading spaces
        // of the first line survive.
        final String block = StringUtils.strip(StringUtils.defaultString(steps), "\r\n");
        if (StringUtils.isBlank(block)) {
            return;
        }
        // Splits on both "\n" and "\r\n"; trailing whitespace is cut and blank lines inside the
        // block stay as bare newlines without indent.
        for (String line : block.split("\\r?\\n")) {
            final String content = StringUtils.stripEnd(line, null);
            if (!content.isEmpty()) {
                text.append(INDENT).append(INDENT).append(content);
            }
            text.append('\n');
        }
    }

    private boolean isCucumberTest(final Issue issue) {
        return issue != null && valueProvider.getTestKind(issue) == TestType.CUCUMBER;
    }

    private static boolean isArchived(final TestRun run) {
        return run != null && ARCHIVED.equals(run.getArchived());
    }

    private static void deleteAll(final List<File> files) {
        for (File file : files) {
            if (file == null) {
                continue;
            }
            // The folder is read before the file goes; deleting it only succeeds once it is empty,
            // else it is retried at JVM exit.
            final File folder = file.getParentFile();
            // A file that cannot be deleted now is scheduled for deletion at JVM exit.
            if (file.exists() && !file.delete()) {
                file.deleteOnExit();
            }
            if (folder != null && !folder.delete()) {
                folder.deleteOnExit();
            }
        }
    }

    /**
     * A Cucumber test with the version and steps it is exported with.
     */
    private static final class ScenarioSource {
        private final Issue test;
        private final Integer versionId;
        private final ScenarioType type;
        private final String steps;

        private ScenarioSource(final Issue test, final Integer versionId, final ScenarioType type, final String steps) {
            this.test = test;
            this.versionId = versionId;
            this.type = type;
            this.steps = steps;
        }

        Issue getTest() {
            return test;
        }

        Integer getVersionId() {
            return versionId;
        }

        ScenarioType getType() {
            return type;
        }

        String getSteps() {
            return steps;
        }
    }
}
