/*
 * Adds and strips a group-specific numeric prefix on custom field ids, so ids from different
 * groups can share one string space. Encoding prepends the group's prefix and decoding removes it
 * when present, so both sides must be called with the same group.
 */
package com.soldara.raven.util;

import com.soldara.raven.model.customfields.CustomFieldGroup;

public class RavenCustomFieldIdUtil {
    /**
     * Masking with 0xfffffff keeps the low 28 bits, so the value is non-negative and its decimal
     * text never starts with a minus sign.
     */
    private static final long DATA_FIELD_HASH = ("DT").hashCode() & 0xfffffff;
    private static final long OPTION_FIELD_HASH = ("OP").hashCode() & 0xfffffff;

    public static String encodeCustomFieldUniqueId(CustomFieldGroup customFieldGroup, String id) {
        String hashBase = getCustomFieldHash(customFieldGroup);
        return hashBase + id;
    }

    public static String decodeCustomFieldUniqueId(CustomFieldGroup customFieldGroup, String uniqueId) {
        String hashBase = getCustomFieldHash(customFieldGroup);
        // Only the leading prefix is removed. For NATIVE the
        // prefix is empty and the id is returned as is.
        return uniqueId.startsWith(hashBase) ? uniqueId.substring(hashBase.length()) : uniqueId;
    }

    private static String getCustomFieldHash(CustomFieldGroup customFieldGroup) {
        String id;
        // NATIVE has an empty prefix and DATA its own; every other group falls to the default
        // branch and shares the option prefix.
        switch (customFieldGroup) {
            case NATIVE:
                id = "";
                break;
            case DATA:
                id = Long.toString(DATA_FIELD_HASH);
                break;
            default:
                id = Long.toString(OPTION_FIELD_HASH);
                break;
        }
        return id;
    }
}
