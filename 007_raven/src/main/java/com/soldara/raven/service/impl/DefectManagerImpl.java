/*
 * Manages the defect issues attached to test runs and test step results. Incoming defect strings
 * are parsed into local issues and remote-link beans, filtered against the records already stored,
 * and written or deleted through the run and step repositories. For each stored or deleted record
 * the code creates or removes issue links between the defect and the run's test, test execution
 * and affected requirements. Removal paths delete records first and then unlink, using one
 * DefectIdMatcher per batch to decide, for each link target, whether a link may go. Most changes
 * end with a TestRunDefectChangedEvent keyed by the run's test execution, carrying local defect
 * ids or an empty list when remote defects changed.
 */
package com.soldara.raven.service.impl;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.activity.TestRunActivityManager;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.activity.helper.TestRunActivityHelper;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.exception.RemoteDefectNotFoundException;
import com.soldara.raven.beans.DefectAggregatorBean;
import com.soldara.raven.beans.DefectsBean;
import com.soldara.raven.beans.RemoteDefectBean;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.beans.factory.RemoteDefectBeanFactory;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.dao.TestRunDAO;
import com.soldara.raven.dao.bean.DefectIdMatcher;
import com.soldara.raven.dao.bean.DefectRecordBean;
import com.soldara.raven.event.TestRunDefectChangedEvent;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;
import com.soldara.raven.model.OperationResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.repository.TestStepResultRepository;
import com.soldara.raven.service.DefectLinkService;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.DefectReference;
import com.soldara.raven.service.RemoteIssueService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.util.RemoteIssueUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.soldara.raven.activity.TestRunActivityType.EDIT_TEST_STEP_RESULT;
import static com.soldara.raven.activity.TestRunActivityType.REMOVE_DEFECT;
import static com.soldara.raven.util.RavenCollectionUtils.mergeIntoList;
import static com.soldara.raven.util.RemoteIssueUtils.getGlobalId;
import static java.util.Collections.singletonList;

/**
 * All collaborators arrive through the constructor and sit in final fields, and the class keeps no
 * mutable state of its own, so each call works only on what the repositories and issue manager
 * hold at that moment.
 */
public class DefectManagerImpl implements DefectManager {

    private static final Logger log = LoggerFactory.getLogger(DefectManagerImpl.class);

    /**
     * Upper bound on how many defect ids go into one repository query in getDefectsInBatches. For
     * example, 2500 ids become three queries of 1000, 1000 and 500.
     */
    private static final int batchSize = 1000;

    private final TestStepResultRepository stepResultRepository;
    private final TestRunActivityManager activityManager;
    private final RemoteDefectBeanFactory remoteDefectFactory;
    private final IssueManager issueManager;
    private final EventPublisher eventPublisher;
    private final RavenConfiguration configuration;
    private final RequirementService requirementService;
    private final DefectLinkService defectLinkService;
    private final TestRunRepository testRunRepository;
    private final RemoteIssueService remoteIssueService;
    private final I18nHelper i18nHelper;
    private final TestRunDAO testRunDao;
    private final TestRunActivityHelper activityHelper;

    public DefectManagerImpl(TestStepResultRepository stepResultRepository, TestRunActivityManager activityManager,
                             RemoteDefectBeanFactory remoteDefectFactory, IssueManager issueManager,
                             EventPublisher eventPublisher, RavenConfiguration configuration,
                             RequirementService requirementService, DefectLinkService defectLinkService,
                             TestRunRepository testRunRepository, RemoteIssueService remoteIssueService,
                             I18nHelper i18nHelper, TestRunDAO testRunDao, TestRunActivityHelper activityHelper) {
        this.stepResultRepository = stepResultRepository;
        this.activityManager = activityManager;
        this.remoteDefectFactory = remoteDefectFactory;
        this.issueManager = issueManager;
        this.eventPublisher = eventPublisher;
        this.configuration = configuration;
        this.requirementService = requirementService;
        this.defectLinkService = defectLinkService;
        this.testRunRepository = testRunRepository;
        this.remoteIssueService = remoteIssueService;
        this.i18nHelper = i18nHelper;
        this.testRunDao = testRunDao;
        this.activityHelper = activityHelper;
    }

    /**
     * Adds defects to one step result and records the resulting activity entries under the step's
     * run. Defects already on the step are filtered out first, so repeating a call adds nothing
     * new.
     */
    @Override
    public TestStepResult editStepDefects(int testStepResultId, List<String> defects) {
        TestStepResult stepResult = stepResultRepository.findById(testStepResultId);
        // A missing step result is handed back as null rather than raising an exception, and no
        // activity is written.
        if (stepResult == null) {
            return stepResult;
        }

        List<TestRunActivityItemBean> activities = collectStepDefectActivities(stepResult, defects);
        // Activities are written even when the list is empty, unlike editStepDefectsOptional,
        // which checks for an empty list first.
        activityManager.addActivities(stepResult.getTestRun(), EDIT_TEST_STEP_RESULT, activityHelper.getStepDescription(stepResult), activities);

        return stepResult;
    }

    @Override
    public void publishDefectChanged(TestRun testRun, List<Long> defectIds) {
        eventPublisher.publish(new TestRunDefectChangedEvent(testRun.getTestExecIssue(), defectIds));
    }

    @Override
    public void notifyDefectsChanged(TestRun testRun) {
        // An empty id list is the form used after remote defect changes, where no local issue ids
        // exist to report.
        publishDefectChanged(testRun, Collections.emptyList());
    }

    private List<TestRunActivityItemBean> collectStepDefectActivities(TestStepResult stepResult, List<String> defects) {
        // Parsing drops unresolvable strings, and the filter drops defects already on the step, so
        // only new local issues and remote beans reach the two add paths below.
        DefectAggregatorBean defectAggregator = filterStepDefects(stepResult, parseDefectAggregator(defects));
        List<TestRunActivityItemBean> localDefectBeans = collectStepLocalDefectActivities(stepResult, defectAggregator.getLocalDefects());
        List<TestRunActivityItemBean> remoteDefectBeans = collectStepRemoteDefectActivities(stepResult, defectAggregator.getRemoteDefects());
        // Local additions come first in the combined list, then remote additions.
        return Stream.concat(localDefectBeans.stream(), remoteDefectBeans.stream()).collect(Collectors.toList());
    }

    @Override
    public List<TestRunDefect> getRunDefects(TestRun testRun) {
        if (testRun == null) {
            throw new IllegalArgumentException("null testRun");
        }
        return testRunRepository.findRemoteDefects(testRun.getID());
    }

    @Override
    public List<TestRunDefect> addDefects(TestRun testRun, List<String> defects) {
        // The parsed defects are filtered against both the local and the remote records already on
        // the run, so duplicates are never added twice. Local results come before remote ones in
        // the returned list.
        DefectAggregatorBean defectAggregator = filterAggregatedDefects(testRun, parseDefectAggregator(defects));

        List<TestRunDefect> localDefectBeans = addLocalDefects(testRun, defectAggregator.getLocalDefects());
        List<TestRunDefect> remoteDefectBeans = addRemoteDefects(testRun, defectAggregator.getRemoteDefects());
        return Stream.concat(localDefectBeans.stream(), remoteDefectBeans.stream()).collect(Collectors.toList());
    }

