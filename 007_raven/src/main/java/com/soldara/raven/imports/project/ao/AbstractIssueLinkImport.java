package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.imports.project.core.ProjectImportResults;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.repository.IssueLinkRepository;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.util.ClassUtil;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the handlers of Raven issue link tables (SOURCE_ISSUE, TARGET_ISSUE). Each end is
 * resolved to its issue on this system; valid pairs that are not linked yet get a link, and the
 * count is reported when the table ends.
 */
public abstract class AbstractIssueLinkImport extends AbstractEntityImport {

    private static final Logger logger = LoggerFactory.getLogger(AbstractIssueLinkImport.class);

    private final Class<? extends RavenIssueLink> linkClass;
    private final RavenIssueLinkType linkType;
    /**
     * Counts only links created while the current table is read; reused links are not counted.
     */
    private final AtomicLong linkCount = new AtomicLong();
    protected final IssueLinkRepository issueLinkRepository;
    protected final RavenIssueLinkManager ravenIssueLinkManager;
    protected final IssueManager issueManager;

    protected AbstractIssueLinkImport(final Class<? extends RavenIssueLink> linkClass,
                                      final IssueLinkRepository issueLinkRepository,
                                      final RavenIssueLinkManager ravenIssueLinkManager,
                                      final IssueManager issueManager) {
        super(linkClass);
        this.linkClass = linkClass;
        this.linkType = RavenIssueLinkType.getTypeFromClass(linkClass);
        this.issueLinkRepository = issueLinkRepository;
        this.ravenIssueLinkManager = ravenIssueLinkManager;
        this.issueManager = issueManager;
    }

    @Override
    public void handleEntity(final String tableName, final Map<String, Object> row) {
        if (!handlesEntity(tableName)) {
            return;
        }
        final Long sourceId = ClassUtil.safeCast(row.get("SOURCE_ISSUE"), Long.class).orElse(null);
        final Long targetId = ClassUtil.safeCast(row.get("TARGET_ISSUE"), Long.class).orElse(null);
        // A row missing either end is dropped without reporting an error.
        if (sourceId == null || targetId == null) {
            return;
        }
        // Links between two issues outside the backup project are not part of this import.
        if (!backupProject.containsIssue(sourceId.toString()) && !backupProject.containsIssue(targetId.toString())) {
            return;
        }
        final Issue source = findIssue(sourceId);
        final Issue target = findIssue(targetId);
        // Reported as an error because at least one end belongs to the imported project.
        if (source == null || target == null) {
            logger.error("Issues of link {} -> {} not found. Skipping link import.", sourceId, targetId);
            reportLinkError();
            return;
        }
        if (!validateIssueTypes(source, target)) {
            return;
        }
        // Reusing an existing link keeps a second import from duplicating it. The old id is still
        // mapped, so rows that name the link resolve.
        final Optional<RavenIssueLink> existingLink = issueLinkRepository.findLink(source.getId(), target.getId(), linkType);
        if (existingLink.isPresent()) {
            mapLinkId(row, existingLink.get());
            return;
        }
        final RavenIssueLink link = createLink(source, target, linkType, row);
        // Only a null result counts as a failure; the id mapping is recorded only for a created or
        // found link.
        if (link != null) {
            linkCount.incrementAndGet();
            mapLinkId(row, link);
        } else {
            reportLinkError();
        }
    }

    @Override
    public void endTable(final String tableName) {
        if (!handlesEntity(tableName)) {
            return;
        }
        addResults(importResults, linkCount);
        // Reset so each table's count starts at zero.
        linkCount.set(0);
    }

    /**
     * Name of the mapper from the backup's link ids to the links on this system; datasets of test
     * plan tests name their link.
     */
    static String linkMapperKey(final Class<? extends RavenIssueLink> linkClass) {
        // Built from the link table name, so each link class has its own mapper.
        return "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(linkClass) + "-new-link";
    }

    private void mapLinkId(final Map<String, Object> row, final RavenIssueLink link) {
        // Any numeric ID type is accepted. A row without one creates the link but records no
        // mapping.
        ClassUtil.safeCast(row.get("ID"), Number.class)
                .ifPresent(oldId -> saveMapping(linkMapperKey(linkClass), oldId.longValue(), link.getID()));
    }

    public RavenIssueLink createLink(final Issue issue, final Issue linked, final RavenIssueLinkType type, final Map<String, Object> entityValues) {
        return issueLinkRepository.createLink(issue.getId(), linked.getId(), new Date(), type);
    }

    /**
     * The check passes through validateIssueTypes, isValidLinkPair and isValidLinkType. Here it
     * always returns true, so subclasses narrow the pairs by overriding one of them.
     */
    boolean validateIssueTypes(@Nonnull final Issue sourceIssue, @Nonnull final Issue targetIssue) {
        return isValidLinkPair(sourceIssue, targetIssue);
    }

    boolean isValidLinkPair(@Nonnull final Issue sourceIssue, @Nonnull final Issue targetIssue) {
        return isValidLinkType(sourceIssue, targetIssue);
    }

    boolean isValidLinkType(@Nonnull final Issue sourceIssue, @Nonnull final Issue targetIssue) {
        return true;
    }

    /**
     * The error hooks pass through the same kind of chain, ending in a log line.
     */
    protected void reportLinkError() {
        addLinkError();
    }

    protected void addLinkError() {
        addImportError();
    }

    protected void addImportError() {
        logger.error("Link of type {} could not be imported", linkType);
    }

    void addResults(final ProjectImportResults results, final AtomicLong count) {
        addLinkResult(results, count);
    }

    void addLinkResult(final ProjectImportResults results, final AtomicLong count) {
        addImportResult(results, count);
    }

    /**
     * The count is only logged here; this chain is the hook for putting it into the import
     * results.
     */
    void addImportResult(final ProjectImportResults results, final AtomicLong count) {
        logger.debug("{} links of type {} imported", count.get(), linkType);
    }

    /**
     * The issue on this system: the imported copy of a backup issue, or the existing issue with the
     * key the backup knew.
     */
    private Issue findIssue(final Long oldIssueId) {
        final String mappedId = projectImportMapper.getIssueMapper().getMappedId(oldIssueId.toString());
        // A numeric mapped id means the issue was imported; otherwise the backup's key is tried
        // against existing issues.
        if (StringUtils.isNumeric(mappedId)) {
            return issueManager.getIssueObject(Long.valueOf(mappedId));
        }
        // Gives null when no system information was set or the key is unknown.
        final String issueKey = backupSystemInformation == null ? null : backupSystemInformation.getIssueKeyForId(oldIssueId.toString());
        return issueKey == null ? null : issueManager.getIssueObject(issueKey);
    }
}
