package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.util.OperationResult;
import java.util.List;

/**
 * Attachments of test steps.
 */
@RavenComponent
public interface StepAttachmentService {
    /**
     * index picks the test step that gets the evidence; the result carries a list of Integers.
     */
    OperationResult<List<Integer>> createStepAttachments(int index, Issue issue, EvidenceBean evidence);
}
