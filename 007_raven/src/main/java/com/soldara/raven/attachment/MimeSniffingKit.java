package com.soldara.raven.attachment;

import com.atlassian.jira.issue.MutableIssue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.Attachment;

import javax.servlet.http.HttpServletResponse;

/**
 * Decides how the browser gets an Xray attachment: shown in the page only when its type is safe
 * to show, otherwise offered as a download, and never with its type guessed by the browser.
 */
@RavenComponent
public interface MimeSniffingKit {

    /**
     * Sets Content-Type, X-Content-Type-Options and Content-Disposition, so it must run before the
     * body is written and the response commits.
     */
    void setAttachmentResponseHeaders(Attachment attachment, MutableIssue issue, String userAgent,
                                      HttpServletResponse response);
}
