// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer.v2.components;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;

/**
 * One step of wiki rendering, run on the text when the render mode allows it.
 */
public abstract class AbstractRendererComponent {

    public abstract boolean shouldRender(RenderMode renderMode);

    public abstract String render(String wiki, RenderContext context);
}
