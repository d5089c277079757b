/*
 * Stores the number of labels on the issue, as an int, under the field's name.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * This @link{SimpleFieldMapper} maps Jira Labels Count field.
 *
 */
public class LabelsCountMapper extends SimpleFieldMapper implements FieldMapper {

    public LabelsCountMapper(final Issue issue, final MappingField mappingField, final MappingManagerService mappingManagerService){
        super(issue,mappingField,mappingManagerService);
    }

    @Override
    public Map<String,Object> getMapping() {
        Map<String,Object> labelsCount = new HashMap<String, Object>();
        // CollectionUtils.isEmpty is true for both null and empty collections, so a null label set
        // gives 0 rather than failing on size().
        labelsCount.put(this.field.getFieldName(), CollectionUtils.isEmpty(this.issue.getLabels()) ? 0 : this.issue.getLabels().size());
        return labelsCount;
    }
}
