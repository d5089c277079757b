/*
 * Keeps a library of automated step texts and labels per entity (ENTITY_ID) in Active Objects.
 * Steps link to issues or test versions through AutomatedStepIssue rows, and to labels through
 * AutomatedStepLabel rows. Step texts are matched case-insensitively by hashLookup, a SHA-1 of the
 * trimmed, upper-cased text, and labels by their upper-cased SEARCHABLE_NAME. Most writing
 * operations are wrapped in atomically or runAtomically from AtomicityLockProvider, for which this
 * class supplies a cluster lock. Whenever links are removed, steps left with no issue link are
 * deleted, and so are labels left with no step link; these orphan checks count rows, so they must
 * run after the unlinking.
 */
package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import io.atlassian.fugue.Either;
import com.google.common.collect.Sets;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.model.AutomatedLabel;
import com.soldara.raven.model.AutomatedStep;
import com.soldara.raven.model.AutomatedStepIssue;
import com.soldara.raven.model.AutomatedStepLabel;
import com.soldara.raven.util.ActiveObjectsUtil;
import com.soldara.raven.util.CollectorsUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DatabaseProvider;
import net.java.ao.Entity;
import net.java.ao.EntityManager;
import net.java.ao.Query;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AtomicityLockProvider side of this class only has to hand out atomicityLock through
 * getAtomicityLock; the atomically and runAtomically wrappers used throughout are inherited from
 * that interface.
 */
public class AutomatedStepLibraryRepositoryImpl implements AutomatedStepLibraryRepository, AtomicityLockProvider {

    private static final Logger logger = LoggerFactory.getLogger(AutomatedStepLibraryRepositoryImpl.class);

    /**
     * MessageFormat templates: {0} and {1} are filled positionally, and numeric arguments get
     * locale grouping, so step id 12345 prints as "12,345" in an English locale.
     */
    private static final String stepNotFoundMessage = "Could not find step with id {0}";
    /**
     * {0} receives the text as the caller sent it, untrimmed, and {1} the entity id.
     */
    private static final String stepExistsMessage = "The step \"{0}\" already exists in the Project {1}";
    private static final String emptyStepMessage = "The provided step definition is empty";
    private static final String entityManagerErrorMessage = "Error to load Entity Manager";

    private final DAOContext daoContext;
    private final ActiveObjects activeObjects;
    /**
     * One lock object per repository instance, fetched once in the constructor and returned by
     * getAtomicityLock.
     */
    private final ClusterLock atomicityLock;

    public AutomatedStepLibraryRepositoryImpl(ActiveObjects activeObjects, ClusterLockService lockService,
            DAOContext daoContext) {
        this.activeObjects = activeObjects;

        // The name is fixed,
        // "com.soldara.raven.repository.AutomatedStepLibraryRepositoryImpl.atomicityLock", so
        // every instance asking the same ClusterLockService gets the same cluster-wide lock.
        final String atomicityLockName = AutomatedStepLibraryRepositoryImpl.class.getName() + ".atomicityLock";
        this.atomicityLock = lockService.getLockForName(atomicityLockName);

        this.daoContext = daoContext;
    }

    @Override
    public Optional<AutomatedStep> findOrCreateStep(Long entityId, String text) {
        // The hash lookup and the creation sit inside a single atomically block, so the check and
        // the insert are one unit. Matching is case-insensitive: "Open app " finds an existing
        // "OPEN APP" step rather than creating a second one.
        return atomically(() -> Optional.ofNullable(findStepByText(entityId, text)
                .orElseGet(() -> createStep(entityId, text))));
    }

    @Override
    public Optional<AutomatedLabel> findOrCreateLabel(Long entityId, String text) {
        return atomically(() -> Optional.ofNullable(findLabelByName(entityId, text)
                .orElseGet(() -> createLabel(entityId, text))));
    }

    /**
     * No existing link is searched for; every call inserts a new AutomatedStepIssue row, so two
     * calls with the same arguments leave two rows.
     */
    @Override
    public Optional<AutomatedStepIssue> findOrCreateStepIssue(Long issueId, Long stepId, Integer testVersionId) {
        // createIssueLink takes the step id first and the issue id second, the reverse of this
        // method's parameter order.
        return atomically(() -> Optional.ofNullable(createIssueLink(stepId, issueId, testVersionId)));
    }

    @Override
    public Optional<AutomatedStepLabel> findOrCreateStepLabel(Long stepId, Long labelId) {
        // Label ids are ints on the entity (see findLabelById), so the Long is narrowed here. Like
        // findOrCreateStepIssue, this always inserts a new link row.
        return atomically(() -> Optional.ofNullable(createStepLabel(stepId, labelId.intValue())));
    }

    /**
     * Replaces the full set of steps linked to an issue, or to a test version when testVersionId
     * is non-null. The order is: read old steps, delete old links, link the new texts, then delete
     * the old steps that became orphans. Example: old {A, B}, new {B, C}: the links go, B is
     * relinked by hash, C is created, and then only A is deleted (if no other issue uses it),
     * because B already has its new link when the orphan check runs.
     */
    @Override
    public void replaceSteps(long entityId, long issueId, List<String> texts, Integer testVersionId) {
        runAtomically(() -> {
            long startTime = System.nanoTime();
            logger.debug(" ~^~^~^~^ #### Getting old steps");
            // Keyed by stored text, with the first step kept when two links share a text; only the
            // values are used later, for the orphan sweep.
            final Map<String, AutomatedStep> oldSteps = (null == testVersionId
                    ? findLinksByIssue(issueId)
                    : findLinksByTestVersion(testVersionId))
                            .stream()
                            .map(AutomatedStepIssue::getAutomatedStep)
                            .collect(Collectors.toMap(AutomatedStep::getStep, s -> s, (s1, s2) -> s1));
            logger.debug(" ~^~^~^~^ #### Finished getting old steps. Elapsed Time in ms: {}",
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));

            // Link deletion is skipped when nothing was linked, which spares a DELETE statement.
            if (MapUtils.isNotEmpty(oldSteps)) {
                if (null == testVersionId) {
                    deleteLinksByIssue(issueId);
                } else {
                    deleteLinksByTestVersion(testVersionId);
                }
            }

            // A null or empty list leaves the issue with no steps at all.
            if (CollectionUtils.isNotEmpty(texts)) {
                linkSteps(entityId, issueId, texts, testVersionId);
            }

            if (MapUtils.isNotEmpty(oldSteps)) {
                logger.debug(" ~^~^~^~^ #### Safely deleting steps");
                startTime = System.nanoTime();
                // This has to run after linkSteps; running it earlier would delete steps that the
                // new texts are about to reuse.
                oldSteps.values().forEach(this::deleteStepIfOrphan);
                logger.debug(" ~^~^~^~^ #### Finished safely deleting steps. Elapsed Time in ms: {}",
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
            }

        });
    }

