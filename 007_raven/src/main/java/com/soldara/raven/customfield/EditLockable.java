/*
 * Tracks, through one shared AtomicBoolean, whether a field may be edited on the edit screen, with
 * static checks against the RAVEN_IGNORE marker.
 */
package com.soldara.raven.customfield;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

@FunctionalInterface
public interface EditLockable {

    String IGNORE_VALUE = "RAVEN_IGNORE";

    AtomicBoolean isEditableThroughEditScreen();

    default void updateEditableState(@Nonnull Collection<?> values, @Nonnull String emptyValue) {
        // Editable only while no value equals the given marker
        isEditableThroughEditScreen().set(values.stream().noneMatch(o -> StringUtils.equals(emptyValue, String.valueOf(o))));
    }

    /**
     * The match is case-insensitive, and a null element counts as not ignored.
     */
    static boolean isNotIgnored(@Nullable String element) {
        return !StringUtils.equalsIgnoreCase(IGNORE_VALUE, element);
    }

    /**
     * Null items read as empty and give false; the first element is compared by String.valueOf, so
     * ["RAVEN_IGNORE", "T-1"] matches "RAVEN_IGNORE".
     */
    static boolean isFirstValue(@Nullable Collection<?> items, @Nonnull String expectedValue) {
        return Optional.ofNullable(items).orElse(Collections.emptyList()).stream().findFirst()
                .filter(o -> expectedValue.equals(String.valueOf(o))).isPresent();
    }
}
