package com.soldara.raven.zephyrimport.service.impl;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.zephyrimport.model.ZephyrKeyType;
import com.soldara.raven.zephyrimport.service.DefectLinkTypeService;
import com.soldara.raven.zephyrimport.service.IssueLinkCreator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The issue link type configured in the Zephyr settings, and the linking of the defects that
 * Zephyr recorded on the executions of its tests (on the schedules and on their step results) to
 * those tests.
 */
@RavenComponent
public class DefectLinkTypeServiceImpl implements DefectLinkTypeService {

    private static final Logger logger = LoggerFactory.getLogger(DefectLinkTypeServiceImpl.class);

    private final IssueLinkTypeManager issueLinkTypeManager;
    private final IssueLinkManager issueLinkManager;
    private final IssueLinkCreator issueLinkCreator;
    private final DAOContext daoContext;
    private final ZephyrSettingsReader settingsReader;

    public DefectLinkTypeServiceImpl(final IssueLinkTypeManager issueLinkTypeManager,
                                     final IssueLinkManager issueLinkManager,
                                     final IssueLinkCreator issueLinkCreator,
                                     final DAOContext daoContext) {
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.issueLinkManager = issueLinkManager;
        this.issueLinkCreator = issueLinkCreator;
        this.daoContext = daoContext;
        this.settingsReader = new ZephyrSettingsReader(daoContext);
    }

    /**
     * The link type the Zephyr setting names: the one with that name or, when the setting holds a
     * number, the one with that id; empty when there is none.
     */
    @Override
    public Optional<Long> getLinkTypeId() {
        // Reads the setting on every call. No setting, or no matching type, gives empty.
        return getLinkTypeName().flatMap(this::findLinkType).map(IssueLinkType::getId);
    }

    /**
     * The link type as the Zephyr setting holds it.
     */
    @Override
    public Optional<String> getLinkTypeName() {
        return settingsReader.read(ZephyrSettingsReader.ISSUE_LINK_TYPE_KEY);
    }

    /**
     * Zephyr links tests to their defects with the link type of its settings.
     */
    @Override
    public Optional<Long> getDefectLinkTypeId() {
        return getLinkTypeId();
    }

    /**
     * Links each test of the batch to the defects of its schedules and step results, from the
     * test to the defect, unless the two are already linked with that type either way. One task
     * of the progress per test.
     */
    @Override
    public void linkDefects(final ApplicationUser user, final Map<Long, String> issueIdToKeyMap, final String currentBatch,
                            final ProgressState progressState) {
        // Returns before any progress is reported, so no task is completed for a null or empty
        // batch.
        if (issueIdToKeyMap == null || issueIdToKeyMap.isEmpty()) {
            return;
        }
        final Optional<Long> linkTypeId = getDefectLinkTypeId();
        // Whether the type is missing or linking is off, every test of the batch still completes
        // its task, so the progress total is reached.
        if (!linkTypeId.isPresent() || !issueLinkManager.isLinkingEnabled()) {
            logger.warn("{}: the Zephyr link type is not found or linking is disabled, defects are not linked", currentBatch);
            progressState.addWarningStatistic("Defects of " + issueIdToKeyMap.size() + " tests were not linked: the Zephyr issue link type is not available");
            progressState.completeTask(issueIdToKeyMap.size());
            return;
        }

        // Two queries serve the whole batch instead of two per test.
        final Map<Long, Set<Long>> defectsByTest = findDefects(issueIdToKeyMap.keySet());
        issueIdToKeyMap.forEach((testId, testKey) -> {
            final Set<Long> defectIds = defectsByTest.getOrDefault(testId, Collections.emptySet());
            // linkDefect runs for every defect, and only false results are counted.
            final long failed = defectIds.stream()
                    .filter(defectId -> !linkDefect(user, testId, defectId, linkTypeId.get()))
                    .count();
            if (failed > 0) {
                progressState.addErrorStatistic("Failed to link " + failed + " defects to test " + testKey);
            }
            // For example 5 defects with 2 failures logs 3 linked. A test with no defects logs 0
            // and still completes one task.
            logger.debug("{}: linked {} defects to test {}", currentBatch, defectIds.size() - failed, testKey);
            progressState.completeTask();
        });
    }

