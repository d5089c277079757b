/*
 * Pairs each step constant with a text label and, for some constants, a NativeField; getByName
 * resolves a label to its constant, and getNativeStepField exposes the linked field.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums;

import com.soldara.raven.model.customfields.NativeField;

import java.util.Arrays;
import java.util.Optional;

public enum TestStepEnum {

    /**
     * A null second argument means no linked NativeField; only ACTION, DATA, EXPECTED_RESULT and
     * EXPECTED_RESULT_XPORTER carry one.
     */
    STEP_NUMBER("StepNumber", null),
    ACTION("Action", NativeField.STEP),
    DATA("Data", NativeField.DATA),
    EXPECTED_RESULT("ExpectedResult", NativeField.RESULT),
    /**
     * Both this constant and EXPECTED_RESULT map to NativeField.RESULT, so going from a
     * NativeField back to a constant is not unique; their labels differ only by a space.
     */
    EXPECTED_RESULT_XPORTER("Expected Result", NativeField.RESULT),
    ATTACHMENTS("Attachments", null),
    ATTACHMENTS_COUNT("AttachmentsCount", null),
    DEFECTS("Defects", null),
    DEFECTS_COUNT("DefectsCount", null),
    EVIDENCES("Evidences", null),
    EVIDENCES_COUNT("EvidencesCount", null),
    STATUS("Status", null),
    COMMENT("Comment", null),
    ACTUAL_RESULT("Actual Result", null),
    IMAGES("Images", null),
    IS_CALLED_TEST("IsCalledTest", null),
    IS_DELETED_CALLED_TEST("IsDeletedCalledTest", null),
    IS_INVALID_ISSUE_TYPE_CALLED_TEST("IsInvalidIssueTypeCalledTest", null),
    CALLED_TEST_PARAMETERS("CalledTestParameters", null),
    CALLED_TEST_PARAMETERS_COUNT("CalledTestParametersCount", null),
    CALLED_TEST("CalledTest", null);

    private final String name;
    private final NativeField nativeStepField;

    TestStepEnum(String name, NativeField nativeFieldName) {
        this.name = name;
        this.nativeStepField = nativeFieldName;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns null for most constants, so callers must check it before use.
     */
    public NativeField getNativeStepField() {return this.nativeStepField;}

    public static Optional<TestStepEnum> getByName(String name) {
        return Arrays.stream(TestStepEnum.values()).filter(tse -> tse.getName().equals(name)).findFirst();
    }
}
