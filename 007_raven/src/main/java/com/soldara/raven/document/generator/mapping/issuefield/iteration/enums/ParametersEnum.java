package com.soldara.raven.document.generator.mapping.issuefield.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enum to represent the full list of parameters fields that can be used to generate the mapping.
 *
 */
public enum ParametersEnum
{
    /**
     * A parameter mapping uses the field names "Name" and "Value" exactly as written here.
     */
    NAME("Name"),
    VALUE("Value");

    private final String name;

    ParametersEnum(String name)
    {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Matches case-sensitively on the mapping name. A null or unknown name gives an empty
     * Optional.
     */
    public static Optional<ParametersEnum> getByName(String name) {
        return Arrays.stream(ParametersEnum.values())
                .filter(pe -> pe.getName().equals(name))
                .findFirst();
    }
}
