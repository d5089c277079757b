package com.soldara.raven.document.generator.mapping.issuefield.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enum to represent the full list of links fields that can be used to generate the mapping.
 *
 */
public enum LinksEnum
{
    /**
     * These names are the same as the first two in RemoteLinksEnum, but lookups are done per enum
     * and do not overlap.
     */
    APP_TYPE("AppType"),
    LINK_TYPE("LinkType");

    private final String name;

    LinksEnum(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * This is a case-sensitive lookup by mapping name. Unknown names and null return an empty
     * Optional.
     */
    public static Optional<LinksEnum> getByName(String name) {
        return Arrays.stream(LinksEnum.values())
                .filter(le -> le.getName().equals(name))
                .findFirst();
    }
}
