/*
 * Contract for building Jira's FieldMetaBean from FieldMetaParams. Reflection exceptions are
 * passed through to the caller.
 */
package com.soldara.raven.util;

import com.atlassian.jira.rest.v2.issue.FieldMetaBean;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.rest.internal.jira.FieldMetaParams;

import java.lang.reflect.InvocationTargetException;

@RavenComponent
public interface FieldMetaBeanFactory {
  FieldMetaBean getFieldMetaBean(FieldMetaParams params)
      throws NoSuchMethodException, InvocationTargetException, IllegalAccessException,
      InstantiationException;
}
