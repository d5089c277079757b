package com.soldara.raven.document.generator.mapping.issuefield.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enum to represent the full list of status transitions fields that can be used to generate the mapping.
 *
 */
public enum StatusTransitionsEnum
{
    /**
     * The mapping names are the strings here, for example "OldStatus", and not the constant
     * identifiers.
     */
    AUTHOR("Author"),
    CREATED("Created"),
    OLD_STATUS("OldStatus"),
    NEW_STATUS("NewStatus");

    private String name;

    StatusTransitionsEnum(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * Case-sensitive match on the mapping name. A null or unknown name yields an empty Optional.
     */
    public static Optional<StatusTransitionsEnum> getByName(String name) {
        return Arrays.stream(values()).filter(ste -> ste.getName().equals(name)).findFirst();
    }
}
