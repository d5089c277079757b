package com.soldara.raven.document.generator.mapping.issuefield.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enum to represent the full list of components fields that can be used to generate the mapping.
 *
 */
public enum ComponentsEnum
{
    /**
     * The strings are the mapping names. "Id" is mixed case, unlike the "ID" used by
     * AttachmentsEnum and ImagesEnum.
     */
    NAME("Name"),
    DESCRIPTION("Description"),
    LEAD("Lead"),
    ID("Id"),
    PROJECT_ID("ProjectId"),
    ASSIGNEE_TYPE("AssigneeType");

    private String name;

    ComponentsEnum(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * Matches the mapping name exactly, including case. A null or unknown name returns an empty
     * Optional.
     */
    public static Optional<ComponentsEnum> getByName(String name)
    {
        return Arrays.stream(values()).filter(ce -> ce.getName().equals(name)).findFirst();
    }
}
