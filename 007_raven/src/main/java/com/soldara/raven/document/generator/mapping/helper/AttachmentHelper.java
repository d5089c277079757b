/*
 * Turns Jira attachments and attachment beans into AttachmentDto objects for document output.
 * getImages keeps only an issue's attachments whose MIME type starts with image and resolves each
 * one's file on disk through getAttachment. It maps them with mapGenericAttachment, taking the
 * base URL, logged-in user, i18n factory and thumbnail manager from the MappingManagerService.
 * mapGenericAttachmentBean maps a bean whose creation time arrives as text, trying two timestamp
 * patterns and falling back to a null time. Both mappers build a localized description from the
 * issue-key and author labels.
 */
package com.soldara.raven.document.generator.mapping.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.issue.thumbnail.ThumbnailedImage;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.PathUtils;
import com.atlassian.plugin.webresource.impl.support.Support;
import com.soldara.jiraxporter.commons.document.builder.api.dto.AttachmentDto;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.io.File;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentHelper {

    private static final Logger LOG = LoggerFactory.getLogger(AttachmentHelper.class);

    /**
     * Builds the DTO from Jira's own attachment data, with the download link as
     * baseUrl/secure/attachment/{id}/{filename}. The thumbnail URL and path stay empty strings
     * when the thumbnail manager yields no thumbnailed image.
     */
    public static AttachmentDto mapGenericAttachment(Attachment attachment, String baseUrl, String fileAbsPath,
            String parentPath, ApplicationUser loggedInUser, I18nHelper.BeanFactory i18nHelper, ThumbnailManager thumbnailManager) {
        I18nHelper jiraI18nHelper = i18nHelper.getInstance(loggedInUser);
        ThumbnailedImage thumbnailedImage = thumbnailManager.toThumbnailedImage(thumbnailManager.getThumbnail(attachment));

        String url = "";
        String thumbPath = "";
        if (null != thumbnailedImage) {
            url = thumbnailedImage.getImageURL();
            // The extension is taken from the thumbnail URL with its dot, so a URL ending in .png
            // for attachment id 10001 gives parentPath/thumbs/_thumb_10001.png.
            String fileExtension = url.substring(url.lastIndexOf('.'));
            thumbPath = PathUtils.joinPaths(parentPath, "thumbs",
                    "_thumb_" + (attachment.getId()) + fileExtension);
        }

        return new AttachmentDto(attachment.getId(), attachment.getFilename(),
                baseUrl + "/secure/attachment/"
                + (attachment.getId()) + "/"
                + attachment.getFilename(),
                url, fileAbsPath, thumbPath,
                jiraI18nHelper.getText("common.label.issue.key") + ": "
                + attachment.getIssue().getKey() + " - "
                + jiraI18nHelper.getText("common.label.author") + ": "
                + attachment.getAuthorKey(), attachment.getCreated(), attachment.getMimetype(), attachment.getFilesize());
    }

    /**
     * The bean's file URL fills both the link and the image URL fields. The thumbnail path is
     * Jira's default attachment path joined with fileAbsPath plus .png.
     */
    public static AttachmentDto mapGenericAttachmentBean(AttachmentBean attachment, String fileAbsPath,
            ApplicationUser loggedInUser, I18nHelper.BeanFactory i18nHelper) {
        I18nHelper jiraI18nHelper = i18nHelper.getInstance(loggedInUser);
        // The quoted Z is a literal, not a zone, so the text is read in the JVM's default time
        // zone. Formatters are built per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        Date date = null;
        Timestamp timestamp = null;

        try {
            date = formatter.parse(attachment.getCreated());
            timestamp = new Timestamp(date.getTime());
        } catch (ParseException e) {
            // Fallback for the same pattern without the trailing Z. If this also fails, timestamp
            // stays null and the DTO is created without a creation time.
            SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                date = formatter2.parse(attachment.getCreated());
                timestamp = new Timestamp(date.getTime());
            } catch (ParseException ex) {
                Support.LOGGER.error("Exception thrown", e);
            }
        }

        return new AttachmentDto(attachment.getId(), attachment.getFileName(), attachment.getFileURL(),
                attachment.getFileURL(),
                fileAbsPath, PathUtils.joinPaths(ComponentAccessor
                    .getOSGiComponentInstanceOfType(AttachmentPathManager.class)
                    .getDefaultAttachmentPath(), fileAbsPath + ".png"),
                jiraI18nHelper.getText("common.label.issue.key") + ": " + " - " + jiraI18nHelper
                .getText("common.label.author") + ": " + attachment.getAuthor(), timestamp,
                attachment.getMIMEType(), attachment.getNumericalFileSize());
    }

    /**
     * A null issue gives an empty list. Otherwise the result keeps the order of
     * issue.getAttachments(), minus non-images and attachments whose file could not be resolved.
     */
    public static List<AttachmentDto> getImages(Issue issue, MappingManagerService managerService) {
        if (issue == null) {
            return Collections.emptyList();
        }
        return issue.getAttachments()
                .stream()
                .filter(AttachmentHelper::isAnImage)
                .map(attachment -> getAttachment(managerService, attachment))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private static AttachmentDto getAttachment(MappingManagerService managerService, Attachment attachment) {
        File attachmentFile = AttachmentUtils.getAttachmentFile(attachment);
        // A missing file is only logged; a null file is logged and the attachment is skipped.
        if (attachmentFile == null || !attachmentFile.exists()) {
            LOG.error("Attachment file is file is either null or was not found");
        }
        if (attachmentFile == null) {
            return null;
        }
        // The file's parent directory becomes parentPath, so the thumbnail path points into a
        // thumbs folder beside the file.
        return mapGenericAttachment(attachment,
                managerService.getBaseUrl().getCanonicalBaseUrl(),
                attachmentFile.getAbsolutePath(),
                attachmentFile.getParent(),
                managerService.getJiraAuthenticationContext().getLoggedInUser(),
                managerService.getI18nHelperBeanFactory(),
                managerService.getThumbnailManager());
    }

    /**
     * Null attachments and null MIME types are rejected with an error log. Otherwise this is a
     * prefix test, so image/png passes and application/pdf does not.
     */
    private static boolean isAnImage(Attachment attachment) {
        if (attachment == null) {
            LOG.error("Attachment is null");
            return false;
        }

        String mimetype = attachment.getMimetype();
        if (mimetype == null) {
            LOG.error("Attachment {} mimetype is null", attachment.getId());
            return false;
        }

        return mimetype.startsWith("image");
    }

}
