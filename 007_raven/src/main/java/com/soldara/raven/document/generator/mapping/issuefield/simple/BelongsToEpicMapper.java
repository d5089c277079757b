/*
 * Reports whether an issue has an epic link, as the string "true" or "false" under the requested
 * field name. It searches the custom fields that apply to the issue for the first one whose type
 * key equals the epic-link type, then checks that this field's value for the issue is non-null.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class BelongsToEpicMapper extends SimpleFieldMapper implements FieldMapper {

    public static final String GH_EPIC_LINK_FIELD_TYPE = "com.pyxis.greenhopper.jira:gh-epic-link";

    private static String EPIC = "Epic";

    public BelongsToEpicMapper(Issue issue, MappingField field, MappingManagerService service) {
        super(issue, field, service);
    }

    @Override
    public Map<String, Object> getMapping() {
        Map<String, Object> map = new HashMap<>(1);
        // Only the first matching epic-link field is checked. If no such field applies to the
        // issue, or its value is null, the result is "false".
        if(mappingManagerService.getCustomFieldManager()
                .getCustomFieldObjects(issue).stream()
                .filter(field -> GH_EPIC_LINK_FIELD_TYPE.equals(field.getCustomFieldType().getKey()))
                .findFirst()
                .map(field -> field.getValue(issue))
                .filter(Objects::nonNull)
                .isPresent())
            map.put(field.getFieldName(), Boolean.TRUE.toString());
        else
            map.put(field.getFieldName(), Boolean.FALSE.toString());
        return map;
    }

}