    @Override
    public Optional<String> addLabels(long entityId, long stepId, Set<String> labels) {
        // Returns the error text in the Optional when the step is missing and an empty Optional on
        // success. Despite the name, syncLabels makes the given set the step's whole label set:
        // with current {smoke, UI} and input {ui, api}, "smoke" is unlinked, UI is kept and "api"
        // is linked.
        return atomically(() -> {
            if (!findStepById(stepId).isPresent()) {
                String errorMessage = MessageFormat.format(stepNotFoundMessage, stepId);
                logger.error(errorMessage);
                return Optional.of(errorMessage);
            }

            syncLabels(entityId, stepId, labels);

            return Optional.empty();
        });
    }

    /**
     * Makes the step's labels equal the given names, compared case-insensitively: it unlinks the
     * extra labels, deletes those that end up unused, and links or creates the missing ones.
     */
    private void syncLabels(long entityId, long stepId, Set<String> labels) {
        // Blank names are dropped and the rest trimmed. The case-insensitive TreeSet then
        // collapses "Smoke" and "SMOKE" into whichever one the input set yields first.
        final TreeSet<String> normalizedLabels = labels.stream()
                .filter(StringUtils::isNotBlank)
                .map(StringUtils::trim)
                .collect(Collectors.toCollection(() -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)));

