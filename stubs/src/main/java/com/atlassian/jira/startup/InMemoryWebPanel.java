// Stand-in for the host's web panel module (com.atlassian.plugin.web.model.WebPanel): a panel of the descriptor.
package com.atlassian.jira.startup;

import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A web panel as the host renders it on its pages: shown when all its conditions say so, its view rendered with the
 * page's context and what its context provider adds to it.
 */
public class InMemoryWebPanel {

    private final String key;
    private final String location;
    private final int weight;
    private final List<Condition> conditions;
    private final ContextProvider contextProvider;
    private final String view;
    private final TemplateRenderer renderer;

    public InMemoryWebPanel(String key, String location, int weight, List<Condition> conditions, ContextProvider contextProvider,
            String view, TemplateRenderer renderer) {
        this.key = key;
        this.location = location;
        this.weight = weight;
        this.conditions = conditions;
        this.contextProvider = contextProvider;
        this.view = view;
        this.renderer = renderer;
    }

    public String getKey() {
        return key;
    }

    public String getLocation() {
        return location;
    }

    public int getWeight() {
        return weight;
    }

    public ContextProvider getContextProvider() {
        return contextProvider;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    /** True when every condition of the panel displays it in the context. */
    public boolean shouldDisplay(Map<String, Object> context) {
        return conditions.stream().allMatch(condition -> condition.shouldDisplay(context));
    }

    /** The view rendered with the context and the values of the context provider. */
    public String getHtml(Map<String, Object> context) {
        Map<String, Object> params = new HashMap<>(context);
        if (contextProvider != null) {
            params.putAll(contextProvider.getContextMap(new HashMap<>(context)));
        }
        StringWriter writer = new StringWriter();
        try {
            renderer.render(view, params, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return writer.toString();
    }
}
