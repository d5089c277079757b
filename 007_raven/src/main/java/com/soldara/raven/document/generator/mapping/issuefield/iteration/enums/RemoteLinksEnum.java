package com.soldara.raven.document.generator.mapping.issuefield.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enum that represents the RemoteLinks fields that can be used to generate the mapping.
 *
 */
public enum RemoteLinksEnum
{
    /**
     * Each string is the mapping field name. "URL" must be in capitals to match.
     */
    APP_TYPE("AppType"),
    LINK_TYPE("LinkType"),
    URL("URL"),
    SUMMARY("Summary"),
    KEY("Key");

    private final String name;

    RemoteLinksEnum(String name)
    {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * This is an exact, case-sensitive lookup. Names that match no constant, including null,
     * return an empty Optional.
     */
    public static Optional<RemoteLinksEnum> getByName(String name) {
        return Arrays.stream(RemoteLinksEnum.values())
                .filter(rle -> rle.getName().equals(name))
                .findFirst();
    }
}
