// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer.embedded;

/**
 * Renders the resources embedded in wiki markup.
 */
public interface EmbeddedResourceRenderer {
}
