package com.soldara.raven.document.generator.mapping.issuefield.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enum to represent the full list of attachments fields that can be used to generate the mapping.
 *
 */
public enum AttachmentsEnum
{
    /**
     * Mapping names are matched exactly. "ID" is all upper case here, while ComponentsEnum uses
     * "Id".
     */
    ID("ID"),
    NAME("Name"),
    AUTHOR("Author"),
    AUTHOR_FULL_NAME("AuthorFullName"),
    CREATED("Created"),
    SIZE("Size"),
    HUMAN_READABLE_SIZE("HumanReadableSize"),
    MIME_TYPE("MimeType"),
    ATTACHMENT("Attachment");

    private String name;

    AttachmentsEnum(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * This is an exact, case-sensitive lookup by mapping name. Anything unmatched, including null,
     * returns an empty Optional.
     */
    public static Optional<AttachmentsEnum> getByName(String name)
    {
        return Arrays.stream(values()).filter(ae -> ae.getName().equals(name)).findFirst();
    }
}
