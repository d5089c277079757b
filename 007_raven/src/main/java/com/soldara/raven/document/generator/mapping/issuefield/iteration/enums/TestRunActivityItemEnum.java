package com.soldara.raven.document.generator.mapping.issuefield.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enum to represent the full list of testrun activity items fields that can be used to generate the mapping.
 *
 */
public enum TestRunActivityItemEnum
{
    /**
     * The strings are the mapping field names that getByName matches exactly, for example
     * "OldValue".
     */
    OLD_VALUE("OldValue"),
    NEW_VALUE("NewValue"),
    FIELD("Field");

    private String name;

    TestRunActivityItemEnum(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * This is a case-sensitive lookup by mapping name. An unknown name or null returns an empty
     * Optional.
     */
    public static Optional<TestRunActivityItemEnum> getByName(String name)
    {
        return Arrays.stream(values()).filter(traie -> traie.getName().equals(name)).findFirst();
    }
}
