package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.fields.renderer.wiki.WikiRendererFactory;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.renderer.wiki.RavenAttachmentsWikiRendererFactory;
import com.soldara.raven.repository.TestStepResultRepository;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenTestRunWikiRendererService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.Entity;

/**
 * Renders the wiki text of test runs with the images of the run's attachments and of its step results' attachments.
 */
public class RavenTestRunWikiRendererServiceImpl implements RavenTestRunWikiRendererService
{
    private final RavenAttachmentService attachmentService;
    private final TestStepResultRepository testStepResultRepository;

    public RavenTestRunWikiRendererServiceImpl(RavenAttachmentService attachmentService,
            TestStepResultRepository testStepResultRepository)
    {
        this.attachmentService = attachmentService;
        this.testStepResultRepository = testStepResultRepository;
    }

    @Override
    public WikiRendererFactory getRendererForRun(TestRun run)
    {
        // The ids of the run's step results, collected into a set so each appears once.
        final Set<Integer> stepResultIds = testStepResultRepository.findByTestRun(run).stream()
                .map(Entity::getID)
                .collect(Collectors.toSet());
        return getRendererForRuns(run.getID(), stepResultIds);
    }

    /**
     * testId is the id of the run (as DefaultTestRunService passes it), collect the ids of its step results.
     */
    @Override
    public WikiRendererFactory getRendererForRuns(int testId, Set<Integer> collect)
    {
        // Copied into a mutable list because the step results' attachment ids are appended. The
        // run's own attachments come first, then those of its step results.
        final List<Integer> attachmentIds = new ArrayList<>(attachmentService.getAttachmentIds(testId, AttachmentEntityType.TEST_RUN));
        // Looked up by the step result ids in one call. An empty set adds nothing.
        attachmentService.getAttachments(collect).stream()
                .map(Entity::getID)
                .forEach(attachmentIds::add);
        return new RavenAttachmentsWikiRendererFactory(attachmentIds);
    }
}
