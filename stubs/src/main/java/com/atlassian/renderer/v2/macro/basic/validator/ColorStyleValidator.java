// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer.v2.macro.basic.validator;

import java.util.regex.Pattern;

/**
 * Accepts a CSS colour: a name, {@code #rgb}, {@code #rrggbb} or {@code rgb(r, g, b)}.
 */
public final class ColorStyleValidator implements ParameterValidator {

    private static final ColorStyleValidator INSTANCE = new ColorStyleValidator();
    private static final Pattern COLOR = Pattern.compile(
            "[a-zA-Z]+|#[0-9a-fA-F]{3}|#[0-9a-fA-F]{6}|rgb\\(\\s*\\d{1,3}\\s*,\\s*\\d{1,3}\\s*,\\s*\\d{1,3}\\s*\\)");

    private ColorStyleValidator() {
    }

    public static ColorStyleValidator getInstance() {
        return INSTANCE;
    }

    @Override
    public void assertValid(String value) throws MacroParameterValidationException {
        if (value == null || !COLOR.matcher(value.trim()).matches()) {
            throw new MacroParameterValidationException("Invalid colour: " + value);
        }
    }
}