        logger.debug(" ~^~^~^~^ #### Fetching current labels of step {}", stepId);
        long startTime = System.nanoTime();
        // Current labels are keyed by upper-cased name so they can be compared with the normalized
        // input; duplicate links to the same name keep the first.
        final Map<String, AutomatedLabel> oldLabels = findStepLabels(stepId)
                .stream()
                .map(AutomatedStepLabel::getAutomatedLabel)
                .collect(Collectors.toMap(label -> StringUtils.upperCase(label.getName()), label -> label,
                        (label1, label2) -> label1));
        logger.debug(" ~^~^~^~^ #### Finished fetching current labels of step {}. Elapsed Time in ms: {}", stepId,
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));

        final Set<String> missingLabels = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Splits the input: names that match a current label remove it from oldLabels, so
        // oldLabels ends up holding only the labels to drop, and missingLabels holds the ones to
        // add.
        for (String label : normalizedLabels) {
            final String labelName = StringUtils.upperCase(label);
            if (oldLabels.containsKey(labelName)) {
                oldLabels.remove(labelName);
            } else {
                missingLabels.add(label);
            }
        }

        // Unlinking must come first, because deleteLabelIfOrphan decides by counting the remaining
        // AutomatedStepLabel rows.
        if (MapUtils.isNotEmpty(oldLabels)) {
            unlinkLabels(stepId, oldLabels.values());

            oldLabels.values().forEach(this::deleteLabelIfOrphan);
        }

        if (CollectionUtils.isNotEmpty(missingLabels)) {
            // missingLabels is a case-insensitive set; linkLabels relies on that when it removes
            // matched names from it.
            linkLabels(entityId, stepId, missingLabels);
        }
    }

    @Override
    public Optional<AutomatedStep> findStepById(long id) {
        return Optional.ofNullable(activeObjects.get(AutomatedStep.class, id));
    }

    @Override
    public Optional<AutomatedStep> findStepByText(long entityId, String text) {
        // The lookup goes by hash alone, so text differing only in case or surrounding whitespace
        // finds the same step. If several rows share a hash, the first one returned is used.
        final String stepHash = hashLookup(StringUtils.trim(text));
        Query query = Query.select().from(AutomatedStep.class)
                .where("ENTITY_ID = ? and LOOKUP_HASH = ?", entityId, stepHash);
        return Stream.of(activeObjects.find(AutomatedStep.class, query)).findFirst();
    }

    @Override
    public List<AutomatedStep> findStepsByEntity(long entityId) {
        // Newest first, since "ID desc" puts the highest ids first.
        Query query = Query.select().from(AutomatedStep.class).where("ENTITY_ID = ?", entityId).order("ID desc ");
        return Arrays.asList(activeObjects.find(AutomatedStep.class, query));
    }

    @Override
    public List<AutomatedStep> findStepsByIds(Long[] ids) {
        // The bulk get is wrapped in ofNullable, so a null result becomes an empty list.
        return Optional.ofNullable(activeObjects.get(AutomatedStep.class, ids)).map(Arrays::asList)
                .orElseGet(Collections::emptyList);
    }

    @Override
    public List<AutomatedStep> searchSteps(long entityId, @Nonnull String text, @Nullable Integer limit) {
        final String textSearch = StringUtils.trim(text);
        // Substring match against the upper-cased SEARCHABLE_STEP column; the search text is
        // trimmed and upper-cased, so "login" matches a stored "User Login Page".
        Query query = Query.select().from(AutomatedStep.class)
                .where("ENTITY_ID = ? AND SEARCHABLE_STEP LIKE ?", entityId,
                        "%" + StringUtils.upperCase(textSearch) + "%").order("ID desc ");
        // A null, zero or negative limit means no limit.
        if (limit != null && limit > 0) {
            query = query.limit(limit);
        }
        return Arrays.asList(activeObjects.find(AutomatedStep.class, query));
    }

    @Override
    public List<AutomatedStep> findStepsByLabelIds(final long entityId, final Set<Long> labelIds) {

        // The label ids are split into one or more IN clauses. Each clause runs as its own joined
        // query, and the results are concatenated and de-duplicated, so the ID-desc order holds
        // only within each clause's share of the list.
        final Set<String> labelIdsClauses = ActiveObjectsUtil.generateInClauses(activeObjects,
                "AUTOMATED_LABEL_ID", labelIds);

        return labelIdsClauses.stream()
                .map(labelIdClause -> buildLabelQuery(entityId, labelIdClause))
                .map(query -> activeObjects.find(AutomatedStep.class, query))
                .flatMap(Stream::of)
                .distinct()
                .collect(Collectors.toList());
    }

    @Override
    public List<AutomatedStep> searchStepsByLabelIds(final long entityId, final @Nonnull String text,
            final Set<Long> labelIds, @Nullable final Integer limit) {

        // The limit is applied inside each per-clause query, so with several clauses the combined
        // list can be longer than limit.
        final Set<String> clauses = ActiveObjectsUtil.generateInClauses(activeObjects,
                "AUTOMATED_LABEL_ID", labelIds);

        return clauses.stream()
                .map(clause -> buildSearchQuery(entityId, text, clause, limit))
                .map(query -> activeObjects.find(AutomatedStep.class, query))
                .flatMap(Stream::of)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * The step is joined to its label links so that the label IN clause filters on
     * link.AUTOMATED_LABEL_ID. A step with several matching labels yields several rows, which the
     * caller's distinct() removes.
     */
    private Query buildSearchQuery(final long entityId, final String text, final String labelClause,
            @Nullable final Integer limit) {
        String textSearch = StringUtils.trim(text);
        Query query = Query.select().alias(AutomatedStep.class, "step")
                .alias(AutomatedStepLabel.class, "link")
                .join(AutomatedStepLabel.class, "step.ID = link.AUTOMATED_STEP_ID")
                .where("ENTITY_ID = ? AND SEARCHABLE_STEP LIKE ? AND " + labelClause, entityId,
                        "%" + StringUtils.upperCase(textSearch) + "%")
                .order("ID desc ");
        if (limit != null && limit > 0) {
            query = query.limit(limit);
        }

        return query;
    }

    private Query buildLabelQuery(final long entityId, final String labelClause) {
        // Same join as buildSearchQuery, without the text filter or the limit.
        return Query.select().alias(AutomatedStep.class, "step")
                .alias(AutomatedStepLabel.class, "link")
                .join(AutomatedStepLabel.class, "step.ID = link.AUTOMATED_STEP_ID")
                .where("ENTITY_ID = ? AND " + labelClause, entityId)
                .order("ID desc ");
    }

    @Override
    public Set<Long> findIssueIds(long stepId) {
        // Covers every link of the step, both issue-level links and test-version links.
        return findIssueLinks(stepId).stream()
                .map(AutomatedStepIssue::getIssueId)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<Integer> findTestVersionIds(long stepId) {
        // Issue-level links carry a null TEST_VERSION_ID, and they are filtered out here.
        return findIssueLinks(stepId).stream()
                .map(AutomatedStepIssue::getTestVersionId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<Long> findIssueIdsByStepIds(Long[] stepIds) {
        logger.debug(" ~^~^~^~^ #### Fetching step issues in bulk");
        final long startTime = System.nanoTime();
        // One bulk fetch of the links for all the given step ids; the empty string passed to
        // findWithList is its extra criteria argument.
        final Set<Long> issues = ActiveObjectsUtil
                .findWithList(activeObjects, AutomatedStepIssue.class, "", "AUTOMATED_STEP_ID", stepIds).stream()
                .map(AutomatedStepIssue::getIssueId)
                .collect(Collectors.toSet());
        logger.debug(" ~^~^~^~^ #### Finished fetching step issues in bulk. Elapsed Time in ms: {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
        return issues;
    }

    @Override
    public Set<Integer> findTestVersionIdsByStepIds(Long[] stepIds) {
        logger.debug(" ~^~^~^~^ #### Fetching step test versions in bulk");
        final long startTime = System.nanoTime();
        // The same bulk fetch as findIssueIdsByStepIds, keeping the non-null test version ids.
        final Set<Integer> testVersions = ActiveObjectsUtil
                .findWithList(activeObjects, AutomatedStepIssue.class, "", "AUTOMATED_STEP_ID", stepIds).stream()
                .map(AutomatedStepIssue::getTestVersionId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        logger.debug(" ~^~^~^~^ #### Finished fetching step issues in bulk. Elapsed Time in ms: {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
        return testVersions;
    }

    @Override
    public Optional<AutomatedLabel> findLabelById(int id) {
        return Optional.ofNullable(activeObjects.get(AutomatedLabel.class, id));
    }

    @Override
    public Optional<AutomatedLabel> findLabelByName(long entityId, String name) {
        // Exact, case-insensitive match on the trimmed name through the upper-cased
        // SEARCHABLE_NAME column.
        final String nameFinder = StringUtils.trim(name);
        Query query = Query.select().from(AutomatedLabel.class)
                .where("ENTITY_ID = ? and SEARCHABLE_NAME = ?", entityId, StringUtils.upperCase(nameFinder));
        return Stream.of(activeObjects.find(AutomatedLabel.class, query)).findFirst();
    }

    @Override
    public List<AutomatedLabel> findTopLabels(long entityId, int limit) {
        // Each label comes back once per step link, so the count of identical entities is its
        // usage count. groupingBy relies on the entity's equals and hashCode to merge those rows.
        // Example: label A on 3 steps and B on 1, with limit 1, gives [A]; the order of ties is
        // not defined.
        Query query = Query.select().alias(AutomatedLabel.class, "label")
                .alias(AutomatedStepLabel.class, "link")
                .join(AutomatedStepLabel.class, "label.ID = link.AUTOMATED_LABEL_ID")
                .where("ENTITY_ID = ?", entityId);

        return Stream.of(activeObjects.find(AutomatedLabel.class, query))
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
                .entrySet()
                .stream()
                .sorted(Map.Entry.<AutomatedLabel, Long>comparingByValue().reversed())
                .limit(limit)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    @Override
    public List<AutomatedLabel> findLabelsByStep(long stepId) {
        // Reads labels through the step entity; an unknown step id gives an empty list.
        return findStepById(stepId)
                .map(step -> Arrays.asList(step.getAutomatedLabels()))
                .orElseGet(Collections::emptyList);
    }

    @Override
    public List<AutomatedLabel> searchLabels(long entityId, @Nonnull String text) {
        // The entity manager is needed only for processID, which quotes the column name for the
        // database in use. Without it an ActiveObjectsException is thrown.
        final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(activeObjects);
        if (entityManager == null) {
            logger.error(entityManagerErrorMessage);
            throw new ActiveObjectsException(entityManagerErrorMessage);
        }
        final DatabaseProvider databaseProvider = entityManager.getProvider();
        // Unlike searchSteps, the text is upper-cased but not trimmed, and results are in
        // ascending ID order.
        Query query = Query.select().from(AutomatedLabel.class).where(
                "ENTITY_ID = ? AND " + databaseProvider.processID("SEARCHABLE_NAME") + " LIKE ?",
                entityId, "%" + StringUtils.upperCase(text) + "%").order("ID asc ");
        return Arrays.asList(activeObjects.find(AutomatedLabel.class, query));
    }

    /**
     * Renames a step in place, keeping its id and all its issue links, then syncs its labels. The
     * blank check runs before the lock is taken.
     */
    @Override
    public Either<String, Set<AutomatedStep>> updateStep(long entityId, long oldStepId, String newStepText,
            Set<String> labels) {
        if (StringUtils.isBlank(newStepText)) {
            logger.error(emptyStepMessage);
            return Either.left(emptyStepMessage);
        }
        return atomically(() -> {
            final Optional<AutomatedStep> stepOptional = findStepById(oldStepId);
            if (!stepOptional.isPresent()) {
                final String errorMessage = MessageFormat.format(stepNotFoundMessage, oldStepId);
                logger.error(errorMessage);
                return Either.left(errorMessage);
            }
            final String trimmedStepText = StringUtils.trim(newStepText);

            // Any step with the same hash blocks the rename, including this step itself: renaming
            // "login" to "LOGIN" finds itself and returns the "already exists" error.
            if (findStepByText(entityId, trimmedStepText).isPresent()) {
                final String errorMessage = MessageFormat.format(stepExistsMessage, newStepText, entityId);
                logger.error(errorMessage);
                return Either.left(errorMessage);
            }

            final AutomatedStep existingStep = stepOptional.get();

            // Text, upper-cased search text and hash must always change together; a stale
            // LOOKUP_HASH would make findStepByText and linkSteps miss the step.
            existingStep.setStep(trimmedStepText);
            existingStep.setSearchableStep(StringUtils.upperCase(trimmedStepText));
            existingStep.setLookupHash(hashLookup(trimmedStepText));
            existingStep.save();

            syncLabels(entityId, oldStepId, labels);

            return Either.right(Collections.singleton(existingStep));
        });
    }

    /**
     * Splits a step: a new step gets the new text and labels, and only the links of the given
     * issues and test versions move to it. The old step survives if other links still point to it.
     * testVersionIds must be non-empty, while issueIds may be empty.
     */
    @Override
    public Either<String, Set<AutomatedStep>> editStep(long entityId, long oldStepId, String newStepText,
            Set<String> labels, Set<Long> issueIds, Set<Integer> testVersionIds) {
        if (StringUtils.isBlank(newStepText)) {
            logger.error(emptyStepMessage);
            return Either.left(emptyStepMessage);
        }
        if (CollectionUtils.isEmpty(testVersionIds)) {
            logger.error("No issues would be affected by the Edit operation.");
            return Either.left("No issues would be affected by the Edit operation.");
        }

        return atomically(() -> {
            final Optional<AutomatedStep> stepOptional = findStepById(oldStepId);
            if (!stepOptional.isPresent()) {
                final String errorMessage = MessageFormat.format(stepNotFoundMessage, oldStepId);
                logger.error(errorMessage);
                return Either.left(errorMessage);
            }

            final AutomatedStep existingStep = stepOptional.get();

            final String trimmedStepText = StringUtils.trim(newStepText);

            if (findStepByText(entityId, trimmedStepText).isPresent()) {
                final String errorMessage = MessageFormat.format(stepExistsMessage, newStepText, entityId);
                logger.error(errorMessage);
                return Either.left(errorMessage);
            }

            // createStep returning null turns into an ActiveObjectsException, which ends the
            // atomic block with nothing returned.
            final AutomatedStep newAutomatedStep = Optional.ofNullable(createStep(entityId, trimmedStepText))
                    .orElseThrow(() -> new ActiveObjectsException(MessageFormat.format(
                            "Failed at the stage of creating new step, on the edit operation of the step with id: {0}",
                            oldStepId)));

            // The labels go on the new step only; the old step keeps its own labels.
            syncLabels(entityId, newAutomatedStep.getID(), labels);

            // The old step's links for the selected issues and test versions are repointed to the
            // new step, and any duplicates are removed.
            relinkIssues(newAutomatedStep, Collections.singleton(oldStepId), issueIds, testVersionIds);

            // the old step is removed when no issue references it anymore
            if (deleteStepIfOrphan(existingStep)) {
                return Either.right(Collections.singleton(newAutomatedStep));
            }

            // Both steps are returned when the old one still serves other issues.
            return Either.right(Sets.newHashSet(existingStep, newAutomatedStep));
        });
    }

    /**
     * Folds the given steps into one target step for the selected issues and test versions.
     * Sources left without links are deleted, and the sources that are still referenced come back
     * alongside the target. At least one of issueIds or testVersionIds must be non-empty.
     */
    @Override
    public Either<String, Set<AutomatedStep>> mergeSteps(long entityId, String newStepText,
            Set<Long> stepIds, Set<String> labels, Set<Long> issueIds,
            Set<Integer> testVersionIds) {
        if (CollectionUtils.isEmpty(stepIds)) {
            logger.error("No valid steps to merge");
            return Either.left("No valid steps to merge");
        }

        if (CollectionUtils.isEmpty(issueIds) && CollectionUtils.isEmpty(testVersionIds)) {
            logger.error("No issues would be affected by the Merge operation.");
            return Either.left("No issues would be affected by the Merge operation.");
        }

        return atomically(() -> {
            // The target may be an existing step with the merged text, a renamed source step, or a
            // new step; see findOrCreateMergeTarget.
            final AutomatedStep targetStep = findOrCreateMergeTarget(entityId, newStepText, stepIds, issueIds,
                    testVersionIds);

            syncLabels(entityId, targetStep.getID(), labels);

            relinkIssues(targetStep, stepIds, issueIds, testVersionIds);

            final List<Long> failedToDelete = new ArrayList<>();
            stepIds.forEach(stepId -> {
                // deleteStepById deletes a step only when it is an orphan. When the target is one
                // of the source steps, it now holds the moved links, so it lands in
                // failedToDelete.
                final boolean deleted = deleteStepById(stepId);
                if (!deleted) {
                    failedToDelete.add(stepId);
                }
            });

            // The steps still referenced elsewhere are re-read, and the target is added. The set
            // de-duplicates the target when it was also a source.
            final Set<AutomatedStep> mergedSteps = Sets.newHashSet(
                    activeObjects.get(AutomatedStep.class, failedToDelete.toArray(new Long[failedToDelete.size()])));

            mergedSteps.add(targetStep);

            return Either.right(mergedSteps);
        });
    }

    /**
     * Picks the merge target. A step already holding the merged text wins, even if it is not one
     * of the sources. Otherwise the first source whose every link lies within the selection is
     * renamed, since renaming it changes no unselected issue. Failing both, a new step is created.
     */
    private AutomatedStep findOrCreateMergeTarget(long entityId, String mergedStepDefinition,
            Set<Long> stepIds, Set<Long> issueIds, Set<Integer> testVersionIds) {
        final Optional<AutomatedStep> stepOptional = findStepByText(entityId, mergedStepDefinition);
        if (!stepOptional.isPresent()) {
            final List<AutomatedStep> involvedSteps = findStepsByIds(stepIds.toArray(new Long[stepIds.size()]));
            return involvedSteps.stream()
                    .filter(step -> matchesIssueIds(step, issueIds))
                    .filter(step -> matchesTestVersions(step, testVersionIds))
                    .findFirst()
                    .map(step -> updateStepName(step, mergedStepDefinition))
                    .orElseGet(() -> createStep(entityId, mergedStepDefinition));
        }

        return stepOptional.get();
    }

    /**
     * Only test-version links are checked, and a step with none passes, because allMatch on an
     * empty stream is true.
     */
    private boolean matchesTestVersions(AutomatedStep step, Set<Integer> testVersionIds) {
        return Arrays.stream(step.getStepIssueReferences())
                .filter(link -> link.getTestVersionId() != null)
                .allMatch(automatedStepIssue -> testVersionIds.contains(automatedStepIssue.getTestVersionId()));
    }

    /**
     * Checks only issue-level links (null test version); a step without any also passes.
     */
    private boolean matchesIssueIds(AutomatedStep step, Set<Long> issueIds) {
        return Arrays.stream(step.getStepIssueReferences())
                .filter(link -> link.getTestVersionId() == null)
                .allMatch(automatedStepIssue -> issueIds.contains(automatedStepIssue.getIssueId()));
    }

    @Override
    public Optional<String> removeLabelFromStep(long stepId, int labelId) {
        // The label is dropped only after its link is deleted, since isOrphanLabel counts the
        // remaining links. An error text is returned when the step has no such label.
        return atomically(() -> {
            Optional<AutomatedStepLabel> existingStepLabel = findStepLabel(stepId, labelId);
            if (existingStepLabel.isPresent()) {
                activeObjects.delete(existingStepLabel.get());
                findLabelById(labelId).filter(this::isOrphanLabel).ifPresent(activeObjects::delete);
                return Optional.empty();
            }
            final String errorMessage = MessageFormat.format("The label {0} does not exist in the step {1}", labelId,
                    stepId);
            logger.error(errorMessage);
            return Optional.of(errorMessage);
        });
    }

    @Override
    public void unlinkIssue(long issueId) {
        // Removes every link of the issue, test-version links included, then sweeps orphaned
        // steps.
        runAtomically(() -> deleteLinks(findLinksByIssue(issueId)));
    }

    @Override
    public void unlinkTestVersion(int testVersionId) {
        runAtomically(() -> deleteLinks(findLinksByTestVersion(testVersionId)));
    }

    private void deleteLinks(List<AutomatedStepIssue> allLinks) {
        // The steps must be collected before their links are deleted; after that they can no
        // longer be reached from the links. The Set keeps each step once, so each is checked once.
        final Set<AutomatedStep> stepsToBeChecked = allLinks.stream()
                .map(AutomatedStepIssue::getAutomatedStep)
                .collect(Collectors.toSet());

        activeObjects.delete(allLinks.toArray(new AutomatedStepIssue[allLinks.size()]));

        // The entity ids are gathered only for the log check below; steps still get swept whatever
        // the count.
        final Set<Long> involvedProjects = stepsToBeChecked.stream()
                .map(AutomatedStep::getEntityId)
                .collect(Collectors.toSet());

        stepsToBeChecked.forEach(this::deleteStepIfOrphan);

        if (involvedProjects.size() > 1) {
            logger.error("found {} entity ids when unlinking steps but expected to find only 1", involvedProjects.size());
        }
    }

    // Moves the steps of an issue, together with their labels, into the given entity
    @Override
    public void relinkSteps(long issueId, long entityId, Integer testVersionId) {
        // Labels are read before unlinkIssue, because the orphan sweep there can delete source
        // steps along with their labels. getStepsOfIssue returns a Set, so the linked map keeps
        // whatever order that Set iterates in.
        final Map<String, Set<String>> stepLabelsMap = getStepsOfIssue(issueId).stream()
                .collect(CollectorsUtils.toLinkedMap(AutomatedStep::getStep, step -> getLabelNamesOfStep(step.getID())));

        // This and addLabels each run in their own atomic block, while linkSteps below runs
        // outside any wrapper.
        unlinkIssue(issueId);

        linkSteps(entityId, issueId, new ArrayList<>(stepLabelsMap.keySet()), testVersionId);

        // The labels are keyed by the texts' hashes, the first text of a hash winning, as in
        // linkSteps.
        final Map<String, Set<String>> labelsByLookup = stepLabelsMap.entrySet().stream()
                .collect(Collectors.toMap(e -> hashLookup(e.getKey()), Map.Entry::getValue, (l1, l2) -> l1));

        // The steps are fetched again by hash so that each one can be given the labels its source
        // step had. The source step is matched by hash, not by the exact stored text.
        final List<AutomatedStep> newSteps = findStepsByHashes(entityId, labelsByLookup.keySet());

        newSteps.forEach(step -> {
            final Set<String> labels = labelsByLookup.getOrDefault(step.getLookupHash(), Collections.emptySet());
            // addLabels replaces the labels: a step that already existed in the target entity
            // loses any labels its source did not have.
            addLabels(entityId, step.getID(), labels);
        });
    }

    @Override
    public void updateTestVersionId(final int currentVersionId, final int newVersionId) {

        // Placeholders in braces are filled by StringSubstitutor. Example: 5 to 7 gives "UPDATE
        // <table> SET <column> = 7 WHERE <table>.<column> = 5". The values are ints, so they are
        // inlined without quotes. This runs outside the atomic wrappers.
        final String updateQuery = "UPDATE {automatedStepIssueTable} SET {stepTestVersionIdColumn} = {newVersionId} "
                + "WHERE {automatedStepIssueTable}.{stepTestVersionIdColumn} = {previousVersionId}";
        final Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("automatedStepIssueTable", daoContext.getTableName(AutomatedStepIssue.class));
        replaceMap.put("stepTestVersionIdColumn", daoContext.getColumnName("TEST_VERSION_ID"));
        replaceMap.put("newVersionId", String.valueOf(newVersionId));
        replaceMap.put("previousVersionId", String.valueOf(currentVersionId));
        final String replaced = StringSubstitutor.replace(updateQuery, replaceMap, "{", "}");

        daoContext.executeUpdate(new StringBuilder(replaced));
    }

    @Override
    public ClusterLock getAtomicityLock() {
        return atomicityLock;
    }

    /**
     * Deletes this step's link rows for the given labels in one SQL delete, filtered by step id
     * and by an IN list of label ids; the labels themselves are left to the caller.
     */
    private void unlinkLabels(long stepId, Collection<AutomatedLabel> oldLabels) {
        logger.debug(" ~^~^~^~^ #### Deleting old labels");
        long startTime = System.nanoTime();
        final Integer[] labelIds = oldLabels.stream()
                .map(Entity::getID)
                .toArray(Integer[]::new);

        // The step id is concatenated into the criteria as a number, while the label ids go
        // through deleteWithSQL's list argument.
        final String stepIdWhere = ActiveObjectsUtil.quoteColumnForDeleteWithSQLCriteria("AUTOMATED_STEP_ID") + " = "
                + stepId;
        ActiveObjectsUtil
                .deleteWithSQL(activeObjects, AutomatedStepLabel.class, stepIdWhere, "AUTOMATED_LABEL_ID", labelIds);
        logger.debug(" ~^~^~^~^ #### Finished deleting old labels. Elapsed Time in ms: {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
    }

    private void deleteLinksByIssue(long issueId) {
        long startTime = System.nanoTime();
        logger.debug(" ~^~^~^~^ #### Deleting issue old links");
        // Deletes every link whose ISSUE_ID matches, whether or not it carries a test version.
        activeObjects.deleteWithSQL(AutomatedStepIssue.class,
                ActiveObjectsUtil.quoteColumnForDeleteWithSQLCriteria("ISSUE_ID") + " = ?", issueId);
        logger.debug(" ~^~^~^~^ #### Finished deleting issue old links. Elapsed Time in ms: {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
    }

    private void deleteLinksByTestVersion(int testVersionId) {
        final long startTime = System.nanoTime();
        logger.debug(" ~^~^~^~^ #### Deleting test versions old links");
        activeObjects.deleteWithSQL(AutomatedStepIssue.class,
                ActiveObjectsUtil.quoteColumnForDeleteWithSQLCriteria("TEST_VERSION_ID") + " = ?", testVersionId);
        logger.debug(" ~^~^~^~^ #### Finished deleting test version old links. Elapsed Time in ms: {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
    }

    /**
     * Links each distinct text to the issue. Texts are keyed by hash, and the first text of a hash
     * wins. Steps that already exist are linked; the remaining hashes become new steps. Example:
     * ["Open app", "open app ", "Close"] gives two hashes. If "OPEN APP" already exists it is
     * linked with its stored text unchanged, and "Close" is created.
     */
    private void linkSteps(long entityId, long issueId, List<String> texts, Integer testVersionId) {
        final Map<String, String> hashLookupsMap = texts.stream()
                .collect(Collectors.toMap(this::hashLookup, s -> s, (s1, s2) -> s1));

        long startTime = System.nanoTime();
        logger.debug(" ~^~^~^~^ #### Getting existing steps and creating links");
        findStepsByHashes(entityId, hashLookupsMap.keySet()).stream()
                .filter(step -> hashLookupsMap.remove(step.getLookupHash()) != null)
                .forEach(step -> createIssueLink(step.getID(), issueId, testVersionId));
        logger.debug(" ~^~^~^~^ #### Finished getting existing steps and creating the links. Elapsed Time in ms: {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));

        startTime = System.nanoTime();
        logger.debug(" ~^~^~^~^ #### Getting non existing steps and creating links");
        hashLookupsMap
                .forEach((lookup, newStep) -> linkStep(entityId, issueId, newStep, testVersionId));
        logger.debug(" ~^~^~^~^ #### Finished getting non existing steps and creating links. Elapsed Time in ms: {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));

    }

    /**
     * labels is the caller's case-insensitive set, and matched names are removed from it. Example:
     * missing {"Smoke"} with stored label "SMOKE": remove("SMOKE") drops "Smoke", a link is made,
     * and no label is created. Under case-sensitive equality the name would stay and a second
     * label would be created.
     */
    private void linkLabels(long entityId, long stepId, Set<String> labels) {
        logger.debug(" ~^~^~^~^ #### Creating label links for existing labels");
        long startTime = System.nanoTime();
        // distinct() guards against linking the same label twice if the bulk fetch returns it more
        // than once.
        findLabelsByNames(entityId, labels).stream().distinct().forEach(label -> {
            labels.remove(label.getName());
            createStepLabel(stepId, label.getID());
        });
        logger.debug(
                " ~^~^~^~^ #### Finished creating label links for existing labels. Elapsed Time in ms: {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));

        logger.debug(" ~^~^~^~^ #### Creating new labels and links");
        startTime = System.nanoTime();
        labels.forEach(label -> linkLabel(entityId, stepId, label));
        logger.debug(" ~^~^~^~^ #### Finished creating new labels and links. Elapsed Time in ms: {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
    }

    private void linkLabel(long entityId, long stepId, String newLabel) {
        if (StringUtils.isNotBlank(newLabel)) {
            // Each remaining name gets a brand-new label row and a link to the step.
            final AutomatedLabel label = createLabel(entityId, newLabel);
            createStepLabel(stepId, label.getID());
        }
    }

    private void linkStep(long entityId, long issueId, String newStep, Integer testVersionId) {
        if (StringUtils.isNotBlank(newStep)) {
            // Unlike linkSteps, no lookup happens here; the caller has already removed texts whose
            // steps exist.
            final AutomatedStep step = createStep(entityId, newStep);
            createIssueLink(step.getID(), issueId, testVersionId);
        }
    }

    private List<AutomatedStep> findStepsByHashes(long entityId, Set<String> hashLookups) {
        long startTime = System.nanoTime();
        logger.debug(" ~^~^~^~^ #### Getting existing steps");
        // Bulk fetch by LOOKUP_HASH within the entity; the entity id is concatenated into the
        // criteria as a number.
        final List<AutomatedStep> matchedSteps = ActiveObjectsUtil
                .findWithStringList(activeObjects, AutomatedStep.class, "ENTITY_ID = " + entityId, "LOOKUP_HASH",
                        hashLookups);
        logger.debug(" ~^~^~^~^ #### Finished getting existing steps. Elapsed Time in ms: {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
        return matchedSteps;
    }

    private List<AutomatedLabel> findLabelsByNames(long entityId, Set<String> names) {
        long startTime = System.nanoTime();
        logger.debug(" ~^~^~^~^ #### Getting existing labels in bulk");
        // Names are upper-cased to match the SEARCHABLE_NAME column, so the search ignores case.
        final List<AutomatedLabel> matchedLabels = ActiveObjectsUtil
                .findWithStringList(activeObjects, AutomatedLabel.class, "ENTITY_ID = " + entityId,
                        "SEARCHABLE_NAME", names.stream().map(StringUtils::upperCase).collect(Collectors.toSet()));
        logger.debug(" ~^~^~^~^ #### Finished getting existing labels in bulk. Elapsed Time in ms: {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
        return matchedLabels;
    }

    /**
     * An orphan label is one that no AutomatedStepLabel row references; this costs one count query
     * per call.
     */
    private boolean isOrphanLabel(@Nonnull AutomatedLabel label) {
        Query query = Query.select().from(AutomatedStepLabel.class)
                .where("AUTOMATED_LABEL_ID = ?", label.getID());
        return activeObjects.count(AutomatedStepLabel.class, query) == 0;
    }

    /**
     * An orphan step is one that no AutomatedStepIssue row references, whether issue-level or
     * test-version.
     */
    private boolean isOrphanStep(@Nonnull AutomatedStep step) {
        Query query = Query.select().from(AutomatedStepIssue.class)
                .where("AUTOMATED_STEP_ID = ?", step.getID());
        return activeObjects.count(AutomatedStepIssue.class, query) == 0;
    }

    private List<AutomatedStepIssue> findIssueLinks(long stepId) {
        Query query = Query.select().from(AutomatedStepIssue.class).where("AUTOMATED_STEP_ID = ?", stepId);
        return Arrays.asList(activeObjects.find(AutomatedStepIssue.class, query));
    }

    @Override
    public List<AutomatedStepIssue> findLinksByIssue(long issueId) {
        // distinct() is added to the select; the rows are still AutomatedStepIssue entities.
        Query query = Query.select().distinct().from(AutomatedStepIssue.class).where("ISSUE_ID = ?", issueId);
        return Arrays.asList(activeObjects.find(AutomatedStepIssue.class, query));
    }

    @Override
    public List<AutomatedStepIssue> findLinksByTestVersion(int testVersionId) {
        Query query = Query.select().distinct().from(AutomatedStepIssue.class)
                .where("TEST_VERSION_ID = ?", testVersionId);
        return Arrays.asList(activeObjects.find(AutomatedStepIssue.class, query));
    }

    /**
     * Label names of one step, as stored (original case); an unknown step gives an empty set.
     */
    private Set<String> getLabelNamesOfStep(long stepId) {
        return findLabelsByStep(stepId).stream().map(AutomatedLabel::getName).collect(Collectors.toSet());
    }

    private Set<AutomatedStep> getStepsOfIssue(long issueId) {
        return findLinksByIssue(issueId).stream()
                .map(AutomatedStepIssue::getAutomatedStep)
                .collect(Collectors.toSet());
    }

    private List<AutomatedStepLabel> findStepLabels(long stepId) {
        Query query = Query.select().from(AutomatedStepLabel.class).where("AUTOMATED_STEP_ID = ?", stepId);
        return Arrays.asList(activeObjects.find(AutomatedStepLabel.class, query));
    }

    private Optional<AutomatedStepLabel> findStepLabel(long stepId, int labelId) {
        Query query = Query.select().from(AutomatedStepLabel.class)
                .where("AUTOMATED_STEP_ID = ? and AUTOMATED_LABEL_ID = ?", stepId, labelId);
        return Stream.of(activeObjects.find(AutomatedStepLabel.class, query)).findFirst();
    }

    /**
     * A null testVersionId is stored as is, and that marks the row as an issue-level link
     * throughout this class.
     */
    private AutomatedStepIssue createIssueLink(long stepId, long issueId, Integer testVersionId) {
        final HashMap<String, Object> dto = new HashMap<>();
        dto.put("ISSUE_ID", issueId);
        dto.put("AUTOMATED_STEP_ID", stepId);
        dto.put("TEST_VERSION_ID", testVersionId);
        return activeObjects.create(AutomatedStepIssue.class, dto);
    }

    private AutomatedStep createStep(long entityId, @Nonnull String text) {
        // Example: "  Open app " is stored as STEP "Open app", SEARCHABLE_STEP "OPEN APP", and
        // LOOKUP_HASH sha1Hex("OPEN APP").
        final String textValue = StringUtils.trim(text);
        final HashMap<String, Object> dto = new HashMap<>();
        dto.put("ENTITY_ID", entityId);
        dto.put("STEP", textValue);
        dto.put("SEARCHABLE_STEP", StringUtils.upperCase(textValue));
        dto.put("LOOKUP_HASH", hashLookup(textValue));
        return activeObjects.create(AutomatedStep.class, dto);
    }

    private AutomatedStepLabel createStepLabel(long stepId, int labelId) {
        final HashMap<String, Object> dto = new HashMap<>();
        dto.put("AUTOMATED_STEP_ID", stepId);
        dto.put("AUTOMATED_LABEL_ID", labelId);
        return activeObjects.create(AutomatedStepLabel.class, dto);
    }

    private AutomatedLabel createLabel(long entityId, String text) {
        // NAME keeps the trimmed original case; SEARCHABLE_NAME holds the upper-cased copy used by
        // every name lookup.
        final String textValue = StringUtils.trim(text);
        final HashMap<String, Object> dto = new HashMap<>();
        dto.put("ENTITY_ID", entityId);
        dto.put("NAME", textValue);
        dto.put("SEARCHABLE_NAME", StringUtils.upperCase(textValue));
        return activeObjects.create(AutomatedLabel.class, dto);
    }

    /**
     * Renames a step in place, recomputing the same three derived columns that createStep sets,
     * and saves it.
     */
    private AutomatedStep updateStepName(@Nonnull AutomatedStep automatedStep, String newStepName) {
        final String textValue = StringUtils.trim(newStepName);

        automatedStep.setStep(textValue);
        automatedStep.setSearchableStep(StringUtils.upperCase(textValue));
        automatedStep.setLookupHash(hashLookup(textValue));

        automatedStep.save();
        return automatedStep;
    }

    /**
     * Points the links of the old steps that belong to the selected issues or test versions at
     * newStep, then removes the duplicate links this can create. On any failure, newStep is
     * deleted if it has no links and the error is rethrown as an ActiveObjectsException.
     */
    private void relinkIssues(@Nonnull AutomatedStep newStep, Set<Long> oldStepIds, Set<Long> issueIds,
            Set<Integer> testVersionIds) {
        logger.debug(" ~^~^~^~^ #### Bulk changing issue links for affected issues");
        long startTime = System.nanoTime();

        final Set<String> oldStepClauses = ActiveObjectsUtil.generateInClauses(activeObjects,
                "AUTOMATED_STEP_ID", oldStepIds);

        final Set<String> testVersionClauses = ActiveObjectsUtil.generateInClauses(activeObjects,
                "TEST_VERSION_ID", testVersionIds.stream().map(Long::new).collect(Collectors.toSet()));

        final Set<String> issueClauses = ActiveObjectsUtil.generateInClauses(activeObjects, "ISSUE_ID", issueIds);

        try {
            // Issue clauses match ISSUE_ID whatever TEST_VERSION_ID holds; the second pass matches
            // by TEST_VERSION_ID.
            bulkUpdateLinks(newStep.getID(), issueClauses, oldStepClauses);
            bulkUpdateLinks(newStep.getID(), testVersionClauses, oldStepClauses);

            logger.debug(" ~^~^~^~^ #### Finished bulk changing issue links for affected issues. Elapsed Time in ms: {}",
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));

            logger.debug(" ~^~^~^~^ #### Bulk deleting duplicated links");
            startTime = System.nanoTime();

            // After repointing, newStep can have two links for one issue or test version, for
            // example when two merged steps were both on issue 10.
            removeDuplicateIssueLinks(newStep.getID());
            removeDuplicateTestVersionLinks(newStep.getID());

            logger.debug(" ~^~^~^~^ #### Finished bulk deleting duplicated links. Elapsed Time in ms: {}",
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
        } catch (Exception e) {
            logger.error("Error while bulk updating the links", e);
            deleteStepIfOrphan(newStep);
            throw new ActiveObjectsException(e);
        }
    }

    /**
     * Issues one UPDATE for each pairing of an issue clause with an old-step clause; 2 issue
     * clauses times 3 step clauses gives 6 statements. If either set is empty, the product is
     * empty and nothing is updated.
     */
    private void bulkUpdateLinks(Long newStepId, Set<String> issueClauses, Set<String> oldStepsClauses) {
        final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(activeObjects);
        if (entityManager == null) {
            logger.error(entityManagerErrorMessage);
            throw new ActiveObjectsException(entityManagerErrorMessage);
        }
        final DatabaseProvider databaseProvider = entityManager.getProvider();
        Sets.cartesianProduct(issueClauses, oldStepsClauses).forEach(clause -> {
            final String issuesWhere = clause.get(0);
            final String oldStepsWhere = clause.get(1);

            ActiveObjectsUtil.updateWithSQL(entityManager, AutomatedStepIssue.class,
                    databaseProvider.processID("AUTOMATED_STEP_ID") + " = " + newStepId,
                    issuesWhere + " AND " + oldStepsWhere);
        });
    }

    private void removeDuplicateIssueLinks(long stepId) {
        // Issue-level links are grouped by issue, and every link in a group but the last one
        // returned is deleted. Example: three links to issue 10 lose the first two.
        findIssueLinks(stepId).stream()
                .filter(link -> link.getTestVersionId() == null)
                .collect(Collectors.groupingBy(AutomatedStepIssue::getIssueId, Collectors.toList()))
                .entrySet()
                .stream()
                .filter(e -> e.getValue().size() > 1)
                .map(Map.Entry::getValue)
                .forEach(automatedStepIssues -> {
                    // The size minus one is both the end of the sublist and the array length, so
                    // exactly one link per group survives.
                    final int sizeLastIndex = automatedStepIssues.size() - 1;
                    activeObjects.delete(
                            automatedStepIssues
                                    .subList(0, sizeLastIndex).toArray(new AutomatedStepIssue[sizeLastIndex]));
                });
    }

    private void removeDuplicateTestVersionLinks(long stepId) {
        // The same pruning as removeDuplicateIssueLinks, grouped by test version id for
        // test-version links.
        findIssueLinks(stepId).stream()
                .filter(link -> link.getTestVersionId() != null)
                .collect(Collectors.groupingBy(AutomatedStepIssue::getTestVersionId, Collectors.toList()))
                .entrySet()
                .stream()
                .filter(e -> e.getValue().size() > 1)
                .map(Map.Entry::getValue)
                .forEach(automatedStepIssues -> {
                    final int sizeLastIndex = automatedStepIssues.size() - 1;
                    activeObjects.delete(
                            automatedStepIssues
                                    .subList(0, sizeLastIndex).toArray(new AutomatedStepIssue[sizeLastIndex]));
                });

    }

    private boolean deleteStepById(Long id) {
        // An id with no row gives false, just like a step that still has links.
        return Stream.of(activeObjects.get(AutomatedStep.class, id))
                .filter(Objects::nonNull)
                .findFirst()
                .map(this::deleteStepIfOrphan)
                .orElse(false);
    }

    /**
     * Labels are unlinked before the step is deleted, so the step's labels that become unused go
     * with it.
     */
    private boolean deleteStepIfOrphan(@Nonnull AutomatedStep step) {
        if (isOrphanStep(step)) {
            unlinkStepLabels(step);
            activeObjects.delete(step);
            return true;
        }

        return false;
    }

    private void deleteLabelIfOrphan(@Nonnull AutomatedLabel label) {
        if (isOrphanLabel(label)) {
            activeObjects.delete(label);
        }
    }

    private void unlinkStepLabels(@Nonnull AutomatedStep automatedStep) {
        final String whereClause = ActiveObjectsUtil.quoteColumnForDeleteWithSQLCriteria("AUTOMATED_STEP_ID") + " = ?";
        // Labels must be read before the link rows are deleted, since getAutomatedLabels reaches
        // them through those rows.
        final AutomatedLabel[] automatedLabels = automatedStep.getAutomatedLabels();
        // The step entity itself is passed as the parameter of the AUTOMATED_STEP_ID criteria.
        activeObjects.deleteWithSQL(AutomatedStepLabel.class, whereClause, automatedStep);
        final AutomatedLabel[] orphanLabels = Arrays.stream(automatedLabels)
                .filter(this::isOrphanLabel)
                .toArray(AutomatedLabel[]::new);

        if (ArrayUtils.isNotEmpty(orphanLabels)) {
            activeObjects.delete(orphanLabels);
        }
    }

    private String hashLookup(String text) {
        // Trim, upper-case, then SHA-1 as 40 hex characters: "  Open App" and "open app" give the
        // same hash.
        return DigestUtils.sha1Hex(StringUtils.upperCase(StringUtils.trim(text)));
    }

    /**
     * Moves an issue's issue-level links (null TEST_VERSION_ID) onto the given test version; links
     * that already have a test version are left as they are. It is built like updateTestVersionId
     * and also runs outside the atomic wrappers.
     */
    @Override
    public void updateIssueTestVersion(final long issueId, final int testVersionId) {
        final String updateQuery = "UPDATE {automatedStepIssueTable} SET {stepTestVersionIdColumn} = {newVersionId} "
                + "WHERE {automatedStepIssueTable}.{stepIssueColumn} = {issueId} AND {automatedStepIssueTable}.{stepTestVersionIdColumn} IS NULL";
        final Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("automatedStepIssueTable", daoContext.getTableName(AutomatedStepIssue.class));
        replaceMap.put("stepTestVersionIdColumn", daoContext.getColumnName("TEST_VERSION_ID"));
        replaceMap.put("newVersionId", String.valueOf(testVersionId));
        replaceMap.put("stepIssueColumn", daoContext.getColumnName("ISSUE_ID"));
        replaceMap.put("issueId", String.valueOf(issueId));
        final String replaced = StringSubstitutor.replace(updateQuery, replaceMap, "{", "}");

        daoContext.executeUpdate(new StringBuilder(replaced));
    }

    @Override
    public List<AutomatedStep> findOrphanSteps(long entityId) {
        // Read-only; issues one count query per step of the entity.
        return findStepsByEntity(entityId).stream().filter(this::isOrphanStep).collect(Collectors.toList());
    }

    @Override
    public List<AutomatedLabel> findOrphanLabels(long entityId) {
        Query query = Query.select().from(AutomatedLabel.class).where("ENTITY_ID = ?", entityId);
        return Stream.of(activeObjects.find(AutomatedLabel.class, query))
                .filter(this::isOrphanLabel)
                .collect(Collectors.toList());
    }

    @Override
    public void deleteOrphanSteps(long entityId) {
        // Each orphan step takes its newly unused labels with it, through unlinkStepLabels.
        runAtomically(() -> findStepsByEntity(entityId).forEach(this::deleteStepIfOrphan));
    }

    @Override
    public void deleteOrphanLabels(long entityId) {
        // Deletes labels with no step link; steps are not touched.
        runAtomically(() -> findOrphanLabels(entityId).forEach(activeObjects::delete));
    }
}
