// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;

import java.util.Map;

/**
 * A wiki macro: {@code {name:params}body{name}}.
 */
public abstract class BaseMacro {

    public abstract boolean hasBody();

    public abstract RenderMode getBodyRenderMode();

    public abstract String execute(Map<String, Object> parameters, String body, RenderContext renderContext);
}
