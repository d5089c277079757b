/*
 * Same-line block contract: getters and setters for an outer and an inside same-line expression.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

public interface ISameLine {
    
    String getSameLineExpression();
    
    void setSameLineExpression(String sameLineExpression);
    
    String getSameLineInsideExpression();
    
    void setSameLineInsideExpression(String sameLineInsideExpression);
}
