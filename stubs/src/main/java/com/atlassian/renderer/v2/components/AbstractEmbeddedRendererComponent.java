// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer.v2.components;

/**
 * The rendering step of the resources embedded in wiki markup.
 */
public abstract class AbstractEmbeddedRendererComponent extends AbstractRendererComponent {
}
