/*
 * Copies a FieldValuesBean, deep-cloning each of its custom field values. The id, rank, parent id,
 * attachments and test version are passed to the new bean just as the getters return them.
 */
package com.soldara.raven.util.teststepcustomfield;

import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;

import java.util.List;
import java.util.stream.Collectors;

public class CustomFieldCloneUtil {

    private CustomFieldCloneUtil(){}

    public static FieldValuesBean deepCloneStepDefinition(FieldValuesBean bean) {
        // Each value's own deepClone does the copying, and the new list keeps the order of the
        // source fields.
        List<CustomFieldValueBean> fields = bean.getFields().stream()
                .map(CustomFieldCloneUtil::deepCloneCustomFieldValueBean)
                .collect(Collectors.toList());

        return new FieldValuesBean(bean.getEntityId(), bean.getRank(), bean.getParentEntityId(), fields, bean.getAttachments(),
                bean.getTestVersionId());
    }

    private static CustomFieldValueBean deepCloneCustomFieldValueBean(CustomFieldValueBean bean) {
        return bean.deepClone();
    }
}
