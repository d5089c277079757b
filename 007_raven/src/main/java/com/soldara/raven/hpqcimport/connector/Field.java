/*
 * Exposes a field's wire name; asLinkFormat joins an array of them with commas, e.g. ID and NAME
 * give "id,name".
 */
package com.soldara.raven.hpqcimport.connector;

import java.util.stream.Collectors;
import java.util.stream.Stream;

@FunctionalInterface
public interface Field {
    String getValue();

    static String asLinkFormat(Field[] fields) {
        return Stream.of(fields).
                map(Field::getValue).
                collect(Collectors.joining(","));
    }
}
