/*
 * Describes a single field placeholder: its expression, format, locale, field name, function type,
 * pattern and JQL issues iteration variable. Instances can only be created through the nested
 * Builder, and every setter is private, so a built FieldModel exposes only getters for these
 * values. The setters of the inherited base model (original expression, pattern data, pre-resolved
 * value) stay public and are not filled by the builder.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.FunctionType;

public class FieldModel extends BaseModel{

    private String format;
    private String locale;
    private String fieldName;
    private FunctionType functionType;
    private String pattern;
    private String jqlIssuesIterationVar;

    /**
     * A private constructor, so builder().build() is the only way to create an instance.
     */
    private FieldModel() { 
        // Use the builder pattern
    }

    public String getFormat() {
        return format;
    }

    /**
     * Private setters mean these values are fixed once build() returns.
     */
    private void setFormat(String format) {
        this.format = format;
    }

    public String getLocale() {
        return locale;
    }

    private void setLocale(String locale) {
        this.locale = locale;
    }

    public String getFieldName() {
        return fieldName;
    }

    private void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public FunctionType getFunctionType() {
        return functionType;
    }
    
    private void setFunctionType(FunctionType functionType) {
        this.functionType = functionType;
    }

    public String getPattern() {
        return pattern;
    }
    
    private void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getJqlIssuesIterationVar() {
        return jqlIssuesIterationVar;
    }

    private void setJqlIssuesIterationVar(String jqlIssuesIterationVar) {
        this.jqlIssuesIterationVar = jqlIssuesIterationVar;
    }
    
    public static Builder builder(){
        return new Builder();
    }

    /**
     * Collects values through chained with* calls, each of which overwrites the previous value and
     * returns the same builder.
     */
    public static class Builder{

        /**
         * Any value that is never set reaches the model as null.
         */
        private String expression = null;
        private String format = null;
        private String locale = null;
        private String fieldName = null;
        private FunctionType functionType = null;
        private String pattern = null;
        private String jqlIssuesIterationVar = null;

        private Builder() { 
            //Use the builder method
        }

        public Builder withExpression(String expression) {
            this.expression = expression;
            return this;
        }

        public Builder withFormat(String format) {
            this.format = format;
            return this;
        }

        public Builder withLocale(String locale) {
            this.locale = locale;
            return this;
        }
        
        public Builder withFieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public Builder withFunctionType(FunctionType functionType) {
            this.functionType = functionType;
            return this;
        }

        public Builder withPattern(String pattern) {
            this.pattern = pattern;
            return this;
        }
        
        public Builder withJqlIssuesIterationVar(String jqlIssuesIterationVar) {
            this.jqlIssuesIterationVar = jqlIssuesIterationVar;
            return this;
        }

        /**
         * Creates a new FieldModel on each call and copies the collected values into it, so one
         * builder can produce several independent models.
         */
        public FieldModel build() {
            FieldModel fieldModel = new FieldModel();
            fieldModel.setExpression(this.expression);
            fieldModel.setFormat(this.format);
            fieldModel.setLocale(this.locale);
            fieldModel.setFieldName(this.fieldName);
            fieldModel.setFunctionType(this.functionType);
            fieldModel.setPattern(this.pattern);
            fieldModel.setJqlIssuesIterationVar(this.jqlIssuesIterationVar);
            
            return fieldModel;
        }

    }

}
