/*
 * Links Jira worklogs to the time-tracking records of test runs during a project import. Each row
 * pairs a backup time-tracking id with a backup worklog id. The time-tracking id is translated
 * through TimeTrackingImport's mapping, and the worklog is rebuilt from JSON kept in a named
 * mapper. Depending on which of the two resolve, the row either parks a matched worklog as pending
 * under the backup time-tracking id, assigns previously pending worklogs to the new record, or
 * matches and adds the worklog directly. Failures set a flag that endTable turns into a single
 * import error.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.external.beans.ExternalWorklog;
import com.atlassian.jira.imports.project.parser.WorklogParserImpl;
import com.atlassian.jira.imports.project.transformer.WorklogTransformerImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.util.I18nHelper;
import com.google.gson.Gson;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.TTWorklog;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TimeTracking;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TTWorklog.class)
@RavenComponent
public class TTWorklogImport extends AbstractEntityImport {
    private static final Logger LOG = LoggerFactory.getLogger(TTWorklogImport.class);
    /**
     * Both mapper names are built at class load from a fixed prefix plus the table name; this
     * class only reads them through findMappedId.
     */
    final static String timeTrackingTestExecMapperName = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(TTWorklog.class) + "-old-test-run-id-test-exec-mapper";
    final static String timeTrackingWorklogMapperName = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(TTWorklog.class) + "-old-test-run-id-time-tracking-mapper";

    private final TestRunRepository testRunRepository;
    private final I18nHelper i18nHelper;
    private final WorklogManager worklogManager;
    private final IssueManager issueManager;

    /**
     * Set by markWorklogError during rows, then reported and cleared in endTable.
     */
    private volatile boolean hasWorklogError = false;

    public TTWorklogImport(TestRunRepository testRunRepository, I18nHelper i18nHelper, WorklogManager worklogManager, IssueManager issueManager) {
        super(TTWorklog.class);
        this.testRunRepository = testRunRepository;
        this.i18nHelper = i18nHelper;
        this.worklogManager = worklogManager;
        this.issueManager = issueManager;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> entityValues) {
        if (!handlesEntity(entityName)) {
            return;
        }

        Long timeTrackingId = ClassUtil.safeCast(entityValues.get("TIME_TRACKING_ID"), Long.class).orElse(null);
        Long workLogId = ClassUtil.safeCast(entityValues.get("WORK_LOG_ID"), Long.class).orElse(null);

        if (timeTrackingId == null || workLogId == null) {
            LOG.error("Incorrect entry: {}, {}", timeTrackingId, workLogId);
            return;
        }

        Optional<Long> mappedTimeTracking = findMappedId(TimeTrackingImport.timeTrackingMapperKey, timeTrackingId);
        Optional<ExternalWorklog> mappedWorklog = parseMappedWorklog(workLogId);

        // The branches are: time tracking unmapped but worklog parsed, so the worklog is parked on
        // the execution; mapped but no worklog, so pending worklogs are assigned; both present, so
        // the worklog is added directly. When neither resolves, the row does nothing.
        if (!mappedTimeTracking.isPresent() && mappedWorklog.isPresent()) {
            importWorklogToTestExec(timeTrackingId, mappedWorklog.get());
        } else if (mappedTimeTracking.isPresent() && !mappedWorklog.isPresent()) {
            importTimeTrackingToTestRun(timeTrackingId, mappedTimeTracking.get());
        } else if (mappedTimeTracking.isPresent() && mappedWorklog.isPresent()) {
            importWorklogToTestRun(mappedTimeTracking.get(), mappedWorklog.get(), timeTrackingId);
        }
    }

    /**
     * Unlike the other failures in this method, a broken mapping chain to the test run returns
     * without setting the error flag.
     */
    private void importWorklogToTestRun(Long newTimeTrackingId, ExternalWorklog externalWorklog, Long oldTimeTrackingId) {
        TimeTracking timeTrackingBean = testRunRepository.getTimeTracking(newTimeTrackingId.intValue());

        if (timeTrackingBean == null) {
            LOG.error("Time tracking with id {} not found", newTimeTrackingId.intValue());
            markWorklogError();
            return;
        }

        // The chain runs from the backup time-tracking id to the backup test run id through
        // oldTestRunMapperKey, then to the new test run id through TestRunImport. The filter and
        // map steps unwrap the nested Optional.
        Optional<TestRun> testRun =  findMappedId(TimeTrackingImport.oldTestRunMapperKey, oldTimeTrackingId)
                .map(oldTestRunId -> findMappedId(TestRunImport.newTestRunMapperKey, oldTestRunId))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(Long::intValue)
                .map(testRunRepository::getTestRun);
        if (!testRun.isPresent()) return;

        final Issue issue = issueManager.getIssueObject(testRun.get().getTestExecIssue());

        if (issue == null) {
            LOG.error("Test execution with id {} not found", testRun.get().getTestExecIssue());
            markWorklogError();
            return;
        }

        // The list is sorted by descending id, so the first match is the most recent worklog with
        // the same time, comment and author.
        final List<Worklog> list = getWorklogsByIssue(issue);
        Optional<Worklog> worklogOptional = list.stream()
                .filter(worklog -> isSameWorklog(externalWorklog, worklog))
                .findFirst();

        if (!worklogOptional.isPresent()) {
            LOG.error("Work log not found");
            markWorklogError();
            return;
        }

        testRunRepository.addWorklog(timeTrackingBean, worklogOptional.get().getId());
    }

    /**
     * Assigns the worklog ids that importWorklogToTestExec parked under the backup time-tracking
     * id, so it finds only worklogs parked by rows handled earlier.
     */
    private void importTimeTrackingToTestRun(Long oldTimeTrackingId, Long newTimeTrackingId) {
        final TimeTracking timeTracking = testRunRepository.getTimeTracking(newTimeTrackingId.intValue());

        if (timeTracking == null) {
            LOG.error("Time tracking with id {} not found", newTimeTrackingId.intValue());
            markWorklogError();
            return;
        }

        List<Long> timeTrackingWorklogs = testRunRepository.getPendingWorklogs(oldTimeTrackingId);
        timeTrackingWorklogs.forEach(
                worklogId -> testRunRepository.assignWorklog(worklogId, timeTracking)
        );
    }

    /**
     * Goes from the backup time-tracking id to a test execution id, then to a Jira issue id that
     * backupSystemInformation turns into a key. A missing mapping at either step returns without
     * setting the error flag.
     */
    private void importWorklogToTestExec(Long timeTrackingId, ExternalWorklog externalWorklog) {
        Optional<Long> existingTestExecId = findMappedId(timeTrackingWorklogMapperName, timeTrackingId);

        if (!existingTestExecId.isPresent()) {
            return;
        }

        Optional<Long> jiraId = findMappedId(timeTrackingTestExecMapperName, existingTestExecId.get());
        if (!jiraId.isPresent()) {
            return;
        }

        String testExecIssueId = backupSystemInformation.getIssueKeyForId(jiraId.get().toString());

        final Issue issue = issueManager.getIssueObject(testExecIssueId);

        if (issue == null) {
            LOG.error("Test execution not found");
            markWorklogError();
            return;
        }

        final List<Worklog> list = getWorklogsByIssue(issue);
        final Optional<Worklog> worklog = list.stream()
                .filter(element -> isSameWorklog(externalWorklog, element))
                .findFirst();

        if (worklog.isPresent()) {
            // Parked under the backup time-tracking id so that importTimeTrackingToTestRun can
            // later move it onto the new record.
            testRunRepository.addPendingWorklog(timeTrackingId, worklog.get().getId());
        } else {
            LOG.error("Work log not found");
            markWorklogError();
        }
    }

    /**
     * Any exception, whether a missing mapper or entry, unparsable JSON, or a parse or transform
     * failure, yields empty, which handleEntity treats as no worklog.
     */
    private Optional<ExternalWorklog> parseMappedWorklog(Long workLogId) {
        try {
            String idMap = projectImportMapper.getNamedIdMapper("com.soldara.plugins.xray-worklog-mapper").getMappedId(workLogId.toString());
            Gson gson = new Gson();
            // The JSON object becomes a field map for Jira's WorklogParserImpl, and the
            // transformer then rewrites its ids through the project import mapper.
            final Map<String, String> worklogInfo = gson.fromJson(idMap, Map.class);
            final ExternalWorklog externalWorklog = new WorklogParserImpl().parse(worklogInfo);
            return Optional.of(
                    new WorklogTransformerImpl().transform(projectImportMapper, externalWorklog)
            );
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private List<Worklog> getWorklogsByIssue(Issue issue) {
        final List<Worklog> worklogs = worklogManager.getByIssue(issue);
        // The list returned by worklogManager is sorted in place with the highest id first.
        worklogs.sort(Comparator.comparing(Worklog::getId).reversed());
        return worklogs;
    }

    /**
     * Only time spent, comment and author are compared, so identical worklogs cannot be told
     * apart; the descending sort makes the newest one win.
     */
    private boolean isSameWorklog(final ExternalWorklog externalWorklog, final Worklog worklog) {
        return Objects.equals(worklog.getTimeSpent(), externalWorklog.getTimeSpent())
                && Objects.equals(worklog.getComment(), externalWorklog.getComment())
                && Objects.equals(worklog.getAuthorKey(), externalWorklog.getAuthor());
    }

    @Override
    public void endTable(String table) {
        // Reacts only to this entity's table. The error is added at most once per table and the
        // flag is then cleared, so a later table starts clean.
        if (!handlesEntity(table)) return;

        if (hasWorklogError) {
            projectImportResults.addError(i18nHelper.getText("raven-import-time-tracking-worklog-results-error"));
            hasWorklogError = false;
        }
    }

    private void markWorklogError() {
        hasWorklogError = true;
    }
}
