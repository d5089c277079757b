package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

/**
 * Common state for parsed template expressions: the expression text, its original form, an
 * optional pre-resolved value and optional pattern data.
 */
public class BaseModel {

    private String originalExpression;

    private String expression;

    /**
     * Holds an Object rather than a String, so a value resolved earlier can be kept in its native
     * type.
     */
    private Object preResolvedExpression;

    private PatternModel patternData;
    
    public BaseModel() {
        // clean constructor
    }
    
    /**
     * 
     * @param expression to be evaluated
     */
    public BaseModel(String expression) {
        this.expression = expression;
    }
    
    /**
     * 
     * @return string with the original expression
     */
    public String getOriginalExpression() {
        return originalExpression;
    }
    /**
     * 
     * @param originalExpression string with the original expression
     */
    public void setOriginalExpression(String originalExpression) {
        this.originalExpression = originalExpression;
    }
    /**
     * 
     * @return string with the expression
     */
    public String getExpression() {
        return expression;
    }
    
    /**
     * 
     * @param expression string with the expression
     */
    public void setExpression(String expression) {
        this.expression = expression;
    }
    
    /**
     * 
     * @return object with pattern data, if exists 
     */
    public PatternModel getPatternData() {
        return patternData;
    }

    /**
     * 
     * @param patternData object applied as a pattern 
     */
    public void setPatternData(PatternModel patternData) {
        this.patternData = patternData;
    }

    /**
     * 
     * @return Object or string pre evaluated expression
     */
    public Object getPreResolvedExpression() {
        return preResolvedExpression;
    }

    /**
     * 
     * @param preResolvedExpression Object or string pre evaluated expression
     */
    public void setPreResolvedExpression(Object preResolvedExpression) {
        this.preResolvedExpression = preResolvedExpression;
    }

}
