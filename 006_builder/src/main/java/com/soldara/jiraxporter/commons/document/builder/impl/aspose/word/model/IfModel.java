/*
 * Describes an if block in a template: the condition expression and its original text, a
 * for-filter flag, an isValid flag, and the two same-line expressions required by ISameLine. It is
 * created through the nested Builder, while its setters stay public, so callers can update a built
 * model, for example setting isValid after the condition is evaluated.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

public class IfModel extends BaseModel implements ISameLine{

    /**
     * The builder never sets this flag, so it stays false until setValid is called.
     */
    private boolean isValid;
    private boolean isForFilter;
    private String sameLineExpression;
    
    private String sameLineInsideExpression;
   
    /**
     * A private constructor, so builder().build() is the only way to create an instance.
     */
    private IfModel() {
        // Use the builder pattern
     }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    public boolean isForFilter() {
        return isForFilter;
    }

    public void setForFilter(boolean isForFilter) {
        this.isForFilter = isForFilter;
    }
    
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

    
    public static Builder builder(){
        return new Builder();
    }

    /**
     * Collects the expression, the original expression, the for-filter flag and the same-line
     * values. Unset strings become null.
     */
    public static class Builder{

        private String expression = null;
        private String originalExpression = null;
        private boolean forFilter = false;
        private String sameLineExpression = null;
        private String sameLineInsideExpression = null;

        private Builder() { 
            //Use the builder method
         }

        public Builder withExpression(String expression) {
            this.expression = expression;
            return this;
        }

        public Builder withOriginalExpression(String originalExpression) {
            this.originalExpression = originalExpression;
            return this;
        }

        /**
         * Takes no argument and can only switch the flag on. Once called, the flag stays true for
         * every later build() from this builder.
         */
        public Builder withForFilter() {
            this.forFilter = true;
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

        /**
         * Creates a new IfModel on each call and copies the collected values into it, leaving
         * isValid false.
         */
        public IfModel build() {
            IfModel ifModel = new IfModel();
            ifModel.setExpression(this.expression);
            ifModel.setOriginalExpression(this.originalExpression);
            ifModel.setForFilter(this.forFilter);
            ifModel.setSameLineExpression(this.sameLineExpression);
            ifModel.setSameLineInsideExpression(this.sameLineInsideExpression);

            return ifModel;
        }
    }

}
