/*
 * Builds AttachmentBean views for REST responses from attachments stored against test runs, test
 * step results and test steps. Each lookup method asks RavenAttachmentService for the attachments
 * of one entity id and type, and toBeans converts them through toBean. toBean copies the
 * attachment's fields and adds derived values: a readable size and date, the author's display
 * name, an icon and alt text from FileIconUtil, a download URL under the Jira base URL, and a file
 * path built from the attachment's issue.
 */
package com.soldara.raven.rest.api.attachment.beans;

import com.atlassian.core.util.FileSize;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraUrlCodec;
import com.atlassian.jira.web.util.FileIconBean;
import com.atlassian.jira.web.util.FileIconUtil;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.util.UserUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class AttachmentBeanFactoryImpl implements AttachmentBeanFactory {

    private final RavenAttachmentService attachmentService;
    private final JiraBaseUrls jiraBaseUrls;
    private final FileIconUtil fileIconUtil;
    /**
     * Used only to fetch the issue whose id is stored on the attachment, which the file path is
     * built from.
     */
    private final IssueManager issueManager;

    public AttachmentBeanFactoryImpl(RavenAttachmentService attachmentService, JiraBaseUrls jiraBaseUrls,
                                     FileIconUtil fileIconUtil, IssueManager issueManager) {
        this.attachmentService = attachmentService;
        this.jiraBaseUrls = jiraBaseUrls;
        this.fileIconUtil = fileIconUtil;
        this.issueManager = issueManager;
    }

    @Override
    public List<AttachmentBean> getBeansForTestRun(TestRun testRun) {
        List<Attachment> attachments = attachmentService.getAttachments(testRun.getID(), AttachmentEntityType.TEST_RUN);
        return toBeans(attachments);
    }

    @Override
    public List<AttachmentBean> getBeansForTestStepResult(TestStepResult testStepResult) {
        List<Attachment> attachments = attachmentService.getAttachments(testStepResult.getID(), AttachmentEntityType.TEST_STEP_RESULT);
        return toBeans(attachments);
    }

    @Override
    public List<AttachmentBean> getBeansForTestStep(TestStep testStep) {
        // Delegates so that steps and bare step ids share one lookup with the TEST_STEP entity
        // type.
        return getBeansForTestStepId(testStep.getID());
    }

    @Override
    public List<AttachmentBean> getBeansForTestStepId(int testStepId) {
        List<Attachment> attachments = attachmentService.getAttachments(testStepId, AttachmentEntityType.TEST_STEP);
        return toBeans(attachments);
    }

    @Override
    public List<AttachmentBean> toBeans(List<Attachment> attachments) {
        // Null or empty input yields an immutable empty list rather than null.
        if (attachments == null || attachments.isEmpty()) {
            return Collections.emptyList();
        }
        // Nulls are filtered out first, so Optional::get never meets an empty result, because
        // toBean returns empty only for a null attachment. The output keeps input order, minus the
        // nulls.
        return attachments
                .stream()
                .filter(Objects::nonNull)
                .map(this::toBean)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    @Override
    public Optional<AttachmentBean> toBean(Attachment attachment) {
        if (attachment == null) {
            return Optional.empty();
        }
        // The author name is read once and used for both the raw author field and the display-name
        // lookup; an author with no matching user gets an empty full name.
        final String author = attachment.getAuthor();
        return Optional.of(AttachmentBean.builder()
                .id(attachment.getID())
                .fileName(attachment.getFileName())
                .mimeType(attachment.getMimeType())
                .fileIcon(getFileIcon(attachment))
                .fileIconAlt(getFileIconAlt(attachment))
                .readableFileSize(FileSize.format(attachment.getFileSize()))
                .fileSize(attachment.getFileSize())
                .readableCreatedDate(RavenDateFormatter.getInstance().format(attachment.getCreated()))
                .createdDate(attachment.getCreated())
                .author(author)
                .authorFullName(UserUtil.getUserByName(author).map(ApplicationUser::getDisplayName).orElse(""))
                .fileURL(getFileUrl(attachment))
                .filePath(getFilePath(attachment))
                .build());
    }

    /**
     * The attachment's issue id is converted with Long.valueOf before the issue is fetched, and
     * that issue plus the attachment go to RavenAttachmentUtils to form the path; a null
     * attachment gives an empty string.
     */
    private String getFilePath(Attachment attachment) {
        return attachment != null ? RavenAttachmentUtils.getObfuscatedAttachmentPath(attachment, issueManager.getIssueObject(Long.valueOf(attachment.getIssueId()))) : "";
    }

    /**
     * Builds the raven attachment servlet link, e.g. for attachment id 42 named report.txt: base
     * URL + "/plugins/servlet/raven/attachment/42/" + the file name passed through JiraUrlCodec.
     */
    private String getFileUrl(Attachment attachment) {
        return attachment != null ? jiraBaseUrls.baseUrl() + "/plugins/servlet/raven/attachment/" + attachment.getID() + "/" + JiraUrlCodec.encode(attachment.getFileName()) : "";
    }

    /**
     * When FileIconUtil finds no icon for the file name and MIME type, this falls back to
     * "file.gif".
     */
    private String getFileIcon(Attachment attachment) {
        if (attachment == null) {
            return "";
        }
        FileIconBean.FileIcon resultFile = fileIconUtil.getFileIcon(attachment.getFileName(), attachment.getMimeType());
        return resultFile == null ? "file.gif" : resultFile.getIcon();
    }

    /**
     * Repeats the icon lookup of getFileIcon to take its alt text, falling back to "File" when no
     * icon matches.
     */
    private String getFileIconAlt(Attachment attachment) {
        if (attachment == null) {
            return "";
        }
        FileIconBean.FileIcon resultFile = fileIconUtil.getFileIcon(attachment.getFileName(), attachment.getMimeType());
        return resultFile == null ? "File" : resultFile.getAltText();
    }
}
