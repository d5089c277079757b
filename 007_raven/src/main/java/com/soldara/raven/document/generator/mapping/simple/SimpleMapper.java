/*
 * Turns each requested field into entries by calling the no-argument Issue getter named "get" plus
 * the field's simple name on the issue. The getter's return type picks the form of the value: a
 * user is expanded through UserPickerMapper, a boxed number is kept, and anything else becomes its
 * string. A field whose getter is missing or throws is logged at debug level and left out.
 */
package com.soldara.raven.document.generator.mapping.simple;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.picker.UserPickerMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleMapper  extends MultiFieldMapper implements FieldMapper {

  private final MappingManagerService mappingManagerService;

  private static final Logger LOG = LoggerFactory.getLogger(SimpleMapper.class);

  public SimpleMapper(Issue issue, Set<MappingField> fields, MappingManagerService mappingManagerService) {
    super(issue, fields, mappingManagerService);
    this.mappingManagerService = mappingManagerService;
  }

  @Override
  public Map<String, Object> getMapping() {
    return fields.stream()
        .flatMap(field -> {
          try {
            // Matching is exact and case-sensitive: simple name "Summary" finds getSummary, but
            // "summary" looks for getsummary, so that field is dropped.
            Method method = Issue.class.getMethod("get" + field.getSimpleFieldName());
            // Only an exact ApplicationUser return type matches here; UserPickerMapper gets the
            // field's display name, and every entry it returns is merged in.
            if (method.getReturnType() == ApplicationUser.class) {
              ApplicationUser userPicker = (ApplicationUser) method.invoke(issue);
              return new UserPickerMapper(userPicker, field.getFieldName(), mappingManagerService).getMapping().entrySet().stream();
            } else if (Number.class.isAssignableFrom(method.getReturnType())) {
              return Collections.singletonMap(field.getFieldName(), Optional.ofNullable(method.invoke(issue)).orElse(0)).entrySet().stream();
            } else {
              return Collections.singletonMap(field.getFieldName(), Optional.ofNullable(method.invoke(issue)).map(Object::toString).orElse("")).entrySet().stream();
            }
          } catch (NoSuchMethodException e) {
            LOG.debug("No such method", e);
          } catch (InvocationTargetException e) {
            LOG.debug("Invocation target exception", e);
          } catch (IllegalAccessException e) {
            LOG.debug("Illegal access exception", e);
          }
          // Reached only after a caught exception, so the field adds no entry.
          return Stream.empty();
        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }
}
