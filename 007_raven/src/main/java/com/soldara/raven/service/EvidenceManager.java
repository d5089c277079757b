package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.util.OperationResult;
import java.util.List;
import java.util.Optional;

/**
 * Creates and deletes evidences of test runs and step results.
 */
@RavenComponent
public interface EvidenceManager {
    /**
     * On success the result holds a list of integer ids, not a single one.
     */
    OperationResult<List<Integer>> createEvidence(int stepId, Issue issue, EvidenceBean evidence, AttachmentEntityType attachmentEntityType);

    /**
     * The caller must handle the empty case as well as a returned string.
     */
    Optional<String> deleteEvidence(Integer evidenceId);
}
