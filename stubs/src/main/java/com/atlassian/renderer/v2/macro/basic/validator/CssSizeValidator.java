// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer.v2.macro.basic.validator;

import java.util.regex.Pattern;

/**
 * Accepts a CSS size: a number with an optional unit, e.g. {@code 2}, {@code 10px} or {@code 1.5em}.
 */
public final class CssSizeValidator implements ParameterValidator {

    private static final CssSizeValidator INSTANCE = new CssSizeValidator();
    private static final Pattern SIZE = Pattern.compile("\\d+(\\.\\d+)?(px|em|ex|pt|pc|cm|mm|in|%)?");

    private CssSizeValidator() {
    }

    public static CssSizeValidator getInstance() {
        return INSTANCE;
    }

    @Override
    public void assertValid(String value) throws MacroParameterValidationException {
        if (value == null || !SIZE.matcher(value.trim()).matches()) {
            throw new MacroParameterValidationException("Invalid size: " + value);
        }
    }
}
