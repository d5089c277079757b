// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer.embedded;

import java.util.Map;

/**
 * A resource embedded in wiki markup: an attachment (optionally {@code PAGE^file}) or an external URL.
 */
public class EmbeddedResource {

    private final String originalLinkText;
    private final String url;
    private final String filename;
    private final boolean external;
    private final Map<String, String> properties;

    public EmbeddedResource(String originalLinkText) {
        this(new EmbeddedResourceParser(originalLinkText));
    }

    protected EmbeddedResource(EmbeddedResourceParser parser) {
        this.originalLinkText = parser.getOriginalText();
        this.url = parser.getResource();
        this.external = url.contains("://");
        int caret = url.indexOf('^');
        this.filename = external ? url.substring(url.lastIndexOf('/') + 1) : caret < 0 ? url : url.substring(caret + 1);
        this.properties = parser.getProperties();
    }

    public String getOriginalLinkText() {
        return originalLinkText;
    }

    public String getUrl() {
        return url;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isExternal() {
        return external;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
