/*
 * Builds a FieldMetaBean through reflection and picks the constructor by the running Jira version.
 * No direct call to either constructor signature is compiled in.
 */
package com.soldara.raven.util;

import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.atlassian.jira.rest.v2.issue.FieldMetaBean;
import com.soldara.raven.rest.internal.jira.FieldMetaParams;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

public class FieldMetaBeanFactoryImpl implements FieldMetaBeanFactory {
  @Override
  public FieldMetaBean getFieldMetaBean(FieldMetaParams params)
      throws NoSuchMethodException, InvocationTargetException, IllegalAccessException,
      InstantiationException {

    FieldMetaBean fieldMetaBean;
    // From 8.4 on, the nine-argument constructor is used, which also takes the field id and the
    // default value. Older versions get the seven-argument form without them.
    if (PlatformUtils.isJiraVersionBiggerOrEqualThan(8, 4)) {
      // If the running version lacks the chosen signature, NoSuchMethodException propagates. A
      // null required value cannot be unboxed into the primitive boolean parameter, so newInstance
      // throws IllegalArgumentException.
      fieldMetaBean = FieldMetaBean.class.getDeclaredConstructor(
          boolean.class, Boolean.class, JsonType.class, String.class, String.class, String.class,
          Collection.class, Collection.class, Object.class)
          .newInstance(
              params.getRequired(),
              params.getHasDefaultValue(),
              params.getJsonType(),
              params.getFieldName(),
              params.getFieldId(),
              params.getAutoCompleteUrl(),
              params.getOperations(),
              params.getAllowedValues(),
              params.getDefaultValue()
          );
    } else {
      fieldMetaBean = FieldMetaBean.class.getDeclaredConstructor(
          boolean.class, Boolean.class, JsonType.class, String.class, String.class, Collection.class,
          Collection.class)
          .newInstance(
              params.getRequired(),
              params.getHasDefaultValue(),
              params.getJsonType(),
              params.getFieldName(),
              params.getAutoCompleteUrl(),
              params.getOperations(),
              params.getAllowedValues()
          );
    }

    return fieldMetaBean;
  }
}
