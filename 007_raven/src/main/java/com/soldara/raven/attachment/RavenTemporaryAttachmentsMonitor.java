/*
 * Session-scoped registry of one user's temporary attachments, keyed by id. The locator stores it
 * under the session key, uploads add entries, and lookups filter by entity or by id.
 * clearEntriesForEntity or session unbinding delete the backing files and drop the entries.
 */
package com.soldara.raven.attachment;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Keeps the temporary attachments of the current user, stored in the
 * HttpSession. Being an {@link HttpSessionBindingListener}, it deletes the
 * temporary files when it is unbound from the session.
 *
 */

public class RavenTemporaryAttachmentsMonitor implements HttpSessionBindingListener {

    /**
     * Keyed by temporary attachment id; adding the same id again replaces the entry. Concurrent
     * requests in one session share it, so every access holds this monitor's lock.
     */
    private final Map<Long, RavenTemporaryAttachment> attachments;

    public RavenTemporaryAttachmentsMonitor() {
        attachments = new HashMap<>();
    }

    @Override
    public void valueBound(final HttpSessionBindingEvent event) {
        // do nothing
    }

    /**
     * Runs when the session drops this attribute or is invalidated; deletes the file of every
     * remaining entry.
     */
    @Override
    public synchronized void valueUnbound(final HttpSessionBindingEvent event) {
        attachments.values().forEach(ta -> ta.getFile().delete());
        attachments.clear();
    }

    public synchronized void add(final RavenTemporaryAttachment ravenTemporaryAttachment) {
        attachments.put(ravenTemporaryAttachment.getId(), ravenTemporaryAttachment);
    }

    /**
     * Returns null when the id is absent.
     */
    public synchronized RavenTemporaryAttachment getById(Long id) {
        RavenTemporaryAttachment attachment = null;
        if (attachments.containsKey(id))
            attachment = attachments.get(id);
        return attachment;
    }

    /**
     * Keeps entries whose entity id equals the given one and whose type matches; entries with a
     * null entity id never match. Results are sorted by natural order and returned as a new list,
     * so callers can iterate after the lock is released.
     */
    public synchronized Collection<RavenTemporaryAttachment> getByEntityId(final int entityId, final AttachmentEntityType entityType) {
        Predicate<RavenTemporaryAttachment> isForEntity = ta -> Objects.equals(entityId, ta.getEntityId());
        Predicate<RavenTemporaryAttachment> isEntityType = ta -> ta.getEntityType() == entityType;

        return attachments.values()
                .stream()
                .filter(Objects::nonNull)
                .filter(isForEntity)
                .filter(isEntityType)
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * At most one element can match, since map keys are the attachments' own ids. The list is
     * empty when the id is absent or belongs to another type.
     */
    public synchronized List<RavenTemporaryAttachment> getByTemporaryId(AttachmentEntityType entityType, Long id) {
        return Lists.newArrayList(attachments
                .values()
                .stream()
                .filter(Objects::nonNull)
                .filter(ta -> ta.getEntityType().equals(entityType) && ta.getId().equals(id))
                .collect(Collectors.toList()));
    }

    /**
     * Collects matches first and removes them afterwards, so the map is not changed while its
     * values are being streamed. The nested getByEntityId call re-enters the same lock.
     */
    public synchronized void clearEntriesForEntity(final int entityId, final AttachmentEntityType entityType) {
        List<RavenTemporaryAttachment> tempAttachments = getByEntityId(entityId, entityType)
                .stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        for (RavenTemporaryAttachment rta : tempAttachments) {
            rta.getFile().delete();
            attachments.remove(rta.getId());
        }
    }
}
