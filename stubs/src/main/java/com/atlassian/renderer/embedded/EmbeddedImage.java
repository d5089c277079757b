// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer.embedded;

/**
 * An image embedded in wiki markup, shown whole or as a thumbnail.
 */
public class EmbeddedImage extends EmbeddedResource {

    private final boolean thumbNail;

    public EmbeddedImage(EmbeddedResourceParser parser) {
        super(parser);
        this.thumbNail = parser.getProperties().containsKey("thumbnail");
    }

    /** Whether the parsed resource is an image. */
    public static boolean matchesType(EmbeddedResourceParser parser) {
        String type = parser.getType();
        return type != null && type.startsWith("image/");
    }

    public boolean isThumbNail() {
        return thumbNail;
    }
}
