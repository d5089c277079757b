// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer.v2.macro.basic.validator;

public class MacroParameterValidationException extends Exception {

    public MacroParameterValidationException(String message) {
        super(message);
    }
}
