// Stand-in for the host's template renderer: renders the plug-in's Velocity templates from the class path.
package com.atlassian.jira.startup;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Renders a template of the class path (its name as the plug-in gives it) with the context's values and, as the host's
 * renderer does, the translations as {@code $i18n} where the context has none.
 */
public class VelocityTemplateRenderer implements TemplateRenderer {

    private final VelocityEngine engine = new VelocityEngine();
    private final I18nResolver i18n;

    public VelocityTemplateRenderer(I18nResolver i18n) {
        this.i18n = i18n;
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        // The host's Velocity reads names with hyphens, as the plug-in's context keys have them.
        engine.setProperty(RuntimeConstants.PARSER_HYPHEN_ALLOWED, true);
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        try {
            Template template = engine.getTemplate(templateName, StandardCharsets.UTF_8.name());
            Map<String, Object> values = new HashMap<>(context);
            values.putIfAbsent("i18n", i18n);
            template.merge(new VelocityContext(values), writer);
        } catch (VelocityException e) {
            // A template error comes out as an IOException here, unlike the host's renderer, which
            // throws its RenderingException.
            throw new IOException("Template " + templateName + " could not be rendered", e);
        }
        writer.flush();
    }
}
