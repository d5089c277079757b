// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer;

import com.atlassian.renderer.embedded.EmbeddedResourceRenderer;
import com.atlassian.renderer.v2.RenderMode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of one rendering: parameters, the render modes in force and the content kept aside.
 */
public class RenderContext {

    private final Deque<RenderMode> renderModes = new ArrayDeque<>();
    private final Map<Object, Object> params = new HashMap<>();
    private final RenderedContentStore renderedContentStore = new RenderedContentStore();
    /**
     * This stub has no setters, so these keep their first values; the library's RenderContext can
     * set them.
     */
    private EmbeddedResourceRenderer embeddedResourceRenderer;
    private String baseUrl;
    private String siteRoot;
    private String characterEncoding = "UTF-8";
    private String outputType = "display";
    private boolean renderingForWysiwyg;

    public void pushRenderMode(RenderMode renderMode) {
        renderModes.push(renderMode);
    }

    public Object getParam(Object key) {
        return params.get(key);
    }

    public void addParam(Object key, Object value) {
        params.put(key, value);
    }

    public RenderedContentStore getRenderedContentStore() {
        return renderedContentStore;
    }

    public String addRenderedContent(Object content) {
        return renderedContentStore.addInline(content);
    }

    public EmbeddedResourceRenderer getEmbeddedResourceRenderer() {
        return embeddedResourceRenderer;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getSiteRoot() {
        return siteRoot;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public String getOutputType() {
        return outputType;
    }

    public boolean isRenderingForWysiwyg() {
        return renderingForWysiwyg;
    }
}
