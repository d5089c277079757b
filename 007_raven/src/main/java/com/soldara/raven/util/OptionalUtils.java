/*
 * Reports whether every given Optional holds a value; with no arguments, allMatch on an empty
 * stream returns true.
 */
package com.soldara.raven.util;

import java.util.Optional;
import java.util.stream.Stream;

public class OptionalUtils {
    private OptionalUtils() {
    }

    public static boolean allPresent(final Optional<?>... optionals) {
        return Stream.of(optionals).allMatch(Optional::isPresent);
    }
}
