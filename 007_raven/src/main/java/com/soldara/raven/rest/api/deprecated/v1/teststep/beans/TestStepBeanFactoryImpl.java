package com.soldara.raven.rest.api.deprecated.v1.teststep.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.soldara.raven.beans.TestStepWikiBean;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.rest.api.attachment.beans.AttachmentBeanFactory;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import static com.soldara.raven.util.TextUtils.renderWikiFieldToHTML;

public class TestStepBeanFactoryImpl implements TestStepBeanFactory {

    private final IssueManager issueManager;
    private final AttachmentBeanFactory attachmentBeanFactory;

    public TestStepBeanFactoryImpl(IssueManager issueManager, AttachmentBeanFactory attachmentBeanFactory) {
        this.issueManager = issueManager;
        this.attachmentBeanFactory = attachmentBeanFactory;
    }

    @Override
    public TestStepWikiBean createTestStepWikiBean(TestStep testStep) {
        // When the step has no issue, or the issue is not found, the text is rendered with a null
        // context.
        IssueRenderContext renderContext = Optional.ofNullable(testStep.getIssue())
                .map(issueManager::getIssueObject)
                .map(Issue::getIssueRenderContext)
                .orElse(null);
        return new TestStepWikiBean(testStep.getID(), testStep.getIndex(),
                wiki(testStep.getStep(), renderContext),
                wiki(testStep.getData(), renderContext),
                wiki(testStep.getExpectedResult(), renderContext),
                attachmentBeanFactory.getBeansForTestStep(testStep));
    }

    private static WikiFieldBean wiki(String text, IssueRenderContext renderContext) {
        // Null becomes "" and outer whitespace is dropped, so the raw and the rendered value come
        // from the same text.
        String raw = StringUtils.trimToEmpty(text);
        return new WikiFieldBean(raw, renderWikiFieldToHTML(raw, renderContext));
    }
}