    @Override
    public List<TestRunDefect> addLocalDefects(TestRun testRun, Set<Issue> defectsIssuesToAdd) {
        if (testRun == null) {
            return Collections.emptyList();
        }
        List<TestRunDefect> createdDefects = new ArrayList<>();
        for (Issue defectIssue : defectsIssuesToAdd) {
            TestRunDefect testRunDefect = testRunRepository.addDefect(testRun.getID(), defectIssue.getId());
            // A null record from the repository skips the links and the activity for that issue,
            // and leaves it out of the event ids.
            if (testRunDefect == null) {
                continue;
            }
            createdDefects.add(testRunDefect);
            addLocalDefectLinks(testRun, defectIssue);
            // Activity text is the issue key and summary joined by a hyphen; additions put it in
            // the right-hand item and leave the left one null.
            String leftItem = defectIssue.getKey() + "-" + defectIssue.getSummary();
            recordDefectActivity(testRun, TestRunActivityType.ADD_DEFECT, "Defect added", null, leftItem);
        }

        // The event is published even when nothing was created, in which case it carries an empty
        // id list.
        publishDefectChanged(testRun, createdDefects.stream().map(TestRunDefect::getDefectIssue).collect(Collectors.toList()));

        return createdDefects;
    }

    @Override
    public List<TestRunDefect> addRemoteDefects(TestRun testRun, Set<RemoteDefectBean> remoteDefectsToAdd) {
        if (testRun == null) {
            return Collections.emptyList();
        }
        List<TestRunDefect> createdDefects = new ArrayList<>();
        for (RemoteDefectBean remoteDefectBean : remoteDefectsToAdd) {
            ApplicationLink applicationLink = remoteDefectBean.getApplicationLink();
            RemoteIssueLinkBean2 remoteDefectIssueBean = remoteDefectBean.getRemoteJiraIssue();
            // Beans whose remote issue could not be resolved are skipped before anything is
            // stored.
            if (remoteDefectIssueBean == null) {
                continue;
            }

            TestRunDefect testRunDefect = testRunRepository.addRemoteDefect(testRun.getID(), applicationLink.getId().get(), remoteDefectIssueBean.getIssueId());
            if (testRunDefect == null) {
                continue;
            }
            createdDefects.add(testRunDefect);
            addRemoteDefectLinks(testRun, applicationLink, remoteDefectIssueBean);
            String leftItem = remoteDefectIssueBean.getKey() + "-" + remoteDefectIssueBean.getSummary();
            recordDefectActivity(testRun, TestRunActivityType.ADD_DEFECT, "Remote Defect added", null, leftItem);
        }

        // One change notification with an empty id list is sent after the loop, whether or not any
        // record was created.
        notifyDefectsChanged(testRun);

        return createdDefects;
    }

    @Override
    public List<TestRunActivityItemBean> buildDefectActivities(TestRun testRun, List<String> defects) {
        DefectAggregatorBean defectAggregator = filterAggregatedDefects(testRun, parseDefectAggregator(defects));
        List<TestRunActivityItemBean> localDefectActivities = buildLocalDefectActivities(testRun, defectAggregator.getLocalDefects());
        List<TestRunActivityItemBean> remoteDefectActivities = buildRemoteDefectActivities(testRun, defectAggregator.getRemoteDefects());
        return mergeIntoList(localDefectActivities, remoteDefectActivities);
    }

    /**
     * Stores and links each new local defect like addLocalDefects but only builds activity items,
     * using the localized added label.
     */
    private List<TestRunActivityItemBean> buildLocalDefectActivities(TestRun testRun, Set<Issue> defectsIssuesToAdd) {
        if (testRun == null) {
            return Collections.emptyList();
        }
        List<TestRunActivityItemBean> createdDefectsActivities = new ArrayList<>();
        for (Issue defectIssue : defectsIssuesToAdd) {
            TestRunDefect testRunDefect = testRunRepository.addDefect(testRun.getID(), defectIssue.getId());
            if (testRunDefect == null) {
                continue;
            }
            addLocalDefectLinks(testRun, defectIssue);
            String leftItem = defectIssue.getKey() + "-" + defectIssue.getSummary();
            createdDefectsActivities.add(new TestRunActivityItemBean(i18nHelper.getText("common.label.defect.added"), null, leftItem));
        }
        return createdDefectsActivities;
    }

    /**
     * Remote form of buildLocalDefectActivities: beans without a remote issue, or whose record
     * comes back null, produce neither links nor an activity item.
     */
    private List<TestRunActivityItemBean> buildRemoteDefectActivities(TestRun testRun, Set<RemoteDefectBean> remoteDefectsToAdd) {
        if (testRun == null) {
            return Collections.emptyList();
        }
        List<TestRunActivityItemBean> createdDefectsActivities = new ArrayList<>();
        for (RemoteDefectBean remoteDefectBean : remoteDefectsToAdd) {
            ApplicationLink applicationLink = remoteDefectBean.getApplicationLink();
            RemoteIssueLinkBean2 remoteDefectIssueBean = remoteDefectBean.getRemoteJiraIssue();
            if (remoteDefectIssueBean == null) {
                continue;
            }
            TestRunDefect testRunDefect = testRunRepository.addRemoteDefect(testRun.getID(), applicationLink.getId().get(), remoteDefectIssueBean.getIssueId());
            if (testRunDefect == null) {
                continue;
            }

            addRemoteDefectLinks(testRun, applicationLink, remoteDefectIssueBean);
            String leftItem = remoteDefectIssueBean.getKey() + "-" + remoteDefectIssueBean.getSummary();
            createdDefectsActivities.add(new TestRunActivityItemBean(i18nHelper.getText("common.label.remote-defect.added"), null, leftItem));
        }

        return createdDefectsActivities;
    }

    @Override
    public void removeDefects(TestRun testRun, List<String> defects) {
        DefectAggregatorBean defectAggregator = parseDefectAggregator(defects);
        removeLocalDefects(testRun, defectAggregator.getLocalDefects());
        removeRemoteDefectBeans(testRun, defectAggregator.getRemoteDefects());
    }

    @Override
    public void removeRemoteDefectBeans(TestRun testRun, Set<RemoteDefectBean> remoteDefectsToRemove) {
        if (testRun == null) {
            return;
        }
        for (RemoteDefectBean remoteDefectBean : remoteDefectsToRemove) {
            RemoteIssueLinkBean2 remoteDefectIssueBean = remoteDefectBean.getRemoteJiraIssue();
            ApplicationLink applicationLink = remoteDefectBean.getApplicationLink();
            testRunRepository.removeRemoteDefect(testRun.getID(), remoteDefectIssueBean.getIssueId(), applicationLink.getId().get());
            unlinkRemoteDefects(testRun, Collections.singletonList(remoteDefectBean.getGlobalId()));
            String leftItem = remoteDefectIssueBean.getKey() + "-" + remoteDefectIssueBean.getSummary();
            // Removals put the key and summary in the left-hand item and leave the right one null,
            // the reverse of the add entries.
            recordDefectActivity(testRun, TestRunActivityType.REMOVE_DEFECT, "Remote Defect removed", leftItem, null);
        }

        notifyDefectsChanged(testRun);
    }

    @Override
    public List<TestRunDefect> findStepDefects(TestStepResult tsr) {
        if (tsr == null) {
            throw new IllegalArgumentException("null tsr");
        }
        return stepResultRepository.findRemoteDefects(tsr.getID());
    }

