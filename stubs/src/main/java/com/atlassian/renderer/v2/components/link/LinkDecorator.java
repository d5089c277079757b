// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer.v2.components.link;

/**
 * A link kept in the rendered content store until it is written out.
 */
public class LinkDecorator {

    private final Object link;

    public LinkDecorator(Object link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return String.valueOf(link);
    }
}
