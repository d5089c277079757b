/*
 * Static helpers that build new collections from existing ones without changing the inputs:
 * filtering by a pairwise predicate, appending one value, subtracting values, merging two
 * collections that may be null, and a bounds-checked list lookup with a default.
 */
package com.soldara.raven.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class RavenCollectionUtils {
    private RavenCollectionUtils() {
    }

    /**
     * Keeps each element of collectionA for which no element of collectionB satisfies pred(a, b),
     * so this makes up to |A|×|B| predicate calls. The result is a Set, so duplicates in A
     * collapse and order is not kept; an empty collectionB returns all of A.
     */
    public static <T, U> Set<T> removeWithCriteria(Collection<T> collectionA, Collection<U> collectionB, BiPredicate<T, U> pred) {
        return collectionA.stream()
                .filter(a -> collectionB.stream().noneMatch(b -> pred.test(a, b)))
                .collect(Collectors.toSet());
    }

    /**
     * Copies into a new list before appending, so the caller's collection is untouched and the
     * returned view cannot be modified.
     */
    public static <T> Collection<T> collectionAdd(Collection<T> collection, T value) {
        List<T> copy = new ArrayList<>(collection);
        copy.add(value);
        return Collections.unmodifiableCollection(copy);
    }

    /**
     * Keeps the order and duplicates of collection; membership uses valuesToSubtract.contains, so
     * that collection's equality rules decide what is removed.
     */
    public static <T> Collection<T> collectionSubtract(Collection<T> collection, Collection<T> valuesToSubtract) {
        return collection.stream()
                .filter(value -> !valuesToSubtract.contains(value))
                .collect(Collectors.toList());
    }

    /**
     * A null input counts as empty. Every branch returns an unmodifiable list with a's elements
     * before b's and duplicates kept.
     */
    public static <T> List<T> mergeIntoList(Collection<T> a, Collection<T> b) {
        if (a == null && b == null) {
            return Collections.emptyList();
        } else if (a == null) {
            return Collections.unmodifiableList(Lists.newArrayList(b));
        } else if (b == null) {
            return Collections.unmodifiableList(Lists.newArrayList(a));
        }
        List<T> result = Lists.newArrayListWithExpectedSize(a.size() + b.size());
        result.addAll(a);
        result.addAll(b);
        return Collections.unmodifiableList(result);
    }

    public static <T> T getOrDefault(int index, List<T> list, T Default) {
        // The index must be non-negative and below the list size, otherwise Default is returned;
        // for a list of size 2, index 2 or -1 gives Default.
        return index >= 0 && CollectionUtils.size(list) > index ? list.get(index) : Default;
    }
}
