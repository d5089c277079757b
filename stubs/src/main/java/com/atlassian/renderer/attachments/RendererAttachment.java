// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer.attachments;

/**
 * An attachment as the renderer shows it.
 */
public class RendererAttachment {

    private final long id;
    private final String fileName;
    private final String comment;
    private final String src;

    public RendererAttachment(long id, String fileName, String comment, String src) {
        this.id = id;
        this.fileName = fileName;
        this.comment = comment;
        this.src = src;
    }

    public long getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getComment() {
        return comment;
    }

    public String getSrc() {
        return src;
    }

    /**
     * The HTML made for the attachment, as it is shown; this stand-in adds nothing around it.
     */
    public String wrapGeneratedElement(String generatedElement) {
        return generatedElement;
    }
}
