package com.soldara.raven.attachment.impl;

import com.atlassian.jira.issue.MutableIssue;
import com.soldara.raven.attachment.MimeSniffingKit;
import com.soldara.raven.model.Attachment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class MimeSniffingKitImpl implements MimeSniffingKit {

    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /**
     * Matched against the lowercased type without parameters; anything not listed is sent as
     * application/octet-stream and downloaded.
     */
    private static final Set<String> INLINE_MIME_TYPES = new HashSet<>(Arrays.asList(
            "image/png", "image/jpeg", "image/jpg", "image/pjpeg", "image/gif", "image/bmp", "image/x-png",
            "text/plain", "text/csv", "application/pdf", "audio/mpeg", "audio/ogg", "video/mp4", "video/webm"));

    @Override
    public void setAttachmentResponseHeaders(Attachment attachment, MutableIssue issue, String userAgent,
                                             HttpServletResponse response) {
        // A missing or blank type falls back to octet-stream; a fixed locale keeps the lowercasing
        // the same everywhere, so "IMAGE/PNG" matches.
        String mimeType = StringUtils.defaultIfBlank(attachment.getMimeType(), DEFAULT_MIME_TYPE)
                .toLowerCase(Locale.ENGLISH);
        // "text/plain; charset=UTF-8" is looked up as "text/plain", and the full value with its
        // charset is what gets sent.
        boolean inline = INLINE_MIME_TYPES.contains(StringUtils.substringBefore(mimeType, ";").trim());
        response.setContentType(inline ? mimeType : DEFAULT_MIME_TYPE);
        // Keeps the browser from replacing the declared type with its own guess.
        response.setHeader("X-Content-Type-Options", "nosniff");
        response.setHeader("Content-Disposition", (inline ? "inline" : "attachment")
                + "; filename*=UTF-8''" + encode(attachment.getFileName()));
    }

    private static String encode(String fileName) {
        try {
            // URLEncoder writes spaces as "+", which filename* does not decode, so "a b.txt"
            // becomes "a%20b.txt"; a null name becomes empty.
            return URLEncoder.encode(StringUtils.defaultString(fileName), StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is present on every Java platform, so this is not reached.
            throw new IllegalStateException(e);
        }
    }
}
