/*
 * Captures one test step as recorded for a run: its id, position index, action, data and result
 * texts, and a field value. It also carries optional links to a test step and to a test call
 * memento. Jackson 1 and 2 fill it through the no-argument constructor and the annotated fields,
 * code uses the all-argument constructor, and only getters are exposed.
 */
package com.soldara.raven.cmj.beans.testrun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

@DoNotObfuscate
public class TestStepMementoCMJ {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int id;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int index;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String action;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String data;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String result;

    /**
     * testStepId and testCallMementoId are boxed, so either link can be null when the step has
     * none. The getters return them boxed, so callers must check for null before unboxing.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Integer testStepId;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Long testCallMementoId;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String fieldValue;

    public TestStepMementoCMJ() { }

    /**
     * action, data and result are three adjacent String parameters, so swapped arguments compile
     * without error and only show up as wrong text in the bean.
     */
    public TestStepMementoCMJ(int id, int index, String action, String data, String result, Integer testStepId,
                              Long testCallMementoId, String fieldValue) {
        this.id = id;
        this.index = index;
        this.action = action;
        this.data = data;
        this.result = result;
        this.testStepId = testStepId;
        this.testCallMementoId = testCallMementoId;
        this.fieldValue = fieldValue;
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getAction() {
        return action;
    }

    public String getData() {
        return data;
    }

    public String getResult() {
        return result;
    }

    public Integer getTestStepId() {
        return testStepId;
    }

    public Long getTestCallMementoId() {
        return testCallMementoId;
    }

    public String getFieldValue() {
        return fieldValue;
    }
}
