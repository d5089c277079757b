package com.soldara.raven.document.generator.mapping.issuefield.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enum to represent the full list of project versions fields that can be used to generate the mapping.
 *
 */
public enum ProjectVersionsEnum
{
    NAME("Name"),
    DESCRIPTION("Description"),
    /**
     * The mapping names for the date fields contain a space and a lower-case second word. They
     * must be written exactly this way to match.
     */
    START_DATE("Start date"),
    RELEASE_DATE("Release date");

    private String name;

    ProjectVersionsEnum(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * Unlike its sibling enums, this lookup is named getByEnum, but it behaves the same way. It
     * does an exact, case-sensitive match, and unknown names or null give an empty Optional.
     */
    public static Optional<ProjectVersionsEnum> getByEnum(String name)
    {
        return Arrays.stream(values()).filter(pve -> pve.getName().equals(name)).findFirst();
    }
}
