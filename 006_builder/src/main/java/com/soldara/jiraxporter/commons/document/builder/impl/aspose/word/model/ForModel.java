/*
 * Describes a for-loop block in a template: the expression to iterate, the loop variable name,
 * optional filter and clause expressions with flags saying whether each applies, same-line
 * expressions, sort settings and an alternative variable. It is created through the nested
 * Builder, but unlike FieldModel its setters are public, so callers may change a built model. It
 * implements ISameLine so that code handling same-line blocks can treat for and if blocks the same
 * way.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

import java.util.HashMap;
import java.util.Map;

public class ForModel extends BaseModel implements ISameLine{

    private String variableName;

    /**
     * The filter flag and filterExpression are stored separately, and nothing here requires them
     * to agree; the same holds for the clause flag and clauseExpression.
     */
    private boolean isFilter;

    private String filterExpression;
    
    private boolean isClause;

    private String clauseExpression;

    private String sameLineExpression;

    private String sameLineInsideExpression;

    /**
     * Holds a String key and a Boolean for each sort entry. The meaning of the Boolean is decided
     * by whoever reads this map.
     */
    private Map<String, Boolean> sortBy;

    private String alternativeVariable;

    /**
     * A private constructor, so builder().build() is the only way to create an instance.
     */
    private ForModel() { 
        // Use the builder pattern
    }

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public boolean isFilter() {
        return isFilter;
    }

    public void setFilter(boolean isFilter) {
        this.isFilter = isFilter;
    }

    public String getFilterExpression() {
        return filterExpression;
    }

    public void setFilterExpression(String filterExpression) {
        this.filterExpression = filterExpression;
    }
    
    public boolean isClause() {
        return isClause;
    }
    
    public void setClause(boolean isClause) {
        this.isClause = isClause;
    }

    public String getClauseExpression() {
        return clauseExpression;
    }

    public void setClauseExpression(String clauseExpression) {
        this.clauseExpression = clauseExpression;
    }

    /**
     * Returns the value last stored by the builder or by the setter below.
     */
    @Override
    public String getSameLineExpression() {
        return sameLineExpression;
    }
    
    @Override
    public void setSameLineExpression(String sameLineExpression) {
        this.sameLineExpression = sameLineExpression;
    }
    
    @Override
    public String getSameLineInsideExpression() {
        return sameLineInsideExpression;
    }
    
    @Override
    public void setSameLineInsideExpression(String sameLineInsideExpression) {
        this.sameLineInsideExpression = sameLineInsideExpression;
    }

    public Map<String, Boolean> getSortBy() {
        return sortBy;
    }

    public void setSortBy(Map<String, Boolean> sortBy) {
        this.sortBy = sortBy;
    }

    public String getAlternativeVariable() {
        return alternativeVariable;
    }

    public void setAlternativeVariable(String alternativeVariable) {
        this.alternativeVariable = alternativeVariable;
    }
    
    public static Builder builder(){
        return new Builder();
    }

    /**
     * Collects values through chained with* calls, each of which overwrites the previous value and
     * returns the same builder.
     */
    public static class Builder{

        private String expression = null;
        private String originalExpression = null;
        private String variableName = null;
        /**
         * The flags default to false and the strings to null.
         */
        private boolean filter = false;
        private String filterExpression = null;
        private boolean clause = false;
        private String clauseExpression = null;
        private String sameLineExpression = null;
        private String sameLineInsideExpression = null;
        /**
         * Defaults to an empty map, so a model built without withSortBy returns an empty map
         * rather than null. That map is passed by reference, so every model built from the same
         * builder shares one instance. withSortBy(null) replaces it with null.
         */
        private Map<String, Boolean> sortBy = new HashMap<>();
        private String alternativeVariable = null;

        private Builder() { 
            //Use the builder method
         }

        public Builder withExpression(String expression) {
            this.expression = expression;
            return this;
        }

        /**
         * The original expression is passed into the inherited base-model field, which
         * FieldModel's builder does not set.
         */
        public Builder withOriginalExpression(String originalExpression) {
            this.originalExpression = originalExpression;
            return this;
        }

        public Builder withVariableName(String variableName) {
            this.variableName = variableName;
            return this;
        }

        public Builder withFilter(boolean filter) {
            this.filter = filter;
            return this;
        }

        public Builder withFilterExpression(String filterExpression) {
            this.filterExpression = filterExpression;
            return this;
        }
        
        public Builder withClause(boolean clause) {
            this.clause = clause;
            return this;
        }

        public Builder withClauseExpression(String clauseExpression) {
            this.clauseExpression = clauseExpression;
            return this;
        }

        public Builder withSameLineExpression(String sameLineExpression) {
            this.sameLineExpression = sameLineExpression;
            return this;
        }
        
        public Builder withSameLineInsideExpression(String sameLineInsideExpression) {
            this.sameLineInsideExpression = sameLineInsideExpression;
            return this;
        }

        public Builder withSortBy(Map<String, Boolean> sortBy) {
            this.sortBy = sortBy;
            return this;
        }

        public Builder withAlternativeVariable(String alternativeVariable) {
            this.alternativeVariable = alternativeVariable;
            return this;
        }

        /**
         * Creates a new ForModel on each call and copies every collected value into it, including
         * the original expression.
         */
        public ForModel build() {
            ForModel forModel = new ForModel();
            forModel.setExpression(this.expression);
            forModel.setOriginalExpression(this.originalExpression);
            forModel.setVariableName(this.variableName);
            forModel.setFilter(this.filter);
            forModel.setFilterExpression(this.filterExpression);
            forModel.setClause(this.clause);
            forModel.setClauseExpression(this.clauseExpression);
            forModel.setSameLineExpression(this.sameLineExpression);
            forModel.setSameLineInsideExpression(this.sameLineInsideExpression);
            forModel.setSortBy(this.sortBy);
            forModel.setAlternativeVariable(this.alternativeVariable);

            return forModel;
        }

    }

}
