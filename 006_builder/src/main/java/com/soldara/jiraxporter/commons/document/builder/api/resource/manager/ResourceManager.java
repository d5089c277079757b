package com.soldara.jiraxporter.commons.document.builder.api.resource.manager;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Element;

/**
 * Gives the document builder the host's resources: URLs, attachments, rendered wiki text and
 * temporary folders.
 */
public interface ResourceManager {

    String getBaseUrl();

    String getFullUrl(String resourceName);

    /**
     * Rewrites the source of an image element so that it can be loaded.
     */
    void normalizeImageUrl(Element img);

    /**
     * Returns the field text rendered as HTML.
     */
    String renderWikiFieldToHtml(String fieldRenderer);

    /**
     * Replaces the attachment links of the wiki text by placeholders, collecting the html to put
     * back in toChange and the placeholders in newValues.
     */
    String normalizeLinks(String resource, String value, List<String> toChange, List<String> newValues,
            Map<String, Object> attrs);

    byte[] loadResource(String resourceUrl);

    /**
     * The temporary location as a File. The next method returns the application's temporary folder
     * as text.
     */
    File getTemporaryFolderPath();

    String getApplicationTemporaryFolder();
}
