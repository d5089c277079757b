// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer.v2;

/**
 * The set of rendering steps allowed, as bit flags.
 */
public final class RenderMode {

    private static final long F_EMBEDDED_OBJECTS = 1L << 6;

    public static final RenderMode ALL = new RenderMode(~0L);

    private final long flags;

    private RenderMode(long flags) {
        this.flags = flags;
    }

    public static RenderMode allow(long flags) {
        return new RenderMode(flags);
    }

    public boolean renderEmbeddedObjects() {
        return (flags & F_EMBEDDED_OBJECTS) != 0;
    }
}
