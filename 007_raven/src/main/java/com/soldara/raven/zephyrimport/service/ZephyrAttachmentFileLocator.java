package com.soldara.raven.zephyrimport.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.zephyrimport.model.ZephyrAttachment;

import java.io.File;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Finds the files of Zephyr attachments and moves the attachments of Zephyr test steps to the
 * imported Raven test steps.
 */
@RavenComponent
public interface ZephyrAttachmentFileLocator {

    /**
     * The file name and the file of a Zephyr attachment of the given entity (step, step result or
     * schedule) of an issue; empty when the file is not there.
     *
     * @param staged whether to look in the staging folder of the import instead of Zephyr's own
     */
    Optional<Pair<String, File>> findAttachmentFile(Long entityId, long attachmentId, ZephyrAttachment.AttachmentKind kind, Issue issue,
                                                    boolean staged);

    /**
     * Moves the attachments of a Zephyr test step of the issue to the Raven test step it became.
     *
     * @return whether every attachment was moved
     */
    boolean migrateAttachments(Issue issue, Integer zephyrStepId, Integer ravenStepId);
}
