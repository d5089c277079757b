/*
 * Pairs each test-step attribute with its HP QC/ALM field name string, which is returned through
 * the Field interface's getValue.
 */
package com.soldara.raven.hpqcimport.connector;

public enum StepFields implements Field
{
    ID("id"),
    NAME("name"),
    DESCRIPTION("description"),
    STEP_ORDER("step-order"),
    EXPECTED_RESULT("expected"),
    LINKED_TEST("link-test");

    private final String value;

    StepFields(String value)
    {
        this.value = value;
    }

    @Override
    public String getValue()
    {
        return value;
    }
}
