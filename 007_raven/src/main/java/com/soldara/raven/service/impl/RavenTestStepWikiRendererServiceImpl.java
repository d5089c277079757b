package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.fields.renderer.wiki.WikiRendererFactory;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.renderer.wiki.RavenAttachmentsWikiRendererFactory;
import com.soldara.raven.repository.TestStepRepository;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenTestStepWikiRendererService;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Renders the wiki text of test steps with the images of the attachments of the test's steps.
 */
public class RavenTestStepWikiRendererServiceImpl implements RavenTestStepWikiRendererService
{
    private final TestStepRepository testStepRepository;
    private final RavenAttachmentService attachmentService;

    public RavenTestStepWikiRendererServiceImpl(TestStepRepository testStepRepository, RavenAttachmentService attachmentService)
    {
        this.testStepRepository = testStepRepository;
        this.attachmentService = attachmentService;
    }

    /**
     * The first id is the test version holding the steps, as the callers pass it (TextUtils); testId is the test
     * issue.
     */
    @Override
    public WikiRendererFactory getRendererForSteps(long testExecutionId, long testId)
    {
        // The version id is passed as an int, so it must lie within int range; the cast wraps
        // larger values.
        final List<TestStep> steps = testStepRepository.findByIssue(testId, (int) testExecutionId);
        // One attachment lookup per step. The ids follow step order, and steps without attachments
        // add nothing.
        final List<Integer> attachmentIds = steps.stream()
                .flatMap(step -> attachmentService.getAttachmentIds(step.getID(), AttachmentEntityType.TEST_STEP).stream())
                .collect(Collectors.toList());
        return new RavenAttachmentsWikiRendererFactory(attachmentIds);
    }
}
