package com.soldara.raven.document.generator.mapping.issuefield.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enum to represent the full list of images fields that can be used to generate the mapping.
 *
 */
public enum ImagesEnum {
    /**
     * Each string is the mapping field name. It must be written exactly, for example
     * "ThumbnailURL" with URL in capitals.
     */
    ID("ID"),
    IMAGE("Image"),
    NAME("Name"),
    HUMAN_READABLE_SIZE("HumanReadableSize"),
    SIZE("Size"),
    AUTHOR("Author"),
    CREATED("Created"),
    MIME_TYPE("MimeType"),
    THUMBNAIL_URL("ThumbnailURL");

    private String name;

    ImagesEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * This is an exact, case-sensitive match on the mapping name. Anything unmatched, including
     * null, yields an empty Optional.
     */
    public static Optional<ImagesEnum> getByName(String name)
    {
        return Arrays.stream(values())
                .filter(ie -> ie.getName().equals(name))
                .findFirst();
    }
}
