package com.soldara.raven.document.generator.mapping.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.document.generator.mapping.MappingField;

import java.lang.reflect.Method;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class SimpleFieldServiceImpl implements SimpleFieldService {

   private static final Logger LOG = LoggerFactory.getLogger(SimpleFieldServiceImpl.class);

   /**
    * Checks if {@link MappingField#getSimpleFieldName()} can be used as a {@link Issue}
    * {@link java.lang.reflect.Method} for example the simple field "resolution" is available in the
    * {@link Issue} class as "getResolution"
    *
    * @param field the {@link MappingField} that we want to check if is a simple field
    * @return {@code true} if the {@link MappingField} is a simple field , {@code false} otherwise
    */
   @Override
   public boolean isSimpleField(final MappingField field) {
      return getMethod(field).isPresent();
   }

   private Optional<Method> getMethod(final MappingField field) {
      try {
         // The name is appended verbatim after "get", so the field name must already be
         // capitalised as in the getter, e.g. "Resolution" resolves to getResolution; only public
         // no-argument methods are found.
         return Optional.of(Issue.class.getMethod("get" + field.getSimpleFieldName()));
      } catch (NoSuchMethodException e) {
         // A missing getter is an expected outcome here, so it is logged at debug and reported as
         // not simple rather than thrown.
         LOG.debug("No such method", e);
         return Optional.empty();
      }
   }
}
