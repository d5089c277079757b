// Stand-in for the Jira host API (com.atlassian.jira.issue.thumbnail).
package com.atlassian.jira.issue.thumbnail;

import com.atlassian.core.util.thumbnail.Thumbnail;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.util.io.InputStreamConsumer;
import java.io.IOException;

/**
 * Makes and reads thumbnails of image attachments.
 */
public interface ThumbnailManager {

    Thumbnail getThumbnail(Attachment attachment);

    ThumbnailedImage toThumbnailedImage(Thumbnail thumbnail);

    <T> T streamThumbnailContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException;
}
