package com.soldara.raven.document.generator.mapping.issuefield.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enum to represent the full list of worklogs fields that can be used to generate the mapping.
 *
 */
public enum WorklogsEnum
{
    AUTHOR("Author"),
    AUTHOR_FULL_NAME("AuthorFullName"),
    COMMENT("Comment"),
    CREATED("Created"),
    /**
     * Two of these mapping names contain spaces ("Date Started", "Time Spent"), while
     * "TimeSpentFormatted" has none. Each must match exactly.
     */
    DATE_STARTED("Date Started"),
    TIME_SPENT("Time Spent"),
    TIME_SPENT_FORMATTED("TimeSpentFormatted");

    private String name;

    WorklogsEnum(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * Exact, case-sensitive lookup on the mapping name. A null or unknown name gives an empty
     * Optional.
     */
    public static Optional<WorklogsEnum> getByName(String name)
    {
        return Arrays.stream(values()).filter(we -> we.getName().equals(name)).findFirst();
    }
}