    @Override
    public List<TestRunDefect> findDefectsOfRun(TestRun run) {
        if (run == null) {
            throw new IllegalArgumentException("null testRun");
        }
        return testRunRepository.findDefects(run.getID());
    }

    @Override
    public List<TestRunDefect> getAllDefects() {
        // Copies the repository result into a new ArrayList before returning it.
        return new ArrayList<>(testRunRepository.findAllDefects());
    }

    @Override
    public Set<Long> getDefectIds() {
        return testRunRepository.findDefectIssueIds();
    }

    @Override
    public Set<Long> findDefectIdsByTestIds(List<Long> testIds) {
        if (CollectionUtils.isEmpty(testIds)) {
            return Collections.emptySet();
        }
        // Archived runs count as well, as they do for getDefectIds.
        List<TestRun> testRuns = testRunRepository.findByTests(testIds.toArray(new Long[0]), ArchiveFilterMode.NO_FILTER);
        Integer[] testRunIds = testRuns.stream().map(TestRun::getID).toArray(Integer[]::new);
        // The run-level query is skipped when no runs were found, so it is never called with an
        // empty id array.
        Stream<TestRunDefect> runDefects = testRunIds.length == 0 ? Stream.empty()
            : testRunRepository.findByTestRunIds(testRunIds).stream();
        // Step defects are fetched run by run through getStepRunDefects, one step-result lookup
        // per run and one defect lookup per step.
        Stream<TestRunDefect> stepDefects = testRuns.stream().map(this::getStepRunDefects).flatMap(Collection::stream);
        return Stream.concat(runDefects, stepDefects)
            .filter(defect -> defect.getAppId() == null)
            .map(TestRunDefect::getDefectIssue)
            .collect(Collectors.toSet());
    }

    @Override
    public List<TestRunDefect> listRunDefects(TestRun testRun) {
        if (testRun == null) {
            throw new IllegalArgumentException("null testRun");
        }
        return testRunRepository.findLocalDefects(testRun.getID());
    }

    @Override
    public List<TestRunDefect> getDefectsForRuns(List<TestRun> testRuns) {
        if (testRuns == null || testRuns.isEmpty()) {
            throw new IllegalArgumentException("null testRun");
        }
        return testRunRepository.findByTestRunIds(testRuns.stream().map(TestRun::getID).toArray(Integer[]::new));
    }

    @Override
    public Optional<TestStepResult> editStepDefectsOptional(int testStepResultId, List<String> defects) {
        TestStepResult stepResult = stepResultRepository.findById(testStepResultId);
        if (stepResult == null) {
            return Optional.empty();
        }

        List<TestRunActivityItemBean> activities = editStepDefectActivities(stepResult, defects);
        if (CollectionUtils.isNotEmpty(activities)) {
            activityManager.addActivities(stepResult.getTestRun(), EDIT_TEST_STEP_RESULT, activityHelper.getStepDescription(stepResult), activities);
        }

        return Optional.of(stepResult);
    }

    @Override
    public Optional<TestStepResult> editStepDefectsForUser(@NotNull ApplicationUser author, int testStepResultId, List<String> defects) {
        TestStepResult stepResult = stepResultRepository.findById(testStepResultId);
        if (stepResult == null) {
            return Optional.empty();
        }

        List<TestRunActivityItemBean> activities = editStepDefectActivities(stepResult, defects);
        if (CollectionUtils.isNotEmpty(activities)) {
            activityManager.addActivitiesAsUser(author, stepResult.getTestRun(), EDIT_TEST_STEP_RESULT, activityHelper.getStepDescription(stepResult), activities);
        }

        return Optional.of(stepResult);
    }

    @Override
    public Optional<TestStepResult> editStepRemoteDefects(int testStepResultId, List<String> remoteDefectsToAdd, String userGroup) {
        TestStepResult stepResult = stepResultRepository.findById(testStepResultId);
        if (stepResult == null) {
            return Optional.empty();
        }

        List<TestRunActivityItemBean> activities = collectStepRemoteDefectActivities(stepResult,
            remoteDefectsToAdd
                .stream()
                .map(defect -> remoteIssueService.getRemoteLinkBean(defect, userGroup))
                .filter(Objects::nonNull)
                .map(defect -> getGlobalId(userGroup, defect.getIssueId()))
                .map(remoteDefectFactory::createRemoteDefectBean)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet())
        );

