/*
 * Maps the dataset parameters of a test step that calls another test. getMapping returns nothing
 * unless the step is a test call carrying a call bean. Otherwise it walks the called test's
 * dataset params, and for each param and each requested field getField picks the name or the first
 * value. That result goes, with the index and the param count, to handleFirstLastMappings under
 * the called test parameters name, and all entries are merged into one map.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration;

import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.enums.ParametersEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums.TestStepEnum;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamValueRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamValuesRestBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ParametersMapper extends MultiFieldMapper implements FieldMapper {
    private final FieldValuesBean testStep;

    public ParametersMapper(FieldValuesBean testStep, Set<MappingField> fields, MappingManagerService mappingManagerService) {
        // Output is built from the step alone; no issue is tied to it.
        super(null, fields, mappingManagerService);
        this.testStep = testStep;
    }

    @Override
    public Map<String, Object> getMapping() {
        // Plain steps, and call steps without a call bean, yield an empty map.
        if (!(testStep.isCallToTest() && testStep.getTestCallBean() != null)) {
            return Collections.emptyMap();
        }

        List<ParamValuesRestBean> params = testStep.getTestCallBean().getDataset().getParams();

        // Two params with two fields give four getField calls; toMap throws IllegalStateException
        // on a repeated key.
        return IntStream.range(0, params.size()).boxed()
                .flatMap(index -> {
                    ParamValuesRestBean param = params.get(index);

                    return fields.stream()
                            .flatMap(fieldMap -> handleFirstLastMappings(TestStepEnum.CALLED_TEST_PARAMETERS.getName(),
                                    index,
                                    fieldMap,
                                    getField(param, fieldMap),
                                    params.size()));
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Map<String, Object> getField(ParamValuesRestBean param, MappingField mappingFields) {
        // A processing name that is not a ParametersEnum value, or that names a constant other
        // than NAME or VALUE, gives an empty map.
        return ParametersEnum.getByName(mappingFields.getProcessingFieldName())
                .map(cenum -> {
                    Object output;

                    switch (cenum) {
                        case NAME:
                            output = param.getParam().getName();
                            break;
                        case VALUE:
                            // Only the first value is used, so values [a, b] give "a"; a param
                            // without values yields "".
                            output = param.getValues().stream().findFirst().map(ParamValueRestBean::getValue).orElse("");
                            break;
                        default:
                            return Collections.<String, Object>emptyMap();
                    }

                    return Collections.singletonMap(mappingFields.getFieldName(), output);
                })
                .orElse(Collections.emptyMap());
    }
}
