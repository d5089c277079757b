package com.soldara.jiraxporter.commons.document.builder.api.mapping.utils;

/**
 * This class holds the information of the text passed on build.
 *
 */
public final class FunctionField {


    /**
     * Function to let know to processor if needs to process the value with wiki function
     */
    public final static String WIKI_FUNCTION = "wiki";

    /**
     * Function to let know to processor if needs to process the value with html function
     */
    public final static String HTML_FUNCTION = "html";
    /**
     * Function to let know to processor if needs to process the value with escape function
     */
    public final static String ESCAPE_FUNCTION = "escape";
    /**
     * Function to let know to processor if needs to process the value with dateformat function
     */
    public final static String DATEFORMAT_FUNCTION = "dateformat";
    /**
     * Function to let know to processor if needs to process the value with durationformat function
     */
    public final static String DURATION_FUNCTION = "durationformat";
    /**
     * Function to let know to processor if needs to process the value with fullname function
     */
    public final static String FULLNAME_FUNCTION = "fullname";
    /**
     * Function to let know to processor if needs to process the value with emailaddress function
     */
    public final static String EMAILADDRESS_FUNCTION = "emailaddress";

    /**
     * Function to let know to processor if needs to process the value with filter function
     */
    public final static String FILTER_FUNCTION = "filter";
    /**
     * Function to let know to processor if needs to process the value with numberformat function
     */
    public final static String NUMBERFORMAT_FUNCTION = "numberformat";

    /**
     * All functions available
     */
    private final static String[] FUNCTIONS = new String[]{WIKI_FUNCTION, HTML_FUNCTION, ESCAPE_FUNCTION, DATEFORMAT_FUNCTION, FULLNAME_FUNCTION, NUMBERFORMAT_FUNCTION, EMAILADDRESS_FUNCTION, DURATION_FUNCTION, FILTER_FUNCTION};

    /**
     * Name of the field the function is applied to.
     */
    private String fieldName;

    /**
     * Function name to be applied to the resolved field value.
     */
    private String functionName;

    /**
     * Parameters that will be used with the function name.
     */
    private String parameters;

    /**
     * Private so instances come only from the builder, which supplies empty strings for any value
     * not set.
     */
    private FunctionField(String fieldName, String functionName, String parameters) {
        this.fieldName = fieldName;
        this.functionName = functionName;
        this.parameters = parameters;
    }

    public static FunctionFieldBuilder builder() {
        return new FunctionFieldBuilder();
    }

    /**
     * Builder to created {@link FunctionField}
     */
    public final static class FunctionFieldBuilder {
        /**
         * Empty-string defaults mean a built instance never holds null unless a with-method is
         * given null explicitly.
         */
        private String fieldName = "";
        private String functionName = "";
        private String parameters = "";

        public FunctionField build() {
            return new FunctionField(fieldName, functionName, parameters);
        }

        public FunctionFieldBuilder withFieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public FunctionFieldBuilder withFunctionName(String functionName) {
            this.functionName = functionName;
            return this;
        }

        public FunctionFieldBuilder withParameters(String parameters) {
            this.parameters = parameters;
            return this;
        }
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Field name is the only mutable part after build; function name and parameters stay as built.
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getParameters() {
        return parameters;
    }

    /**
     * Returns a copy so callers cannot change the shared list of recognised function names. Adding
     * a constant needs an entry in FUNCTIONS and a branch in
     * MappingProcessorLookup.functionLookup, or lookups for it return null.
     */
    public static String[] getFunctions() {
        return FUNCTIONS.clone();
    }
}
