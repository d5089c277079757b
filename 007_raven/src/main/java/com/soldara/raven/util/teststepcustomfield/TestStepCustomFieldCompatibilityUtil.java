/*
 * Builds a placeholder custom field definition for legacy test steps from a native field, and
 * recognises such placeholders by a sentinel id paired with a sentinel project id.
 */
package com.soldara.raven.util.teststepcustomfield;

import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.NativeField;

import java.util.Collections;

public class TestStepCustomFieldCompatibilityUtil {

   /**
    * These two sentinels together mark a bean as a compatibility field. isCompatibilityValue
    * requires both of them to match.
    */
   public static final String COMPATIBILITY_ID  = "-1";
   public static final int    COMPATIBILITY_PROJECT_ID = -1;

   private TestStepCustomFieldCompatibilityUtil() {}

   public static CustomFieldBean getNativeBeanForLegacySteps(NativeField nativeField, I18nHelper i18n) {
      // The name and description are localized through the I18nHelper. The type label is always
      // the multi-line text name, and an empty list is passed where the other fields take their
      // values.
      return new CustomFieldBean(
         COMPATIBILITY_ID,
         i18n.getText(nativeField.getNameKey()),
         i18n.getText(nativeField.getDescriptionKey()),
         nativeField.getFieldKey(),
         COMPATIBILITY_PROJECT_ID,
         CustomFieldType2.NATIVE,
         i18n.getText(CustomFieldType2.MULTI_LINE_TEXT.getNameKey()),
         nativeField.getRank(),
         true,
         FieldEntity.TEST_STEP,
         false,
         Collections.emptyList(),
         nativeField.getValueKey());
   }

   public static boolean isCompatibilityValue(CustomFieldBean bean) {
      // A bean that carries only one of the two sentinels is not a compatibility value. Calling
      // equals on the constant also copes with a null id.
      return COMPATIBILITY_ID.equals(bean.getId()) && COMPATIBILITY_PROJECT_ID == bean.getProjectId();
   }

}
