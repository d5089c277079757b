/*
 * Contract for mapping template field names to an issue's values: names are first grouped by field
 * type, and each group then yields key-value entries for one issue; the list-based getMapping
 * chains both steps.
 */
package com.soldara.raven.document.generator.mapping.docgenfieldmapper;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.document.generator.mapping.FieldType;
import com.soldara.raven.document.generator.mapping.MappingField;

import java.util.List;
import java.util.Map;
import java.util.Set;

@RavenComponent
public interface DocGenFieldMapper {

    Map<String, Object> getMapping(Issue issue, List<String> fieldsToMap, Map<String, Object> params);

    Map<FieldType, Set<MappingField>> getGroupedFields(List<String> fields);

    Map<String, Object> getMapping(Map<FieldType, Set<MappingField>> groupedFields, Issue issue, Map<String, Object> params);

}
