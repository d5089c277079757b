/*
 * Turns the parameters of a called Test's dataset into a JSON string for a document, stored under
 * the CALLED_TEST_PARAMETERS name. The mapper is built around one test step bean rather than an
 * issue, so it passes null as the issue to its parent, and getMapping reads only the step.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.simple;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
 * The {@link ParametersMapper} is a {@link com.soldara.raven.document.generator.mapping.FieldMapper} that handles a
 * Called Test Parameters document generation.
 */
public class ParametersMapper extends SimpleFieldMapper implements FieldMapper {

    /**
     * One Gson instance is reused by every mapper, since Gson instances are thread-safe; the date
     * pattern only affects how any Date values inside the parameters are written.
     */
    private static final Gson GSON = new GsonBuilder()
            .setDateFormat("EEEE, MMMM d, yyyy h:mm:ss a z")
            .create();
    private final FieldValuesBean testStep;

    public ParametersMapper(FieldValuesBean testStep, MappingField field, MappingManagerService mappingManagerService) {
        super(null, field, mappingManagerService);
        this.testStep = testStep;
    }

    /**
     * Retrieves the Called Test parameters test step mapping
     *
     * @return the called Test parameters test step mapping.
     */
    @Override
    public Map<String, Object> getMapping() {

        // A step that is not a call to another Test, or that has no call bean, gives an empty map,
        // so the key is absent rather than blank.
        if (!testStep.isCallToTest() || testStep.getTestCallBean() == null) {
            return Collections.emptyMap();
        }

        List<?> parameters = testStep.getTestCallBean().getDataset().getParams();

        // An empty parameter list gives the literal text "[]", which is what Gson would write for
        // an empty list, without calling the serialiser.
        if (parameters.isEmpty()) {
            return Collections.singletonMap(TestStepEnum.CALLED_TEST_PARAMETERS.getName(), "[]");
        }

        return Collections.singletonMap(TestStepEnum.CALLED_TEST_PARAMETERS.getName(), GSON.toJson(parameters));
    }
}
