/*
 * Pairs each test-parameter attribute with its HP QC/ALM field name string, returned through the
 * Field interface's getValue.
 */
package com.soldara.raven.hpqcimport.connector;

public enum TestParametersFields implements Field
{

    ID("id"),
    NAME("name"),
    DEFAULT_VALUE("default-value"),
    REF_COUNT("ref-count");

    private final String value;

    TestParametersFields(String value)
    {
        this.value = value;
    }

    @Override
    public String getValue()
    {
        return value;
    }
}
