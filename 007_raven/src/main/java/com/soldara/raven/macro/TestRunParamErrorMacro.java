/*
 * Renders its macro body as a non-editable testrun-error-param element that always carries the
 * invalid-parameter class, after removing one wrapping paragraph. Neither the macro parameters nor
 * the render context are read.
 */
package com.soldara.raven.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.soldara.raven.RavenComponent;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RavenComponent
public class TestRunParamErrorMacro extends BaseMacro {

    public static final String ERROR_TEMPLATE =
            "<testrun-error-param data-mce-tabindex='-1' tabindex='-1' contenteditable='false' class='invalid-parameter'>"
                    + "%s"
            + "</testrun-error-param>";

    /**
     * The match is greedy and stays on one line: the first <p> through the last </p> are removed,
     * so '<p>x</p>' becomes 'x', and a body without that pair passes through unchanged.
     */
    private static final String PARAGRAPH_REGEX = "<p>(.*)</p>";

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.allow(9223372036586340351L);
    }

    @Override
    public String execute(Map<String, Object> parameters, String body, RenderContext renderContext) {
        String cleaned = stripParagraph(body);
        return wrapError(cleaned);
    }

    private String stripParagraph(String body) {
        Matcher matcher = Pattern.compile(PARAGRAPH_REGEX).matcher(body);
        return matcher.find()
                ? matcher.group(1)
                : body;
    }

    private String wrapError(String body) {
        return String.format(ERROR_TEMPLATE, body);
    }
}
