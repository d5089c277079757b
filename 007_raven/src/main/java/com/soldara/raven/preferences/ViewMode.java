package com.soldara.raven.preferences;

import java.util.Arrays;
import java.util.Optional;

/**
 * How a user views the Raven custom fields of an entity: as a table or as a list.
 */
public enum ViewMode
{
    /**
     * getViewMode answers with the first constant when never set, so reordering changes the
     * default.
     */
    TABLE,
    LIST;

    /**
     * The mode of that name, ignoring case.
     */
    public static Optional<ViewMode> ofValue(String value)
    {
        // Trims first, so " list " gives LIST. The value must not be null, since trim is called on
        // it.
        return Arrays.stream(values()).filter(mode -> mode.name().equalsIgnoreCase(value.trim())).findFirst();
    }
}
