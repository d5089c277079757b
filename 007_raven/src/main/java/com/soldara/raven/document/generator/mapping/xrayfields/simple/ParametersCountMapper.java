package com.soldara.raven.document.generator.mapping.xrayfields.simple;

import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums.TestStepEnum;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The {@link ParametersCountMapper} is a {@link com.soldara.raven.document.generator.mapping.FieldMapper} that handles a Called Test Parameters Count document generation.
 */
public class ParametersCountMapper extends SimpleFieldMapper implements FieldMapper {

    /**
     * Step whose called Test parameters are counted. It stands in for the issue, so no issue is
     * passed to the superclass.
     */
    private final FieldValuesBean testStep;

    public ParametersCountMapper(FieldValuesBean testStep, MappingField field, MappingManagerService mappingManagerService) {
        super(null, field, mappingManagerService);
        this.testStep = testStep;
    }

    /**
     * Retrieves the Called Test parameters count test step mapping
     *
     * @return the called Test parameters count test step mapping.
     */
    @Override
    public Map<String, Object> getMapping() {

        // Steps that don't call a Test, or have no call bean, yield no key at all rather than a
        // zero count.
        if (!testStep.isCallToTest() || testStep.getTestCallBean() == null) {
            return Collections.emptyMap();
        }

        // The dataset and its parameter list are used without null checks, so a call bean must
        // always carry both.
        List<?> parameters = testStep.getTestCallBean().getDataset().getParams();

        return Collections.singletonMap(TestStepEnum.CALLED_TEST_PARAMETERS_COUNT.getName(), parameters.size());
    }
}
