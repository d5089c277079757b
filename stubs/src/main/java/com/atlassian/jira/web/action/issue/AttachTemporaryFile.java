// Stand-in for the Jira host's temporary file upload page (com.atlassian.jira.web.action.issue).
package com.atlassian.jira.web.action.issue;

import com.atlassian.jira.issue.TemporaryAttachmentsMonitorLocator;
import com.atlassian.jira.issue.attachment.TemporaryAttachment;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import org.codehaus.jackson.map.ObjectMapper;
import webwork.action.ActionContext;
import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the file of a multipart request's {@code tempFilename} part as a temporary attachment of the user's session
 * and answers its id and name as JSON, for the pages that take the file later by that id; a request without the file
 * is refused with 400.
 */
public class AttachTemporaryFile extends JiraWebActionSupport {

    private static final String FILE = "tempFilename";
    private static final AtomicLong IDS = new AtomicLong();

    private final TemporaryAttachmentsMonitorLocator locator;

    public AttachTemporaryFile(TemporaryAttachmentsMonitorLocator locator) {
        this.locator = locator;
    }

    @Override
    protected String doExecute() throws Exception {
        MultiPartRequestWrapper multipart = ServletActionContext.getMultiPartRequest();
        HttpServletResponse response = ActionContext.getResponse();
        File uploaded = multipart == null ? null : multipart.getFile(FILE);
        if (uploaded == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No file in the request's " + FILE + " part");
            return NONE;
        }
        File kept = File.createTempFile("temporary-attachment", null);
        Files.move(uploaded.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
        long id = IDS.incrementAndGet();
        String name = multipart.getFilesystemName(FILE);
        locator.get(true).add(id, new TemporaryAttachment(id, null, kept, name, multipart.getContentType(FILE)));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("name", name);
        answer.put("id", String.valueOf(id));
        response.setContentType("application/json;charset=UTF-8");
        new ObjectMapper().writeValue(response.getWriter(), answer);
        return NONE;
    }
}
