package com.soldara.raven.util;

import com.atlassian.jira.web.bean.BulkEditBean;
import com.soldara.raven.customfield.CustomFieldKey;

import java.util.Enumeration;
import java.util.Optional;

import javax.servlet.http.HttpSession;

/**
 * Reads the bulk operation the host keeps in a user's session.
 */
public final class BulkEditUtil
{
    private static final String BULK_EDIT_OPERATION = "BulkEdit";

    private BulkEditUtil()
    {
    }

    /**
     * The session's attribute of that type, null when it has none.
     */
    public static <T> T getBulkEditBean(HttpSession session, Class<T> type)
    {
        // Returns the first match in the order of the session's attribute names. With several
        // matches, which one is returned follows that order.
        Enumeration<String> names = session.getAttributeNames();
        while (names.hasMoreElements()) {
            Object value = session.getAttribute(names.nextElement());
            if (type.isInstance(value)) {
                return type.cast(value);
            }
        }
        return null;
    }

    public static boolean isBulkEditOperation(BulkEditBean bulkEditBean)
    {
        // Case-insensitive; a null operation name gives false.
        return BULK_EDIT_OPERATION.equalsIgnoreCase(bulkEditBean.getOperationName());
    }

    /**
     * Whether the operation changes the custom field.
     */
    public static boolean isBulkEditingCustomField(BulkEditBean bulkEditBean, CustomFieldKey customFieldKey)
    {
        // Without an id for the key, the field can't be in the operation, so the result is false.
        Optional<String> fieldId = CustomFieldUtil.getCustomFieldId(customFieldKey);
        // The field may appear among the actions or among the field values; a null map counts as
        // not holding it.
        return fieldId.isPresent()
                && ((bulkEditBean.getActions() != null && bulkEditBean.getActions().containsKey(fieldId.get()))
                || (bulkEditBean.getFieldValues() != null && bulkEditBean.getFieldValues().containsKey(fieldId.get())));
    }
}