    private boolean linkDefect(final ApplicationUser user, final Long testId, final Long defectId, final Long linkTypeId) {
        // Nothing is created for a self link or for a link of this type in either direction. Both
        // count as success, so running the batch again makes no duplicates.
        if (Objects.equals(testId, defectId) || issueLinkManager.getIssueLink(testId, defectId, linkTypeId) != null
                || issueLinkManager.getIssueLink(defectId, testId, linkTypeId) != null) {
            return true;
        }
        try {
            // The link goes from the test to the defect, with no sequence.
            issueLinkCreator.createLink(testId, defectId, linkTypeId, null, user);
            return true;
        } catch (CreateException e) {
            logger.error("Unable to link defect {} to test {}", defectId, testId, e);
            return false;
        }
    }

    private Optional<IssueLinkType> findLinkType(@Nonnull final String storedValue) {
        // A numeric setting is tried as a link type id first. When no type has that id, the same
        // text is looked up as a name.
        if (StringUtils.isNumeric(storedValue)) {
            final IssueLinkType byId = issueLinkTypeManager.getIssueLinkType(Long.valueOf(storedValue));
            if (byId != null) {
                return Optional.of(byId);
            }
        }
        final Collection<IssueLinkType> byName = issueLinkTypeManager.getIssueLinkTypesByName(storedValue);
        // Several types can share a name. The first non-null one the manager returns is used.
        return byName == null ? Optional.empty() : byName.stream().filter(Objects::nonNull).findFirst();
    }

    /**
     * The defects of the schedules of the given tests and of the step results of those schedules,
     * read from Zephyr's tables, by test.
     */
    private Map<Long, Set<Long>> findDefects(final Set<Long> testIds) {
        final Map<Long, Set<Long>> defectsByTest = new HashMap<>();
        // The same ids, in the same order, bind the placeholders of both queries.
        final Object[] params = testIds.toArray();
        final String placeholders = testIds.stream().map(id -> "?").collect(Collectors.joining(", "));
        // Schedule defects and step defects are both joined to their schedule to reach the test.
        // The TreeSet per test keeps a defect found in both only once.
        for (ZephyrKeyType defectTable : new ZephyrKeyType[] {ZephyrKeyType.SCHEDULE_DEFECT, ZephyrKeyType.STEP_DEFECT}) {
            final StringBuilder sql = new StringBuilder()
                    .append("SELECT s.").append(daoContext.getColumnName("ISSUE_ID"))
                    .append(", d.").append(daoContext.getColumnName("DEFECT_ID"))
                    .append(" FROM ").append(daoContext.getTableName(defectTable.getKey())).append(daoContext.getAsKeyword()).append("d")
                    .append(" JOIN ").append(daoContext.getTableName(ZephyrKeyType.SCHEDULE.getKey())).append(daoContext.getAsKeyword()).append("s")
                    .append(" ON s.").append(daoContext.getColumnName("ID")).append(" = d.").append(daoContext.getColumnName("SCHEDULE_ID"))
                    .append(" WHERE s.").append(daoContext.getColumnName("ISSUE_ID")).append(" IN (").append(placeholders).append(")");
            final Map<Long, Set<Long>> found = daoContext.executeQuery(sql, DefectLinkTypeServiceImpl::readDefects,
                    Collections.<Long, Set<Long>>emptyMap(), params);
            // Rows are copied into defectsByTest, so the empty map given as default is never
            // written to.
            found.forEach((testId, defects) -> defectsByTest.computeIfAbsent(testId, id -> new TreeSet<>()).addAll(defects));
        }
        return defectsByTest;
    }

    private static Map<Long, Set<Long>> readDefects(final ResultSet rs) throws SQLException {
        final Map<Long, Set<Long>> defects = new HashMap<>();
        while (rs.next()) {
            // wasNull() refers to the last column read, so the test's null flag is taken before
            // the defect is read.
            final long testId = rs.getLong(1);
            final boolean noTest = rs.wasNull();
            final long defectId = rs.getLong(2);
            // Rows with no test, no defect, or a defect id of zero or less are dropped.
            if (!noTest && !rs.wasNull() && defectId > 0) {
                defects.computeIfAbsent(testId, id -> new TreeSet<>()).add(defectId);
            }
        }
        return defects;
    }
}
