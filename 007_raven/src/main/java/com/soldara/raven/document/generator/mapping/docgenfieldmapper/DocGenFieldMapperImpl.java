/*
 * Builds the value map for one issue from the field names a template requests. The names gain an
 * Images path per nested collection prefix, are normalized by the template helper and classified
 * as Xray custom fields, Xray fields or ignored. Each non-ignored group goes to its own mapper and
 * the entries are merged into one map.
 */
package com.soldara.raven.document.generator.mapping.docgenfieldmapper;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldType;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.helper.TemplateHelper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xraycustomfields.XrayCustomFieldMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldMapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DocGenFieldMapperImpl implements DocGenFieldMapper {

    private final MappingManagerService mappingManagerService;
    private final TemplateHelper templateHelper;

    public DocGenFieldMapperImpl(MappingManagerService mappingService, TemplateHelper templateHelper) {
        this.mappingManagerService = mappingService;
        this.templateHelper = templateHelper;
    }

    @Override
    public Map<String, Object> getMapping(Issue issue, List<String> fieldsToMap, Map<String, Object> params) {

        Map<FieldType, Set<MappingField>> fieldsMap = this.groupFields(fieldsToMap);

        return getMapping(fieldsMap, issue, params);
    }

    @Override
    public Map<FieldType, Set<MappingField>> getGroupedFields(List<String> fields) {
        return this.groupFields(fields);
    }


    @Override
    public Map<String, Object> getMapping(Map<FieldType, Set<MappingField>> groupedFields, Issue issue, Map<String, Object> params) {
        // Only XrayCustomField and XrayField groups produce entries; any other type, Ignore
        // included, keeps the empty map. The toMap merge throws IllegalStateException if both
        // groups return the same key.
        return groupedFields.entrySet().stream()
                .flatMap(entry -> {
                       Map<String, Object> temp  = Collections.emptyMap();
                       switch(entry.getKey()){
                           case XrayCustomField:{
                               XrayCustomFieldMapper customFieldMapper = new XrayCustomFieldMapper(issue, entry.getValue() , this.mappingManagerService);
                               temp = customFieldMapper.getMapping();
                           } break;
                           case XrayField: {
                               // Request params reach only the Xray field mapper.
                               XrayFieldMapper xrayFieldMapper = new XrayFieldMapper(issue, entry.getValue(), this.mappingManagerService, params);
                               temp = xrayFieldMapper.getMapping();
                           }
                           break;
                       }
                       return temp.entrySet().stream();
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }


    private static FieldType getFieldType(MappingField field, MappingManagerService mappingManagerService) {
        String fullQualifiedName = field.getFieldName();
        // The bracket suffix is cut only for the plain Xray field test, so Tests[t].Summary is
        // checked as Tests; the custom field test uses the processing name and wins when both
        // apply.
        String fieldName = fullQualifiedName.contains("[") ? fullQualifiedName.split("\\[")[0] : fullQualifiedName;

        if(XrayFieldEnum.isXrayCustomField(field.getProcessingFieldName(), mappingManagerService)) {
            return FieldType.XrayCustomField;
        } else if (XrayFieldEnum.isXrayField(fieldName)) {
            return FieldType.XrayField;
        }
        return FieldType.Ignore;
    }

    private Map<FieldType, Set<MappingField>> groupFields(List<String> fields) {
        // Add the Images field for the nested path of each field
        fields.addAll(fields.stream().map(this::extractFields).distinct().collect(Collectors.toList()));
        return templateHelper.normalizeFields(fields).stream()
                .collect(Collectors.groupingBy(field -> getFieldType(field, mappingManagerService), Collectors.toSet()));
    }

    private String extractFields(String field) {
        // A chain starts with one of the listed collections and may continue through nested ones,
        // each with a bracketed word index; the greedy repetition keeps the whole chain, so
        // Tests[t].TestSteps[s].Action gives Tests[t].TestSteps[s].Images.
        Pattern pattern = Pattern.compile("(TestRuns\\[\\w+]|Subtasks\\[\\w+]|Links\\[\\w+]|Tests\\[\\w+]|JQLIssues\\[\\w+])(\\.Subtasks\\[\\w+]|\\.Links\\[\\w+]|\\.Tests\\[\\w+]|\\.TestSteps\\[\\w+])*", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(field);
        if(matcher.find()) {
            // The path is cut at the end of the match and the dot is added back.
            // "Tests[t].Summary" becomes "Tests[t].Images".
            String fieldName = field.substring(0, matcher.end());
            return fieldName + ".Images";
        };

        // Fields without a nested collection prefix map to the top-level Images field.
        return "Images";
    }

}
