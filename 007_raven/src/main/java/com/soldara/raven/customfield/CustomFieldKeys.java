package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.model.customfields.CustomFieldType2;

import java.util.List;
import java.util.Objects;

/**
 * Lookups shared by the custom field types: the type of a Raven field named by a key, and whether an issue
 * object handed to a field stands for a stored issue that must be read again by its key.
 */
public final class CustomFieldKeys {

    private CustomFieldKeys() {
    }

    /**
     * The type of the field whose id, name or untranslated name is the given key; null when none is.
     */
    public static CustomFieldType2 getFieldType(final String key, final List<CustomFieldBean> fields) {
        if (key == null || fields == null) {
            return null;
        }
        // Null entries are skipped. When the key matches several fields, for example the id of one
        // and the name of another, the first in list order wins.
        return fields.stream()
                .filter(Objects::nonNull)
                .filter(f -> key.equals(f.getId()) || key.equals(f.getName()) || key.equals(f.getUntranslatedName()))
                .map(CustomFieldBean::getType)
                .findFirst()
                .orElse(null);
    }

    /**
     * Same lookup as getFieldType.
     */
    public static CustomFieldType2 resolveType(final String key, final List<CustomFieldBean> fields) {
        return getFieldType(key, fields);
    }

    /**
     * True for an issue object that carries the key of a stored issue but no id of its own (a copy being
     * built, as on clone or create), so the stored issue has to be looked up by the key.
     */
    public static boolean shouldResolveByKey(final Issue issue) {
        // All three conditions are needed. An issue that has an id is used as it is, and one
        // without a key cannot be looked up.
        return issue != null && issue.getId() == null && issue.getKey() != null;
    }

    /**
     * Same check as shouldResolveByKey.
     */
    public static boolean requiresIssueLookup(final Issue issue) {
        return shouldResolveByKey(issue);
    }

    /**
     * Same check as shouldResolveByKey.
     */
    public static boolean isExternalClone(final Issue issue) {
        return shouldResolveByKey(issue);
    }
}
