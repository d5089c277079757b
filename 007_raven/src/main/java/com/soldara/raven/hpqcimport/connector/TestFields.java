/*
 * Pairs each test attribute with its HP QC/ALM field name string and can build a sort clause for
 * that field.
 */
package com.soldara.raven.hpqcimport.connector;

public enum TestFields implements Field
{
    ID("id"),
    NAME("name"),
    DESCRIPTION("description"),
    SUBTYPE("subtype-id"),
    ATTACHMENTS("attachment"),
    STEPS("steps"),
    TEMPLATE("template"),
    TEST_CONFIGURATIONS("configurations-count"),
    PARENT("parent-id"),
    ORDER("order-id");

    private final String value;

    TestFields(String value)
    {
        this.value = value;
    }

    @Override
    public String getValue()
    {
        return value;
    }

    /**
     * The order text is inserted unchecked, so ID.getSortClause("ASC") returns "{id[ASC]}".
     */
    public String getSortClause(String order)
    {
        return "{" + value + "[" + order + "]}";
    }
}
