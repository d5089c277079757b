package com.soldara.raven.document.generator.mapping.issuefield.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enum to represent the full list of testrun activity entries fields that can be used to generate the mapping.
 *
 */
public enum ActivityEntriesTestRunEnum
{
    /**
     * The string on each constant is the mapping field name, which differs from the constant name,
     * for example "ActivityItemsCount".
     */
    ACTION("Action"),
    AUTHOR("Author"),
    CREATED("Created"),
    ACTIVITY_ITEMS_COUNT("ActivityItemsCount"),
    ACTIVITY_ITEMS("ActivityItems");

    private String name;

    ActivityEntriesTestRunEnum(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * This is an exact, case-sensitive match on the mapping name. A null or unknown name yields an
     * empty Optional.
     */
    public static Optional<ActivityEntriesTestRunEnum> getByName(String name)
    {
        return Arrays.stream(values()).filter(aetre -> aetre.getName().equals(name)).findFirst();
    }
}
