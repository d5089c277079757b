/*
 * Renders its macro body as a non-editable raven-testrun-param element with no validity class,
 * after removing one wrapping paragraph. It performs no lookups and ignores both the macro
 * parameters and the render context.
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
public class TestRunParamMacro extends BaseMacro {

    public static final String TEMPLATE = "<raven-testrun-param data-mce-tabindex='-1' tabindex='-1' contenteditable='false'>"
                                                + "%s"
                                                + "</raven-testrun-param>";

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
        // Stripping first keeps a wrapping paragraph out of the element, so '<p>build</p>' ends up
        // as the text 'build' inside raven-testrun-param.
        String cleaned = stripParagraph(body);
        return wrapRunParam(cleaned);
    }

    private String stripParagraph(String body) {
        Matcher matcher = Pattern.compile(PARAGRAPH_REGEX).matcher(body);
        return matcher.find()
                ? matcher.group(1)
                : body;
    }

    private String wrapRunParam(String body) {
        return String.format(TEMPLATE, body);
    }

}
