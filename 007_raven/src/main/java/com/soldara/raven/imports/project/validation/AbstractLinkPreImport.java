/*
 * Base for link-table imports whose rows carry ID, SOURCE_ISSUE and TARGET_ISSUE columns. Each row
 * is validated through checkLink under the validation key given by the subclass, then its
 * direction is resolved. Inward links are recorded as RAVEN_ISSUE_LINK entities keyed by the
 * source issue id.
 */
package com.soldara.raven.imports.project.validation;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.imports.project.ImportEntityTypes;
import com.soldara.raven.imports.project.ImportEntityTypes.EntityType;
import com.soldara.raven.imports.project.ImportEntityTypes.LinkDirection;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;

import net.java.ao.RawEntity;

abstract class AbstractLinkPreImport extends AbstractIssueLinkPreImport {

    private final String validationKey;

    AbstractLinkPreImport(final Class<? extends RawEntity<?>> clazz,
                          final String validationKey,
                          final ProjectManager projectManager,
                          final IssueManager issueManager) {
        super(clazz, projectManager, issueManager);
        this.validationKey = validationKey;
    }

    /**
     * Final, so every subclass gets the same per-row flow and only chooses the entity class and
     * validation key.
     */
    @Override
    public final void handleEntity(final String entityName, final Map<String, Object> entityData) {
        // safeCast yields empty for a value that is not a Long, so a missing column and a column
        // of the wrong type are treated alike.
        final Long id = ClassUtil.safeCast(entityData.get("ID"), Long.class).orElse(null);
        final Long sourceIssueId = ClassUtil.safeCast(entityData.get("SOURCE_ISSUE"), Long.class).orElse(null);
        final Long targetIssueId = ClassUtil.safeCast(entityData.get("TARGET_ISSUE"), Long.class).orElse(null);
        // A row lacking any of the three values is skipped entirely: it is neither validated nor
        // recorded.
        if (id == null || sourceIssueId == null || targetIssueId == null) return;

        // Validation runs before direction resolution, so missing or empty linked projects are
        // reported even when no direction is found.
        checkLink(validationKey, id, sourceIssueId, targetIssueId);
        getLinkDirection(sourceIssueId, targetIssueId)
                .ifPresent(direction -> recordInwardLink(direction, sourceIssueId));
    }

    /**
     * OUTWARD links are passed in but add nothing; only links arriving from a populated project
     * into the backup project are recorded.
     */
    protected void recordInwardLink(final LinkDirection direction, final long sourceIssueId){
        if (LinkDirection.INWARD == direction) {
            final ImportEntityTypes entityTypes = getEntityTypes();
            entityTypes.addEntity(EntityType.RAVEN_ISSUE_LINK, sourceIssueId);
        }
    }

}
