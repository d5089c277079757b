/*
 * Pairs a markup type with a precompiled regular expression and the source expression kept by
 * BaseModel. The constructor and the type and pattern setters are private, so instances come only
 * from Builder, and type and pattern cannot be changed once the model is built.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.MarkupType;

import java.util.regex.Pattern;

public class MarkupModel extends BaseModel {

    private MarkupType type;
    private Pattern pattern;

    private MarkupModel() {
        super();
    }

    public MarkupType getType() {
        return type;
    }

    private void setType(MarkupType type) {
        this.type = type;
    }

    public Pattern getPattern() {
        return pattern;
    }

    private void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String expression = null;
        private MarkupType type = null;
        private Pattern pattern = null;

        private Builder() {
            super();
        }

        public Builder withExpresison(String expression) {
            this.expression = expression;
            return this;
        }

        public Builder withType(MarkupType type) {
            this.type = type;
            return this;
        }

        public Builder withPattern(Pattern pattern) {
            this.pattern = pattern;
            return this;
        }

        /**
         * Each call creates a new model from the builder's current values without checking them,
         * so any field that was not set stays null. The builder keeps its values, so it can be
         * reused to build several models.
         */
        public MarkupModel build() {
            MarkupModel markupModel = new MarkupModel();
            markupModel.setExpression(expression);
            markupModel.setType(type);
            markupModel.setPattern(pattern);

            return markupModel;
        }
    }
}
