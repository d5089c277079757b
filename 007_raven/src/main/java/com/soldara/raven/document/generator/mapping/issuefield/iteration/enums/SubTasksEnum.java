package com.soldara.raven.document.generator.mapping.issuefield.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enum to represent the full list of subtasks fields that can be used to generate the mapping.
 *
 */
public enum SubTasksEnum
{
    /**
     * "AssigneeUserDisplayName" is the only field a subtask mapping can resolve.
     */
    ASSIGNEE_USER_DISPLAY_NAME("AssigneeUserDisplayName");

    private String name;

    SubTasksEnum(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * Exact, case-sensitive lookup. Any other name, or null, gives an empty Optional.
     */
    public static Optional<SubTasksEnum> getByName(String name)
    {
        return Arrays.stream(values()).filter(ste -> ste.getName().equals(name)).findFirst();
    }
}
