/*
 * Counts the dataset parameter values of a test run and stores the count, as an int, under the
 * field's name. Whether the run has started, shown by a non-null start date on the entry bean,
 * decides which DatasetHelper lookup is used. Both lookups take the shared service and the run,
 * and only the size of their result is kept.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.DatasetHelper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.export.beans.TestRunEntryBean;
import com.soldara.raven.model.TestRun;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * This @link{SimpleFieldMapper} maps Jira Parameter Count field.
 *
 */
public class ParameterCountMapper  extends SimpleFieldMapper implements FieldMapper {

    /**
     * The run whose parameter values are looked up by DatasetHelper.
     */
    private final TestRun testRun;
    /**
     * Only its start date is read, to choose between the two lookups.
     */
    private final TestRunEntryBean testRunEntryBean;

    public ParameterCountMapper(final Issue issue,
                                final MappingField field,
                                final MappingManagerService mappingManagerService,
                                final TestRun testRun,
                                final TestRunEntryBean testRunEntryBean) {
        super(issue, field, mappingManagerService);
        this.testRun = testRun;
        this.testRunEntryBean = testRunEntryBean;
    }

    @Override
    public Map<String, Object> getMapping() {

        // A started run reads values through the started-run helper; an unstarted run uses the
        // helper that works without a memento.
        if(Objects.nonNull(testRunEntryBean.getStartDate())){
            final int parameterCount = DatasetHelper.getParameterValuesOnStartedTestRun(mappingManagerService,testRun).size();
            return Collections.singletonMap(field.getFieldName(), parameterCount);

        }
        else{
            final int parameterCount = DatasetHelper.getParameterValuesTestRunWithoutMemento(mappingManagerService,testRun).size();
            return Collections.singletonMap(field.getFieldName(), parameterCount);
        }

    }
}
