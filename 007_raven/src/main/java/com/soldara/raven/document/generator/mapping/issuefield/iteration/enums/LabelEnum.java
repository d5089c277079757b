package com.soldara.raven.document.generator.mapping.issuefield.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enum to represent the full list of labels fields that can be used to generate the mapping.
 *
 */
public enum LabelEnum
{
    /**
     * "Name" is the only field a label mapping can use.
     */
    NAME("Name");

    private String name;

    LabelEnum(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * An exact, case-sensitive match. Any name other than "Name", or null, yields an empty
     * Optional.
     */
    public static Optional<LabelEnum> getByName(String name)
    {
        return Arrays.stream(values()).filter(le -> le.getName().equals(name)).findFirst();
    }
}
