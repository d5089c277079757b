/*
 * Describes the assignment of a value to a named variable: the kind of assignment, the name, the
 * value and a pattern string, with the source expression kept by BaseModel. Instances come only
 * from Builder, because the constructor is private.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.SetType;

public class SetModel extends BaseModel {

    private SetType type;
    private String variableName;
    private Object variableValue;
    private String pattern;

    private SetModel() {
        super();
    }

    public SetType getType() {
        return type;
    }

    private void setType(SetType type) {
        this.type = type;
    }

    public String getVariableName() {
        return variableName;
    }

    private void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public Object getVariableValue() {
        return variableValue;
    }

    /**
     * This is the only public setter here, so type, name and pattern are fixed once the model is
     * built, but the value can still be replaced afterwards.
     */
    public void setVariableValue(Object variableValue) {
        this.variableValue = variableValue;
    }

    public String getPattern() {
        return pattern;
    }

    private void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each with method stores one value and returns this same builder, so calls can be chained,
     * and any field left unset stays null.
     */
    public static class Builder {

        private String expression = null;
        private SetType type = null;
        private String variableName = null;
        private Object variableValue = null;
        private String pattern = null;

        private Builder() {
            super();
        }

        public Builder withExpression(String expression) {
            this.expression = expression;
            return this;
        }

        public Builder withType(SetType type) {
            this.type = type;
            return this;
        }

        public Builder withVariableName(String variableName) {
            this.variableName = variableName;
            return this;
        }

        public Builder withVariableValue(Object variableValue) {
            this.variableValue = variableValue;
            return this;
        }

        public Builder withPattern(String pattern) {
            this.pattern = pattern;
            return this;
        }

        /**
         * No field is checked, so missing values reach the model as null. Each call returns a new
         * SetModel, and the builder keeps its values for later builds.
         */
        public SetModel build() {
            SetModel setModel = new SetModel();
            setModel.setExpression(expression);
            setModel.setType(type);
            setModel.setVariableName(variableName);
            setModel.setVariableValue(variableValue);
            setModel.setPattern(pattern);

            return setModel;
        }
    }

}
