package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.DefectsBean;
import com.soldara.raven.beans.RemoteDefectBean;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.dao.bean.DefectRecordBean;
import com.soldara.raven.model.OperationResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestStepResult;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Defects of test runs and test step results.
 */
@RavenComponent
public interface DefectManager {
    /**
     * Returns the step result directly. The Optional variants below make a missing result
     * explicit.
     */
    TestStepResult editStepDefects(int testStepResultId, List<String> defects);

    void publishDefectChanged(TestRun testRun, List<Long> defectIds);

    void notifyDefectsChanged(TestRun testRun);

    List<TestRunDefect> getRunDefects(TestRun testRun);

    /**
     * Defects are given as strings here. addLocalDefects and addRemoteDefects take issues and
     * remote beans.
     */
    List<TestRunDefect> addDefects(TestRun testRun, List<String> defects);

    List<TestRunDefect> addLocalDefects(TestRun testRun, Set<Issue> defectsIssuesToAdd);

    List<TestRunDefect> addRemoteDefects(TestRun testRun, Set<RemoteDefectBean> remoteDefectsToAdd);

    List<TestRunActivityItemBean> buildDefectActivities(TestRun testRun, List<String> defects);

    /**
     * Takes defect strings. removeRemoteDefectBeans removes remote defects by bean.
     */
    void removeDefects(TestRun testRun, List<String> defects);

    void removeRemoteDefectBeans(TestRun testRun, Set<RemoteDefectBean> remoteDefectsToRemove);

    List<TestRunDefect> findStepDefects(TestStepResult tsr);

    List<TestRunDefect> findDefectsOfRun(TestRun run);

    List<TestRunDefect> getAllDefects();

    Set<Long> getDefectIds();

    /**
     * The issue ids of the local defects of every run of the given tests, at run level and at step level.
     */
    Set<Long> findDefectIdsByTestIds(List<Long> testIds);

    List<TestRunDefect> listRunDefects(TestRun testRun);

    List<TestRunDefect> getDefectsForRuns(List<TestRun> testRuns);

    Optional<TestStepResult> editStepDefectsOptional(int testStepResultId, List<String> defects);

    /**
     * Takes the author explicitly, unlike editStepDefectsOptional.
     */
    Optional<TestStepResult> editStepDefectsForUser(ApplicationUser author, int testStepResultId, List<String> defects);

    /**
     * Remote defects are given as strings, together with a user group.
     */
    Optional<TestStepResult> editStepRemoteDefects(int testStepResultId, List<String> remoteDefectsToAdd, String userGroup);

    void attachDefects(TestRun testRun);

    void detachDefects(TestRun testRun);

    DefectsBean prepareDefectsBean(TestRun testRun);

    void clearStepDefects(TestStepResult stepResult);

    Set<Long> getTestRunIdsForIssue(Issue issue);

    /**
     * This OperationResult is the model one, not the util.OperationResult used by other services.
     * It carries the updated step result or the failure.
     */
    OperationResult<TestStepResult> removeStepDefect(TestStepResult stepResult, Issue issue);

    /**
     * A remote defect is identified by both its key and its global id.
     */
    OperationResult<TestStepResult> removeStepRemoteDefect(TestStepResult stepResult, String defectKey, String globalId);

    /**
     * Removes from the step result each listed defect: local ones by issue key, remote ones by global id.
     */
    void removeStepDefects(Integer stepResultId, List<String> defects);

    List<TestRunDefect> getRunDefectsByAppId(TestRun testRun, String appId);

    /**
     * A set, so each run id appears once however many of the defects it has.
     */
    Set<Long> getTestRunIdsForDefects(List<Long> defectIds);

    /**
     * Equality of DefectReference is by app id and defect id, so the same defect found twice
     * collapses into one entry.
     */
    Set<DefectReference> getDefectSetsForIssues(List<Long> issueId);

    List<TestRunDefect> getDefectsInBatches(List<Long> defectIds);

    List<TestRunDefect> getStepDefectsList(TestStepResult tsr);

    List<TestRunActivityItemBean> addStepDefects(TestStepResult stepResult, List<String> defects);

    List<TestRunActivityItemBean> syncStepDefects(TestStepResult stepResult, List<String> defects);

    List<TestRunActivityItemBean> updateStepDefects(TestStepResult stepResult, List<String> remoteDefects);

    List<DefectRecordBean> getDefectRecords(long defectId);

    List<DefectRecordBean> getStepResultDefectRecords(int testRunId);
}
