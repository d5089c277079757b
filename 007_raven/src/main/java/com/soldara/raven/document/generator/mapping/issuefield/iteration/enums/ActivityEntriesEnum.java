package com.soldara.raven.document.generator.mapping.issuefield.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enum to represent the full list of the activity entries fields that can be used to generate the mapping.
 *
 */
public enum ActivityEntriesEnum
{
    /**
     * Each constant carries the exact field name used in a mapping, and getByName matches against
     * that name rather than the constant identifier.
     */
    TITLE("Title"),
    SUMMARY("Summary"),
    CONTENT("Content"),
    AUTHOR("Author"),
    AUTHOR_EMAIL("AuthorEmail"),
    PUBLISHED("Published"),
    UPDATED("Updated"),
    CATEGORIES("Categories");

    private String name;

    ActivityEntriesEnum(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * Matches case-sensitively on the mapping name, so "title" finds nothing. A null or unknown
     * name gives an empty Optional.
     */
    public static Optional<ActivityEntriesEnum> getByName(String name)
    {
        return Arrays.stream(values()).filter(aee -> aee.getName().equals(name)).findFirst();
    }
}
