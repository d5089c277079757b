package com.soldara.raven.jqlfunc;

import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;

import org.jetbrains.annotations.NotNull;

/**
 * Returns, for a given Test Kind, all the options of the Test Type field that belong to that kind.
 */
public class TestTypesOfKind extends PreConditionTypesOfKind {

    /**
     * The name by which the function is called in JQL.
     */
    public static final String FUNC_NAME = "testTypesOfKind";

    public TestTypesOfKind(CustomTestTypeManager customTestTypeManager) {
        super(customTestTypeManager);
    }

    @Override
    protected CustomFieldKey getTypeField() {
        // Besides the name, this is the only override: the options of the kind are read from the
        // Test Type field.
        return CustomFieldKey.TEST_TYPE;
    }

    @NotNull
    @Override
    public String getFunctionName() {
        return FUNC_NAME;
    }
}
