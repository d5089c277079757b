// Stand-in for the Jira host: thumbnails of image attachments.
package com.atlassian.jira.startup;

import com.atlassian.core.util.thumbnail.Thumbnail;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.issue.thumbnail.ThumbnailedImage;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.io.InputStreamConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Makes the thumbnail of an image attachment the first time it is asked for: the image scaled down to fit in
 * {@value #MAX_SIZE} by {@value #MAX_SIZE} pixels (smaller images keep their size), stored as PNG file
 * {@code _thumb_<attachment id>.png} in the thumbnail directory of the attachment's issue. Attachments that are no
 * images, or whose file can't be read as one, have no thumbnail. A thumbnail is served at
 * {@code <base URL>/secure/thumbnail/<attachment id>/<thumbnail file name>}.
 */
public class InMemoryThumbnailManager implements ThumbnailManager {

    private static final Logger LOG = LoggerFactory.getLogger(InMemoryThumbnailManager.class);

    public static final int MAX_SIZE = 200;

    private final JiraBaseUrls jiraBaseUrls;

    public InMemoryThumbnailManager(JiraBaseUrls jiraBaseUrls) {
        this.jiraBaseUrls = jiraBaseUrls;
    }

    @Override
    public synchronized Thumbnail getThumbnail(Attachment attachment) {
        if (attachment == null || attachment.getIssue() == null || attachment.getMimetype() == null
                || !attachment.getMimetype().toLowerCase().startsWith("image/")) {
            return null;
        }
        File file = thumbnailFile(attachment);
        try {
            BufferedImage thumbnail = file.isFile() ? ImageIO.read(file) : null;
            if (thumbnail == null) {
                BufferedImage image = ImageIO.read(AttachmentUtils.getAttachmentFile(attachment));
                if (image == null) {
                    return null;
                }
                thumbnail = scale(image);
                Files.createDirectories(file.getParentFile().toPath());
                ImageIO.write(thumbnail, "png", file);
            }
            return new StoredThumbnail(attachment.getId(), file, thumbnail.getWidth(), thumbnail.getHeight());
        } catch (IOException e) {
            LOG.warn("Cannot make the thumbnail of attachment {}: {}", attachment.getId(), e.getMessage());
            return null;
        }
    }

    @Override
    public ThumbnailedImage toThumbnailedImage(Thumbnail thumbnail) {
        if (!(thumbnail instanceof StoredThumbnail)) {
            return null;
        }
        StoredThumbnail stored = (StoredThumbnail) thumbnail;
        String baseUrl = jiraBaseUrls.baseUrl();
        String url = (baseUrl == null ? "" : baseUrl) + "/secure/thumbnail/" + stored.attachmentId + "/"
                + stored.file.getName();
        return () -> url;
    }

    @Override
    public <T> T streamThumbnailContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException {
        Thumbnail thumbnail = getThumbnail(attachment);
        if (!(thumbnail instanceof StoredThumbnail)) {
            throw new IOException("Attachment " + (attachment == null ? null : attachment.getId()) + " has no thumbnail");
        }
        try (InputStream in = Files.newInputStream(((StoredThumbnail) thumbnail).file.toPath())) {
            return consumer.withInputStream(in);
        }
    }

    private static File thumbnailFile(Attachment attachment) {
        return new File(AttachmentUtils.getThumbnailDirectory(attachment.getIssue()), "_thumb_" + attachment.getId() + ".png");
    }

    private static BufferedImage scale(BufferedImage image) {
        double factor = Math.min(1.0, Math.min((double) MAX_SIZE / image.getWidth(), (double) MAX_SIZE / image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * factor));
        int height = Math.max(1, (int) Math.round(image.getHeight() * factor));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(image, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        return scaled;
    }

    /** A thumbnail stored in a file, with the attachment it was made from and its size in pixels. */
    private static final class StoredThumbnail extends Thumbnail {

        private final Long attachmentId;
        private final File file;
        private final int width;
        private final int height;

        private StoredThumbnail(Long attachmentId, File file, int width, int height) {
            this.attachmentId = attachmentId;
            this.file = file;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return file.getName() + " (" + width + "x" + height + ")";
        }
    }
}
