/*
 * Read-only checks over a CollectionBean that treat a null list the same as an empty one. The
 * helper keeps a reference to the bean rather than a snapshot, so each call sees the bean's
 * current lists.
 */
package com.soldara.raven.rest.api.beans;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;

public class CollectionBeanHelper<Tadd, Tremove> {

    private final CollectionBean<Tadd, Tremove> bean;

    public CollectionBeanHelper(CollectionBean<Tadd, Tremove> bean) {
        this.bean = bean;
    }

    public Optional<List<Tadd>> getOptionalAdds() {
        if (CollectionUtils.isEmpty(bean.getAdd())) {
            return Optional.empty();
        }
        return Optional.of(bean.getAdd());
    }

    public Optional<List<Tremove>> getOptionalRemoves() {
        if (CollectionUtils.isEmpty(bean.getRemove())) {
            return Optional.empty();
        }
        return Optional.of(bean.getRemove());
    }

    /**
     * Valid when either side is null or empty; otherwise only when no element is in both lists.
     * For example, add [1, 2] with remove [3] is valid, but add [1, 2] with remove [2] is not.
     * Testing for an empty side first keeps null lists away from Collections.disjoint, which would
     * throw on them.
     */
    public boolean isValid() {
        return hasEmptySide() || Collections.disjoint(bean.getRemove(), bean.getAdd());
    }

    public boolean isInvalid() {
        return !isValid();
    }

    public boolean isEmpty() {
        return CollectionUtils.isEmpty(bean.getAdd()) && CollectionUtils.isEmpty(bean.getRemove());
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    private boolean hasEmptySide() {
        return CollectionUtils.isEmpty(bean.getAdd()) || CollectionUtils.isEmpty(bean.getRemove());
    }

}