        if (CollectionUtils.isNotEmpty(activities)) {
            activityManager.addActivities(stepResult.getTestRun(), EDIT_TEST_STEP_RESULT, activityHelper.getStepDescription(stepResult), activities);
        }
        return Optional.of(stepResult);
    }

    @Override
    public void attachDefects(TestRun testRun) {
        applyDefectsChange(testRun, true);
    }

    @Override
    public void detachDefects(TestRun testRun) {
        applyDefectsChange(testRun, false);
    }

    /**
     * Removes the collected defects and their links, then publishes the change.
     *
     * @param testRun  From where the defects should be detached/attached
     * @param fromTest whether the test run's own defects are included besides the ones of its steps
     */
    private void applyDefectsChange(TestRun testRun, boolean fromTest) {
        // At most one event goes out: local ids take priority, and an empty-list notification is
        // sent only when the removed defects were all remote. Nothing is published when no defects
        // were found.
        DefectsBean defectsBean = collectDefects(testRun, fromTest);
        if (CollectionUtils.isNotEmpty(defectsBean.getDefects())) {
            publishDefectChanged(testRun, defectsBean.getDefects().stream().map(Issue::getId).collect(Collectors.toList()));
        } else if (CollectionUtils.isNotEmpty(defectsBean.getRemoteDefects())) {
            notifyDefectsChanged(testRun);
        }
    }

    @Override
    public DefectsBean prepareDefectsBean(TestRun testRun) {
        return collectDefects(testRun, true);
    }

    private DefectsBean collectDefects(TestRun testRun, boolean fromTest) {
        // The records are read before any delete below, so the returned bean describes what was
        // there beforehand.
        List<TestRunDefect> defectsToRemove = selectDefects(testRun, fromTest);

        // Local records are resolved to issues one by one; ids that no longer resolve are dropped,
        // so their links are not touched.
        Set<Issue> localDefects = defectsToRemove
            .stream()
            .filter(defect -> defect.getAppId() == null)
            .map(TestRunDefect::getDefectIssue)
            .map(issueManager::getIssueObject)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());

        // Remote records are turned into global ids from their app id and issue id, which is the
        // form the unlink step expects.
        List<String> remoteDefects = defectsToRemove
            .stream()
            .filter(remoteDefectBean -> remoteDefectBean.getAppId() != null)
            .map(defect -> getGlobalId(defect.getAppId(), defect.getDefectIssue()))
            .collect(Collectors.toList());

        // With fromTest, run-level records and all step records of the run are deleted in two bulk
        // calls; otherwise each step result's records are deleted separately.
        if (fromTest) {
            testRunRepository.deleteDefects(testRun.getID());
            stepResultRepository.deleteDefectsByTestRun(testRun.getID());
        } else {
            stepResultRepository.findByTestRun(testRun)
                .forEach(resultId -> stepResultRepository.deleteDefects(resultId.getID()));
        }

        // Unlinking runs after the records are deleted, so the matcher built inside sees the
        // remaining records when it decides which links may go.
        removeLocalDefectLinks(testRun, localDefects);
        unlinkRemoteDefects(testRun, remoteDefects);

        return new DefectsBean(localDefects, remoteDefects);
    }

    private List<TestRunDefect> selectDefects(TestRun testRun, boolean fromTest) {
        // Chooses between the whole run (run plus step defects) and only its step defects,
        // matching the delete branch in collectDefects.
        return fromTest ? getAllRunDefects(testRun) : getStepRunDefects(testRun);
    }

    private List<TestRunDefect> getStepRunDefects(TestRun testRun) {
        // One defect lookup per step result of the run, flattened into a single list.
        return stepResultRepository.findByTestRun(testRun)
            .stream()
            .map(TestStepResult::getID)
            .map(stepResultRepository::findDefects)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }

    private List<TestRunDefect> getAllRunDefects(TestRun testRun) {
        // Run-level records come first, followed by each step's records; a defect on both the run
        // and a step appears twice.
        List<TestRunDefect> runDefects = testRunRepository.findDefects(testRun.getID());
        Stream<TestRunDefect> stepDefects = stepResultRepository.findByTestRun(testRun)
            .stream()
            .map(TestStepResult::getID)
            .map(stepResultRepository::findDefects)
            .flatMap(Collection::stream);
        return Stream.concat(runDefects.stream(), stepDefects)
            .collect(Collectors.toList());
    }

    @Override
    public void clearStepDefects(TestStepResult stepResult) {
        List<TestRunDefect> testRunDefects = stepResultRepository.findDefects(stepResult.getID());
        if (CollectionUtils.isEmpty(testRunDefects)) {
            return;
        }

        Set<Long> defects = testRunDefects
            .stream()
            .filter(defect -> defect.getAppId() == null)
            .map(TestRunDefect::getDefectIssue)
            .collect(Collectors.toSet());
        // Local ids are resolved in one bulk call; an empty id set skips the call entirely.
        Set<Issue> localDefects = defects.isEmpty() ? Collections.emptySet() : new HashSet<>(issueManager.getIssueObjects(defects));

        List<String> remoteDefects = testRunDefects
            .stream()
            .filter(defect -> defect.getAppId() != null)
            .map(defect -> getGlobalId(defect.getAppId(), defect.getDefectIssue()))
            .collect(Collectors.toList());

        // Records are deleted before unlinking, in the same order as collectDefects.
        stepResultRepository.deleteDefects(stepResult.getID());

        TestRun testRun = stepResult.getTestRun();
        removeLocalDefectLinks(testRun, localDefects);
        unlinkRemoteDefects(testRun, remoteDefects);
    }

    @Override
    public Set<Long> getTestRunIdsForIssue(Issue issue) {
        Set<Long> testRunIds = testRunRepository
                .findByDefectIssue(issue.getId())
                .stream()
                .map(TestRunDefect::getTestRun)
                .map(TestRun::getTestExecIssue)
                .collect(Collectors.toSet());
        testRunRepository.deleteByDefectIssue(issue.getId());
        return testRunIds;
    }

    @Override
    public OperationResult<TestStepResult> removeStepDefect(TestStepResult stepResult, Issue issue) {
        return runStepDefectAction(stepResult, issue.getKey(), () -> {
            List<TestRunDefect> testRunDefects = stepResultRepository.findLocalDefects(stepResult.getID());
            // The removal is expressed as a sync to every current local defect except this one.
            // Stored ids that no longer resolve to an issue are dropped too, and the sync skips
            // them.
            long issueId = issue.getId();
            return syncStepDefects(
                stepResult,
                testRunDefects
                    .stream()
                    .map(TestRunDefect::getDefectIssue)
                    .filter(defectIssueId -> defectIssueId != issueId)
                    .map(issueManager::getIssueObject)
                    .filter(Objects::nonNull)
                    .map(Issue::getKey)
                    .collect(Collectors.toList())
            );
        });
    }

    @Override
    public OperationResult<TestStepResult> removeStepRemoteDefect(TestStepResult stepResult, String defectKey, String globalId) {
        return runStepDefectAction(stepResult, defectKey, () -> {
            List<TestRunDefect> testRunDefects = stepResultRepository.findRemoteDefects(stepResult.getID());
            // Records with a blank app id are skipped, so only true remote records become global
            // ids.
            List<String> remoteDefects = testRunDefects
                .stream()
                .filter(defect -> StringUtils.isNotBlank(defect.getAppId()))
                .map(defect -> getGlobalId(defect.getAppId(), defect.getDefectIssue()))
                .filter(id -> !Objects.equals(id, globalId))
                .collect(Collectors.toList());
            return updateStepDefects(stepResult, remoteDefects);
        });
    }

    @Override
    public void removeStepDefects(Integer stepResultId, List<String> defects) {
        TestStepResult stepResult = stepResultRepository.findById(stepResultId);
        if (stepResult == null) {
            log.warn("Test step result {} not found; its defects are not removed", stepResultId);
            return;
        }
        for (String defect : defects) {
            if (RemoteIssueUtils.isGlobalIdValid(defect)) {
                removeStepRemoteDefect(stepResult, defect, defect);
            } else {
                Optional.ofNullable(issueManager.getIssueObject(defect))
                    .ifPresent(issue -> removeStepDefect(stepResult, issue));
            }
        }
    }

    @Override
    public List<TestRunDefect> getRunDefectsByAppId(TestRun testRun, String appId) {
        // Uses Guava's checkArgument, so a null run raises IllegalArgumentException with this
        // message.
        checkArgument(testRun != null, "null testRun");
        return testRunRepository.findByAppId(testRun.getID(), appId);
    }

    @Override
    public Set<Long> getTestRunIdsForDefects(List<Long> defectIds) {
        return testRunRepository.findTestRunIdsByDefectIssues(defectIds);
    }

    @Override
    public Set<DefectReference> getDefectSetsForIssues(List<Long> issueId) {
        return testRunRepository.findDefectReferences(issueId);
    }

    /**
     * Adds a remote link on each target enabled in configuration: the test, the test execution
     * and, when the test resolves, each requirement affected by it. A target whose issue no longer
     * exists is skipped.
     */
    private void addRemoteDefectLinks(TestRun testRun, ApplicationLink applicationLink, RemoteIssueLinkBean2 remoteDefectIssueBean) {
        MutableIssue testIssue = issueManager.getIssueObject(testRun.getTestIssueId());
        if (testIssue != null && configuration.isLinkDefectsToTest()) {
            defectLinkService.createRemoteLink(testRun, applicationLink, remoteDefectIssueBean, testIssue);
        }

        MutableIssue testExecIssue = issueManager.getIssueObject(testRun.getTestExecIssue());
        if (testExecIssue != null && configuration.isLinkDefectsToTestExecution()) {
            defectLinkService.createRemoteLink(testRun, applicationLink, remoteDefectIssueBean, testExecIssue);
        }

        if (testIssue != null && configuration.isLinkDefectsToRequirements()) {
            List<Issue> requirementList = requirementService.getAffectedRequirementIssues(testIssue);
            for (Issue requirement : requirementList) {
                defectLinkService.createRemoteLink(testRun, applicationLink, remoteDefectIssueBean, requirement);
            }
        }
    }

    @Override
    public List<TestRunDefect> getDefectsInBatches(List<Long> defectIds) {
        List<TestRunDefect> testRunDefects = Lists.newArrayList();

        for (List<Long> defectIdsInBatches : Iterables.partition(defectIds, batchSize)) {
            testRunDefects.addAll(
                    testRunRepository.findByDefectIssues(defectIdsInBatches)
            );
        }

        return testRunDefects;
    }

    @Override
    public List<TestRunDefect> getStepDefectsList(TestStepResult tsr) {
        if (tsr == null) {
            throw new IllegalArgumentException("null tsr");
        }
        return stepResultRepository.findDefects(tsr.getID());
    }

    /**
     * Splits defect strings into local issues and remote beans. A string containing an ampersand
     * goes to the remote factory; any other string is tried first as a numeric issue id and then
     * as an issue key. Strings that resolve to nothing are dropped, and duplicates merge in the
     * two sets.
     */
    private DefectAggregatorBean parseDefectAggregator(List<String> defects) {
        Set<Issue> localDefectsFiltered = new HashSet<>();
        Set<RemoteDefectBean> remoteDefectsFiltered = new HashSet<>();

        defects.forEach(defect -> {
            MutableIssue defectIssue;
            if (defect.contains("&")) {
                remoteDefectFactory
                    .createRemoteDefectBean(defect)
                    .ifPresent(remoteDefectsFiltered::add);
            } else {
                // For example "10001" is looked up by id, while a key such as "ABC-7" throws
                // NumberFormatException and is then looked up by key.
                try {
                    long defectIssueId = Long.parseLong(defect);
                    defectIssue = issueManager.getIssueObject(defectIssueId);
                } catch (NumberFormatException nfe) {
                    defectIssue = issueManager.getIssueObject(defect);
                }
                if (defectIssue != null) {
                    localDefectsFiltered.add(defectIssue);
                }
            }
        });

        return new DefectAggregatorBean(localDefectsFiltered, remoteDefectsFiltered);
    }

    /**
     * Deletes the given local defects from the step in one call, unlinks them, and publishes their
     * ids. One "Defect removed" activity per issue is returned for the caller to record.
     */
    private List<TestRunActivityItemBean> removeLocalStepDefects(TestStepResult testStepResult, Set<Issue> localDefectsIssuesToRemove) {
        Long[] localDefectsIssuesIdsToRemove = localDefectsIssuesToRemove.stream().map(Issue::getId).toArray(Long[]::new);
        stepResultRepository.removeDefects(testStepResult.getID(), localDefectsIssuesIdsToRemove);

        removeLocalDefectLinks(testStepResult.getTestRun(), localDefectsIssuesToRemove);

        List<TestRunActivityItemBean> testRunActivityItems = localDefectsIssuesToRemove
                .stream()
                .map(defectIssue -> defectIssue.getKey() + "-" + defectIssue.getSummary())
                .map(leftItem -> new TestRunActivityItemBean("Defect removed", leftItem, null))
                .collect(Collectors.toList());

        publishDefectChanged(testStepResult.getTestRun(), Lists.newArrayList(localDefectsIssuesIdsToRemove));

        return testRunActivityItems;
    }

    /**
     * Removes each remote defect from the step, unlinks its global id on its own, and sends one
     * empty-list notification at the end. Returns the activity items without recording them.
     */
    private List<TestRunActivityItemBean> removeRemoteStepDefects(TestStepResult testStepResult, Set<RemoteDefectBean> remoteDefectsToRemove) {

        // A null step or an empty set is logged as an error and yields an empty list, so
        // updateStepDefects reaches this branch whenever nothing needs removing.
        if (testStepResult == null ||
            remoteDefectsToRemove.isEmpty()
        ) {
            log.error("Could not remove the Test Step Remote Defect. Either the TestStepResult is null or the Set of Remote Defects is empty.");
            return Collections.emptyList();
        }

        List<TestRunActivityItemBean> testRunActivityItems = Lists.newArrayList();

        for (RemoteDefectBean remoteDefectBean : remoteDefectsToRemove) {

            RemoteIssueLinkBean2 remoteDefectIssueBean = remoteDefectBean.getRemoteJiraIssue();
            ApplicationLink applicationLink = remoteDefectBean.getApplicationLink();

            stepResultRepository.removeRemoteDefect(testStepResult.getID(), remoteDefectIssueBean.getIssueId(), applicationLink.getId().get());

            unlinkRemoteDefects(testStepResult.getTestRun(), Collections.singletonList(remoteDefectBean.getGlobalId()));

            String leftItem = remoteDefectIssueBean.getKey() + "-" + remoteDefectIssueBean.getSummary();
            testRunActivityItems.add(new TestRunActivityItemBean("Remote Defect removed", leftItem, null));
        }

        notifyDefectsChanged(testStepResult.getTestRun());

        return testRunActivityItems;
    }

    /**
     * Removes links between the given local defects and the run's test, test execution and, when
     * requirement linking is on, each affected requirement. An empty or null set returns before
     * any lookup. Failures are logged once per call rather than thrown.
     */
    private void removeLocalDefectLinks(TestRun testRun, Set<Issue> defectIssues) {
        if (CollectionUtils.isEmpty(defectIssues)) {
            return;
        }

        boolean error = false;

        // The matcher is built once and shared by all three kinds of target, so the DAO is asked
        // once per call, not once per target.
        DefectIdMatcher defectFilter = buildDefectFilter(defectIssues);

        MutableIssue testIssue = issueManager.getIssueObject(testRun.getTestIssueId());
        if (testIssue != null) {
            Set<Issue> testDefectIssues = filterLocalDefects(defectIssues, defectFilter, testIssue);
            // The unlink call sits on the left of the or so it always runs; with the flag on the
            // left, short-circuiting would skip unlinking after the first failure.
            error = unlinkLocalIssues(testIssue, testDefectIssues) || error;
        }

        MutableIssue testExecIssue = issueManager.getIssueObject(testRun.getTestExecIssue());
        if (testExecIssue != null) {
            Set<Issue> testExecDefectIssues = filterLocalDefectsToRemove(defectIssues, defectFilter, testExecIssue);
            error = unlinkLocalIssues(testExecIssue, testExecDefectIssues) || error;
        }

        // Requirement unlinking depends on the test issue, since the affected requirements are
        // derived from it.
        if (testIssue != null && configuration.isLinkDefectsToRequirements()) {
            List<Issue> requirementList = requirementService.getAffectedRequirementIssues(testIssue);
            for (Issue requirement : requirementList) {
                Set<Issue> defectIssuesList = filterLocalDefectsByRequirements(defectIssues, defectFilter, requirement);
                error = unlinkLocalIssues(requirement, defectIssuesList) || error;
            }
        }

        if (error) {
            log.error("Unable to remove defects from Test Run {}", testRun.getID());
        }
    }

    // we do this once, we will then use our reference when removing the defects from various places.
    private DefectIdMatcher buildDefectFilter(Set<Issue> defectIssues) {
        return testRunDao.getDefectMatcher(defectIssues.stream().map(defectIssue -> defectIssue.getId()).collect(Collectors.toSet()));
    }

    /**
     * Remote variant of buildDefectFilter: each global id is mapped through getIssueIdFromGlobalId
     * before the DAO builds the matcher.
     */
    private DefectIdMatcher buildRemoteDefectFilter(Collection<String> remoteDefects) {
        return testRunDao.getDefectMatcher(remoteDefects.stream().map(RemoteIssueUtils::getIssueIdFromGlobalId).collect(Collectors.toSet()));
    }

    /**
     * Keeps the local defects whose link to the given test may be removed. When the matcher says
     * all are removable, the input set itself is returned without per-item checks.
     */
    private Set<Issue> filterLocalDefects(Set<Issue> defectIssues, DefectIdMatcher matcher, Issue testIssue) {
        if (defectIssues.isEmpty()) {
            return Collections.emptySet();
        }

        // The matcher is consulted with the defect id as a string, the same form used for remote
        // global ids.
        if (matcher.allRemovable()) {
            return defectIssues;
        }

        return defectIssues.stream()
                .filter(defectIssue -> matcher.canRemoveFromTest(String.valueOf(defectIssue.getId()), testIssue.getId()))
                .collect(Collectors.toSet());
    }

    private Set<String> filterRemoteDefects(Collection<String> defectIssues, DefectIdMatcher matcher, Issue testIssue) {
        if (defectIssues.isEmpty()) {
            return Collections.emptySet();
        }

        if (matcher.allRemovable()) {
            return new HashSet<>(defectIssues);
        }

        return defectIssues.stream()
                .filter(remoteDefect -> matcher.canRemoveFromTest(remoteDefect, testIssue.getId()))
                .collect(Collectors.toSet());
    }

    /**
     * Test execution variant of filterLocalDefects; the matcher's canRemoveFromTestExecution
     * decides per defect.
     */
    private Set<Issue> filterLocalDefectsToRemove(Set<Issue> defectIssues, DefectIdMatcher matcher, Issue testIssue) {
        if (defectIssues.isEmpty()) {
            return Collections.emptySet();
        }

        if (matcher.allRemovable()) {
            return defectIssues;
        }

        return defectIssues.stream()
                .filter(defectIssue -> matcher.canRemoveFromTestExecution(String.valueOf(defectIssue.getId()), testIssue.getId()))
                .collect(Collectors.toSet());
    }

    private Set<String> filterRemoteDefectsToRemove(Collection<String> defectIssues, DefectIdMatcher matcher, Issue testIssue) {
        if (defectIssues.isEmpty()) {
            return Collections.emptySet();
        }

        if (matcher.allRemovable()) {
            return new HashSet<>(defectIssues);
        }

        return defectIssues.stream()
                .filter(remoteDefect -> matcher.canRemoveFromTestExecution(remoteDefect, testIssue.getId()))
                .collect(Collectors.toSet());
    }

    /**
     * Requirement variant: the defect ids are checked against every test of the requirement, not
     * just the run's test.
     */
    private Set<Issue> filterLocalDefectsByRequirements(Set<Issue> defectIssues, DefectIdMatcher matcher, Issue testIssue) {
        if (defectIssues.isEmpty()) {
            return Collections.emptySet();
        }

        if (matcher.allRemovable()) {
            return defectIssues;
        }

        Set<Long> usedRequirementTests = requirementService.getAllRequirementTestIds(testIssue);
        // A requirement with no tests returns every defect, so all of its links to these defects
        // are removed.
        if (usedRequirementTests.isEmpty()) {
            return defectIssues;
        }

        return defectIssues.stream()
                .filter(defectIssue -> matcher.canRemoveFromRequirement(String.valueOf(defectIssue.getId()), usedRequirementTests))
                .collect(Collectors.toSet());
    }

    /**
     * Remote requirement variant; it returns copies of the input as a new set where the local
     * variant returns the input itself.
     */
    private Set<String> filterRemoteDefectsByRequirements(Collection<String> defectIssues, DefectIdMatcher matcher, Issue testIssue) {
        if (defectIssues.isEmpty()) {
            return Collections.emptySet();
        }

        if (matcher.allRemovable()) {
            return new HashSet<>(defectIssues);
        }

        Set<Long> usedRequirementTests = requirementService.getAllRequirementTestIds(testIssue);
        if (usedRequirementTests.isEmpty()) {
            return new HashSet<>(defectIssues);
        }

        return defectIssues.stream()
                .filter(remoteDefect -> matcher.canRemoveFromRequirement(remoteDefect, usedRequirementTests))
                .collect(Collectors.toSet());
    }

    /**
     * Tries every defect even after a failure and returns true when at least one removal threw
     * RemoveException or DataAccessException; each failure is logged with its stack trace.
     */
    private boolean unlinkLocalIssues(Issue testIssue, Iterable<Issue> defectIssues) {
        boolean error = false;
        for (Issue defectIssue : defectIssues) {
            try {
                defectLinkService.removeLink(testIssue, defectIssue);
            } catch (RemoveException | DataAccessException ex) {
                log.error(ex.getLocalizedMessage(), ex);
                error = true;
            }
        }
        return error;
    }

    /**
     * Remote counterpart of removeLocalDefectLinks, working on global ids. Each target is filtered
     * from the full input list, not from the previous target's result.
     */
    private void unlinkRemoteDefects(TestRun testRun, Collection<String> remoteTestRunDefects) {
        if (CollectionUtils.isEmpty(remoteTestRunDefects)) {
            return;
        }

        boolean error = false;

        // Built once per call from the issue-id part of each global id and shared by all targets
        // below.
        DefectIdMatcher defectFilter = buildRemoteDefectFilter(remoteTestRunDefects);

        MutableIssue testIssue = issueManager.getIssueObject(testRun.getTestIssueId());
        Collection<String> remoteDefects = remoteTestRunDefects;
        if (testIssue != null) {
            remoteDefects = filterRemoteDefects(remoteTestRunDefects, defectFilter, testIssue);
            error = unlinkRemoteIssues(testIssue, remoteDefects) || error;
        }

        MutableIssue testExecIssue = issueManager.getIssueObject(testRun.getTestExecIssue());
        if (testExecIssue != null) {
            remoteDefects = filterRemoteDefectsToRemove(remoteTestRunDefects, defectFilter, testExecIssue);
            error = unlinkRemoteIssues(testExecIssue, remoteDefects) || error;
        }

        if (testIssue != null && configuration.isLinkDefectsToRequirements()) {
            List<Issue> requirementList = requirementService.getAffectedRequirementIssues(testIssue);
            for (Issue requirement : requirementList) {
                remoteDefects = filterRemoteDefectsByRequirements(remoteTestRunDefects, defectFilter, requirement);
                error = unlinkRemoteIssues(requirement, remoteDefects) || error;
            }
        }

        if (error) {
            log.error("Unable to remove remote defects from Test Run {}", testRun.getID());
        }
    }

    private boolean unlinkRemoteIssues(Issue testIssue, Iterable<String> remoteDefects) {
        boolean error = false;
        for (String remoteDefect : remoteDefects) {
            try {
                defectLinkService.deleteRemoteLink(testIssue, remoteDefect);
            } catch (RemoveException | DataAccessException ex) {
                log.error(ex.getLocalizedMessage(), ex);
                error = true;
            }
        }
        return error;
    }

    /**
     * Local defects are compared with the run's local records and remote beans with its remote
     * records, so each kind is checked only against its own kind.
     */
    private DefectAggregatorBean filterAggregatedDefects(TestRun testRun, DefectAggregatorBean defectAggregator) {
        return filterExistingDefects(listRunDefects(testRun), getRunDefects(testRun), defectAggregator);
    }

    /**
     * A local issue is kept only when its id is not among the existing record ids; remote beans go
     * through isRemoteDefectUnlinked.
     */
    private DefectAggregatorBean filterExistingDefects(List<TestRunDefect> defects, List<TestRunDefect> remoteDefects, DefectAggregatorBean defectAggregator) {
        Set<Long> defectIds = defects.stream().map(TestRunDefect::getDefectIssue).collect(Collectors.toSet());

        Set<Issue> localDefects = defectAggregator.getLocalDefects()
                .stream()
                .filter(defect -> !defectIds.contains(defect.getId()))
                .collect(Collectors.toSet());

        Set<RemoteDefectBean> unlinkedRemoteDefects = defectAggregator.getRemoteDefects()
            .stream()
            .filter(defect -> isRemoteDefectUnlinked(remoteDefects, defect))
            .collect(Collectors.toSet());

        return new DefectAggregatorBean(localDefects, unlinkedRemoteDefects);
    }

    /**
     * A bean counts as already present when some record has the same remote issue id and an app id
     * equal to the string form of the bean's application link id.
     */
    private boolean isRemoteDefectUnlinked(List<TestRunDefect> defects, RemoteDefectBean defect) {
        return defects
            .stream()
            .noneMatch(testRunDefect -> {
                RemoteIssueLinkBean2 remoteJiraIssue = defect.getRemoteJiraIssue();
                ApplicationLink applicationLink = defect.getApplicationLink();
                if (remoteJiraIssue == null || applicationLink == null) {
                    return true;
                }
                return testRunDefect.getDefectIssue() == remoteJiraIssue.getIssueId()
                         && testRunDefect.getAppId().equals(applicationLink.getId().toString());
            });
    }


    /**
     * Creates links from the defect to the affected requirements, the test and the test execution,
     * each gated by its own configuration flag. Requirement links come first and pass the run's
     * current defect records so the requirement service can exclude requirements accordingly. A
     * CreateException stops the remaining links for this defect and is logged, not rethrown.
     */
    private void addLocalDefectLinks(TestRun testRun, Issue defect) {
        try {
            MutableIssue testIssue = issueManager.getIssueObject(testRun.getTestIssueId());
            if (testIssue != null && configuration.isLinkDefectsToRequirements()) {
                // Read here, after the caller has stored the new record, so the list already
                // includes the defect being linked when it was added at run level.
                List<TestRunDefect> defectList = testRunRepository.findDefects(testRun.getID());
                for (Issue requirement : requirementService.getAffectedRequirementIssuesExcludingTestRunDefects(testIssue, defectList)) {
                    defectLinkService.createLink(requirement, defect);
                }
            }
            if (testIssue != null && configuration.isLinkDefectsToTest()) {
                defectLinkService.createLink(testIssue, defect);
            }

            MutableIssue testExecIssue = issueManager.getIssueObject(testRun.getTestExecIssue());
            if (testExecIssue != null && configuration.isLinkDefectsToTestExecution()) {
                defectLinkService.createLink(testExecIssue, defect);
            }
        } catch (CreateException e) {
            log.error("Unable to add defects to Test Run {}", testRun.getID(), e);
        }
    }

    /**
     * Writes a single activity entry with no extra description for the run; callers in loops
     * therefore write one entry per defect.
     */
    private void recordDefectActivity(TestRun testRun, TestRunActivityType type, String description, String leftItem, String rightItem) {
        TestRunActivityItemBean remoteDefectActivity = new TestRunActivityItemBean(description, leftItem, rightItem);
        activityManager.addActivities(testRun, type, null, singletonList(remoteDefectActivity));
    }

    /**
     * Does nothing for a null run or an empty set. Records are deleted in one call, links removed,
     * one REMOVE_DEFECT activity written per issue, and the removed ids published.
     */
    private void removeLocalDefects(TestRun testRun, Set<Issue> defectIssues) {
        if (testRun == null || CollectionUtils.isEmpty(defectIssues)) {
            return;
        }

        Long[] ids = defectIssues.stream().map(Issue::getId).toArray(Long[]::new);
        testRunRepository.removeDefects(testRun.getID(), ids);
        removeLocalDefectLinks(testRun, defectIssues);

        defectIssues.forEach(defect -> {
            String leftItem = defect.getKey() + "-" + defect.getSummary();
            recordDefectActivity(testRun, REMOVE_DEFECT, "Defect removed", leftItem, null);
        });

        publishDefectChanged(testRun, Lists.newArrayList(ids));

    }

    /**
     * Identical pipeline to collectStepDefectActivities: filter out existing step defects, add the
     * rest, and publish local ids and a remote notification.
     */
    private List<TestRunActivityItemBean> editStepDefectActivities(TestStepResult stepResult, List<String> defects) {
        DefectAggregatorBean defectAggregator = filterStepDefects(stepResult, parseDefectAggregator(defects));

        List<TestRunActivityItemBean> localDefectBeans = collectStepLocalDefectActivities(stepResult, defectAggregator.getLocalDefects());
        List<TestRunActivityItemBean> remoteDefectBeans = collectStepRemoteDefectActivities(stepResult, defectAggregator.getRemoteDefects());
        return Stream.concat(localDefectBeans.stream(), remoteDefectBeans.stream()).collect(Collectors.toList());
    }

    /**
     * The first list holds all step defect records and the second only the remote ones, the same
     * split filterAggregatedDefects uses at run level.
     */
    private DefectAggregatorBean filterStepDefects(TestStepResult stepResult, DefectAggregatorBean defects) {
        return filterExistingDefects(getStepDefectsList(stepResult), findStepDefects(stepResult), defects);
    }

    /**
     * Publishes the ids of every issue passed in, even when no activities were produced, so an
     * empty set still leads to an event with an empty list.
     */
    private List<TestRunActivityItemBean> collectStepLocalDefectActivities(TestStepResult stepResult, Set<Issue> localDefectsIssuesToAdd) {
        List<TestRunActivityItemBean> activities = addStepLocalDefects(stepResult, localDefectsIssuesToAdd);

        publishDefectChanged(stepResult.getTestRun(), getIssueIds(localDefectsIssuesToAdd));

        return activities;
    }

    /**
     * The empty-list notification is sent regardless of how many remote defects were actually
     * added.
     */
    private List<TestRunActivityItemBean> collectStepRemoteDefectActivities(TestStepResult stepResult, Set<RemoteDefectBean> remoteDefectsToAdd) {
        List<TestRunActivityItemBean> activities = addStepRemoteDefects(stepResult, remoteDefectsToAdd);

        notifyDefectsChanged(stepResult.getTestRun());

        return activities;
    }

    @Override
    public List<TestRunActivityItemBean> addStepDefects(TestStepResult stepResult, List<String> defects) {
        DefectAggregatorBean defectAggregator = filterStepDefects(stepResult, parseDefectAggregator(defects));

        List<TestRunActivityItemBean> localDefectBeans = addStepLocalDefects(stepResult, defectAggregator.getLocalDefects());
        List<TestRunActivityItemBean> remoteDefectBeans = addStepRemoteDefects(stepResult, defectAggregator.getRemoteDefects());
        return mergeIntoList(localDefectBeans, remoteDefectBeans);
    }

    private List<TestRunActivityItemBean> addStepLocalDefects(TestStepResult stepResult, Set<Issue> defectsToAdd) {

        // Only issues for which the repository returned a record get links; the pair keeps each
        // issue next to its stored result.
        defectsToAdd.stream()
            .map(defect -> Pair.of(defect, stepResultRepository.addDefect(stepResult.getID(), defect.getId())))
            .filter(pair -> pair.getRight() != null)
            .map(Pair::getLeft)
            .forEach(defectIssue -> addLocalDefectLinks(stepResult.getTestRun(), defectIssue));

        return defectsToAdd
            .stream()
            .map(defect -> defect.getKey() + "-" + defect.getSummary())
            .map(leftItem -> new TestRunActivityItemBean(i18nHelper.getText("common.label.defect.added"), null, leftItem))
            .collect(Collectors.toList());
    }

    /**
     * Beans lacking either an application link or a remote issue are skipped, as are those whose
     * record comes back null. Links are made against the step's run.
     */
    private List<TestRunActivityItemBean> addStepRemoteDefects(TestStepResult stepResult, Set<RemoteDefectBean> remoteDefectsToAdd) {
        if (stepResult == null) {
            return Collections.emptyList();
        }

        List<TestRunActivityItemBean> activities = Lists.newArrayList();

        for (RemoteDefectBean remoteDefectBean : remoteDefectsToAdd) {
            ApplicationLink applicationLink = remoteDefectBean.getApplicationLink();
            RemoteIssueLinkBean2 remoteDefectIssueBean = remoteDefectBean.getRemoteJiraIssue();
            if (applicationLink == null || remoteDefectIssueBean == null) {
                continue;
            }

            TestRunDefect testRunDefect = stepResultRepository.addRemoteDefect(stepResult.getID(), remoteDefectIssueBean.getIssueId(), applicationLink.getId().get());
            if (testRunDefect == null) {
                continue;
            }

            addRemoteDefectLinks(stepResult.getTestRun(), applicationLink, remoteDefectIssueBean);

            String leftItem = remoteDefectIssueBean.getKey() + "-" + remoteDefectIssueBean.getSummary();
            activities.add(new TestRunActivityItemBean(i18nHelper.getText("common.label.remote-defect.added"), null, leftItem));
        }

        return activities;
    }

    @NotNull
    private List<Long> getIssueIds(Set<Issue> localDefectsIssuesToAdd) {
        return localDefectsIssuesToAdd
            .stream()
            .map(Issue::getId)
            .collect(Collectors.toList());
    }

    /**
     * Skips empty lists so no empty EDIT_TEST_STEP_RESULT entry is written.
     */
    private void recordStepActivities(List<TestRunActivityItemBean> activities, TestStepResult result) {
        if (CollectionUtils.isEmpty(activities)) {
            return;
        }
        activityManager.addActivities(result.getTestRun(), EDIT_TEST_STEP_RESULT, activityHelper.getStepDescription(result), activities);
    }

    /**
     * Runs a step edit, records its activities on success, and returns the step with no errors. A
     * RemoteDefectNotFoundException is logged and turned into a result carrying one localized
     * not-found message built with the defect key.
     */
    private OperationResult<TestStepResult> runStepDefectAction(TestStepResult stepResult, String defectKey, StepAction action) {
        try {
            List<TestRunActivityItemBean> activities = action.call();
            recordStepActivities(activities, stepResult);
            return new OperationResult<>(stepResult, Collections.emptyList());
        } catch (RemoteDefectNotFoundException ex) {
            log.error("Error deleting test run test step {} remote defect {}", stepResult.getID(), defectKey, ex);
            return errorResult(i18nHelper.getText("execute-test-action.defects.notfound", defectKey));
        }
    }

    /**
     * Builds a result with no value and a single error, used when a step action fails.
     */
    private <T> OperationResult<T> errorResult(String errorMessage) {
        OperationResult<T> operationResult = new OperationResult<>();
        operationResult.setErrors(Collections.singleton(errorMessage));
        return operationResult;
    }

    @Override
    public List<TestRunActivityItemBean> syncStepDefects(TestStepResult stepResult, List<String> defects) {
        List<TestRunActivityItemBean> activities = new ArrayList<>();

        Set<Long> expectedIssueIds = toIssueIds(defects);
        List<Long> testRunDefects = stepResultRepository.findLocalDefects(stepResult.getID())
            .stream()
            .map(TestRunDefect::getDefectIssue)
            .collect(Collectors.toList());

        // Ids that no longer resolve to an issue are not removed here, because only resolvable
        // issues can be passed to removeLocalStepDefects.
        Set<Issue> toRemove = testRunDefects.stream()
            .filter(defectId -> !expectedIssueIds.contains(defectId))
            .map(issueManager::getIssueObject)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(toRemove)) {
            activities.addAll(removeLocalStepDefects(stepResult, toRemove));
        }

        // Every requested id came from a resolved issue in toIssueIds, so each lookup here is
        // expected to succeed.
        Set<Issue> toAdd = expectedIssueIds.stream()
            .filter(defectId -> !testRunDefects.contains(defectId))
            .map(issueManager::getIssueObject)
            .collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(toAdd)) {
            activities.addAll(collectStepLocalDefectActivities(stepResult, toAdd));
        }

        return activities;
    }

    /**
     * Each string goes through the issue manager's string lookup; strings with no matching issue
     * are dropped and duplicates merge.
     */
    private Set<Long> toIssueIds(List<String> defects) {
        return defects.stream()
            .map(issueManager::getIssueObject)
            .filter(Objects::nonNull)
            .map(Issue::getId)
            .collect(Collectors.toSet());
    }

    @Override
    public List<TestRunActivityItemBean> updateStepDefects(TestStepResult stepResult, List<String> remoteDefects) {
        Set<String> currentDefects = stepResultRepository
            .findRemoteDefects(stepResult.getID())
            .stream()
            .map(defect -> getGlobalId(defect.getAppId(), defect.getDefectIssue()))
            .collect(Collectors.toSet());

        // A null or empty request removes every current remote defect of the step.
        if (CollectionUtils.isEmpty(remoteDefects)) {
            Set<RemoteDefectBean> toRemove = currentDefects
                .stream()
                .map(remoteDefectFactory::createRemoteDefectBean)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());
            return removeRemoteStepDefects(stepResult, toRemove);
        }

        // Strings that fail the global id check are dropped, so they neither count as requested
        // nor get added.
        List<String> newIds = remoteDefects
            .stream()
            .filter(RemoteIssueUtils::isGlobalIdValid)
            .collect(Collectors.toList());

        // current defects that are no longer requested are removed
        Set<RemoteDefectBean> toRemove = currentDefects
            .stream()
            .filter(id -> !newIds.contains(id))
            .map(remoteDefectFactory::createRemoteDefectBean)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toSet());

        List<TestRunActivityItemBean> removeActivities = removeRemoteStepDefects(stepResult, toRemove);

        // Requested ids already on the step are skipped; ids the factory cannot turn into a bean
        // are dropped silently.
        Set<RemoteDefectBean> toAdd = newIds.stream()
            .filter(id -> !currentDefects.contains(id))
            .map(remoteDefectFactory::createRemoteDefectBean)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toSet());

        List<TestRunActivityItemBean> addActivities = collectStepRemoteDefectActivities(stepResult, toAdd);

        return Stream.concat(removeActivities.stream(), addActivities.stream()).collect(Collectors.toList());
    }

    @Override
    public List<DefectRecordBean> getDefectRecords(long defectId) {
        return testRunDao.findDefectRecords(defectId);
    }

    @Override
    public List<DefectRecordBean> getStepResultDefectRecords(int testRunId) {
        return testRunDao.findStepResultDefectRecords(testRunId);
    }

    /**
     * Function type for step edits that may throw the checked RemoteDefectNotFoundException, which
     * a plain Supplier cannot declare.
     */
    private interface StepAction {
        List<TestRunActivityItemBean> call() throws RemoteDefectNotFoundException;
    }
}
