// Stand-in for the Jira host's attachment manager (com.atlassian.jira.issue.AttachmentManager).
package com.atlassian.jira.startup;

import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.web.util.AttachmentException;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.io.InputStreamConsumer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Keeps the issues' attachments: a new attachment's file is copied into the home directory's {@code data/attachments}
 * folder, under the attachment's id.
 */
public class InMemoryAttachmentManager implements AttachmentManager {

    private final JiraHome jiraHome;
    private final Map<Long, Attachment> attachments = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(10000);

    public InMemoryAttachmentManager(JiraHome jiraHome) {
        this.jiraHome = jiraHome;
    }

    @Override
    public Attachment getAttachment(Long id) {
        return attachments.get(id);
    }

    @Override
    public List<Attachment> getAttachments(Issue issue) {
        return attachments.values().stream().filter(a -> Objects.equals(a.getIssue().getId(), issue.getId()))
                .sorted((a, b) -> a.getId().compareTo(b.getId())).collect(Collectors.toList());
    }

    @Override
    public ChangeItemBean createAttachment(CreateAttachmentParamsBean params) throws AttachmentException {
        long id = nextId.getAndIncrement();
        File stored = file(id);
        try {
            Files.createDirectories(stored.getParentFile().toPath());
            Files.copy(params.getFile().toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AttachmentException("The file " + params.getFilename() + " could not be stored", e);
        }
        attachments.put(id, new StoredAttachment(id, params.getIssue(), params.getFilename(), params.getContentType(),
                stored.length(), params.getAuthor()));
        return new ChangeItemBean("jira", "Attachment", null, null, String.valueOf(id), params.getFilename());
    }

    @Override
    public <T> T streamAttachmentContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException {
        try (InputStream in = Files.newInputStream(file(attachment.getId()).toPath())) {
            return consumer.withInputStream(in);
        }
    }

    /**
     * In this stub files lie flat under the home's data/attachments by id, and the configured
     * attachment path is ignored. Jira nests them per project and issue under that path.
     */
    private File file(long id) {
        return new File(new File(jiraHome.getHome(), "data/attachments"), String.valueOf(id));
    }

    private static final class StoredAttachment implements Attachment {
        private final Long id;
        private final Issue issue;
        private final String filename;
        private final String mimetype;
        private final Long filesize;
        private final Timestamp created = new Timestamp(System.currentTimeMillis());
        private final ApplicationUser author;

        private StoredAttachment(Long id, Issue issue, String filename, String mimetype, Long filesize, ApplicationUser author) {
            this.id = id;
            this.issue = issue;
            this.filename = filename;
            this.mimetype = mimetype;
            this.filesize = filesize;
            this.author = author;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public Issue getIssue() {
            return issue;
        }

        @Override
        public String getFilename() {
            return filename;
        }

        @Override
        public String getMimetype() {
            return mimetype;
        }

        @Override
        public Long getFilesize() {
            return filesize;
        }

        @Override
        public Timestamp getCreated() {
            return created;
        }

        @Override
        public String getAuthor() {
            return author == null ? null : author.getName();
        }

        @Override
        public String getAuthorKey() {
            return author == null ? null : author.getKey();
        }

        @Override
        public ApplicationUser getAuthorObject() {
            return author;
        }
    }
}
