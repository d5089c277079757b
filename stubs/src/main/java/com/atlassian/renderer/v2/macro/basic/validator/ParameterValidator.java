// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer.v2.macro.basic.validator;

/**
 * Checks the value of a macro parameter.
 */
public interface ParameterValidator {

    void assertValid(String value) throws MacroParameterValidationException;
}
