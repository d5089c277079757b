package com.soldara.raven.document.generator.mapping.issuefield.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enum to represent the full list of comments fields that can be used to generate the mapping.
 *
 */
public enum CommentsEnum
{
    /**
     * The string after each constant is the mapping field name that getByName matches exactly.
     */
    AUTHOR("Author"),
    AUTHOR_FULL_NAME("AuthorFullName"),
    BODY("Body"),
    CREATED("Created"),
    GROUP_LEVEL("GroupLevel");

    private String name;

    CommentsEnum(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * This is a case-sensitive lookup by mapping name. A null or unknown name gives an empty
     * Optional.
     */
    public static Optional<CommentsEnum> getByName(String name)
    {
        return Arrays.stream(values()).filter(ce -> ce.getName().equals(name)).findFirst();
    }
}
