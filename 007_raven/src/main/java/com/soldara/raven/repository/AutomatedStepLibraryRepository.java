package com.soldara.raven.repository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.AutomatedLabel;
import com.soldara.raven.model.AutomatedStep;
import com.soldara.raven.model.AutomatedStepIssue;
import com.soldara.raven.model.AutomatedStepLabel;
import io.atlassian.fugue.Either;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Automated steps and labels of a project and their links to test issues and test versions.
 */
@RavenComponent
public interface AutomatedStepLibraryRepository {

    /**
     * Looks up the step by entity and text, or creates it. The result can still be empty.
     */
    Optional<AutomatedStep> findOrCreateStep(Long entityId, String text);

    Optional<AutomatedLabel> findOrCreateLabel(Long entityId, String text);

    /**
     * testVersionId is a boxed Integer, so the link may be made without a test version.
     */
    Optional<AutomatedStepIssue> findOrCreateStepIssue(Long issueId, Long stepId, Integer testVersionId);

    Optional<AutomatedStepLabel> findOrCreateStepLabel(Long stepId, Long labelId);

    void replaceSteps(long entityId, long issueId, List<String> texts, Integer testVersionId);

    Optional<String> addLabels(long entityId, long stepId, Set<String> labels);

    Optional<AutomatedStep> findStepById(long id);

    Optional<AutomatedStep> findStepByText(long entityId, String text);

    List<AutomatedStep> findStepsByEntity(long entityId);

    /**
     * Takes an array of ids, like the other ...ByStepIds lookups.
     */
    List<AutomatedStep> findStepsByIds(Long[] ids);

    List<AutomatedStep> searchSteps(long entityId, @Nonnull String text, @Nullable Integer limit);

    List<AutomatedStep> findStepsByLabelIds(long entityId, Set<Long> labelIds);

    /**
     * text is required. A null limit is allowed.
     */
    List<AutomatedStep> searchStepsByLabelIds(long entityId, @Nonnull String text, Set<Long> labelIds, @Nullable Integer limit);

    Set<Long> findIssueIds(long stepId);

    Set<Integer> findTestVersionIds(long stepId);

    Set<Long> findIssueIdsByStepIds(Long[] stepIds);

    Set<Integer> findTestVersionIdsByStepIds(Long[] stepIds);

    Optional<AutomatedLabel> findLabelById(int id);

    Optional<AutomatedLabel> findLabelByName(long entityId, String name);

    List<AutomatedLabel> findTopLabels(long entityId, int limit);

    List<AutomatedLabel> findLabelsByStep(long stepId);

    List<AutomatedLabel> searchLabels(long entityId, @Nonnull String text);

    /**
     * Gives either a String or the resulting set of steps.
     */
    Either<String, Set<AutomatedStep>> updateStep(long entityId, long oldStepId, String newStepText, Set<String> labels);

    /**
     * editStep and mergeSteps also take the issue and test version ids to link to the resulting
     * steps.
     */
    Either<String, Set<AutomatedStep>> editStep(long entityId, long oldStepId, String newStepText, Set<String> labels, Set<Long> issueIds, Set<Integer> testVersionIds);

    Either<String, Set<AutomatedStep>> mergeSteps(long entityId, String newStepText, Set<Long> stepIds, Set<String> labels, Set<Long> issueIds, Set<Integer> testVersionIds);

    Optional<String> removeLabelFromStep(long stepId, int labelId);

    void unlinkIssue(long issueId);

    void unlinkTestVersion(int testVersionId);

    void relinkSteps(long issueId, long entityId, Integer testVersionId);

    /**
     * Moves the links from currentVersionId to newVersionId.
     */
    void updateTestVersionId(int currentVersionId, int newVersionId);


    List<AutomatedStepIssue> findLinksByIssue(long issueId);

    List<AutomatedStepIssue> findLinksByTestVersion(int testVersionId);

    void updateIssueTestVersion(long issueId, int testVersionId);

    /**
     * Steps of the entity that no issue links to.
     */
    List<AutomatedStep> findOrphanSteps(long entityId);

    /**
     * Labels of the entity that no step carries.
     */
    List<AutomatedLabel> findOrphanLabels(long entityId);

    /**
     * Deletes the steps that findOrphanSteps gives for the entity.
     */
    void deleteOrphanSteps(long entityId);

    /**
     * Deletes the labels that findOrphanLabels gives for the entity.
     */
    void deleteOrphanLabels(long entityId);
}
