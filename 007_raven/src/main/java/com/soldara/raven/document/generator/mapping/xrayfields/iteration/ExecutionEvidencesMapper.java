/*
 * Exposes a test run entry's execution evidence attachments. It hands them, together with the
 * issue and the requested fields, to an XrayAttachmentMapper and returns that mapper's map
 * unchanged.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.export.beans.TestRunEntryBean;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecutionEvidencesMapper extends MultiFieldMapper implements FieldMapper {

    public static final String EXECUTION_EVIDENCES = "ExecutionEvidences";

    private final TestRunEntryBean testRunEntryBean;

    public ExecutionEvidencesMapper(Issue issue, TestRunEntryBean testRunEntryBean, Set<MappingField> fields, MappingManagerService service) {
        super(issue, fields, service);

        this.testRunEntryBean = testRunEntryBean;
    }

    @Override
    public Map<String, Object> getMapping() {
        final List<AttachmentBean> executionEvidences = testRunEntryBean.getExecutionEvidences();
        // The same EXECUTION_EVIDENCES constant fills both name arguments. A new attachment mapper
        // is built on every call, so the evidences are read from the entry each time.
        XrayAttachmentMapper attachmentMapper = new XrayAttachmentMapper(issue, mappingManagerService, fields, executionEvidences, EXECUTION_EVIDENCES, EXECUTION_EVIDENCES);

        return attachmentMapper.getMapping();
    }
}
