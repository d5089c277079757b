package com.soldara.raven.document.generator.mapping.issuefield.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enum to represent the full list of history entries fields that can be used to generate the mapping.
 *
 */
public enum HistoryEntriesEnum
{
    AUTHOR("Author"),
    CREATED("Created"),
    CHANGED_ITEMS_COUNT("ChangedItemsCount"),
    /**
     * ChangedItemMapper uses this constant's name as the prefix for its per-item mappings.
     * Renaming it changes the keys that mapper produces.
     */
    CHANGED_ITEMS("ChangedItems");

    private String name;

    HistoryEntriesEnum(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * This is an exact, case-sensitive lookup on the mapping name. Nested ChangedItemsEnum names
     * are not searched here.
     */
    public static Optional<HistoryEntriesEnum> getByName(String name)
    {
        return Arrays.stream(values()).filter(hee -> hee.getName().equals(name)).findFirst();
    }

    /**
     * An enum to represent the changed item fields that can be used to generate the mapping.
     */
    public enum ChangedItemsEnum
    {
        /**
         * These are the names ChangedItemMapper can resolve. Adding a constant also requires a
         * matching case in its switch, or the new field maps to nothing.
         */
        FIELD("Field"),
        FROM("From"),
        TO("To");

        private String name;

        ChangedItemsEnum(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return this.name;
        }

        /**
         * Case-sensitive lookup. A null or unknown name gives an empty Optional.
         */
        public static Optional<ChangedItemsEnum> getByName(String name)
        {
            return Arrays.stream(values()).filter(cie -> cie.getName().equals(name)).findFirst();
        }
    }
}
