package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.resources;

import com.aspose.words.IResourceLoadingCallback;
import com.aspose.words.ResourceLoadingAction;
import com.aspose.words.ResourceLoadingArgs;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the outside resources a word template links (images, linked files) through the host's
 * resource manager, so that they are fetched with the exporting user's access. A resource that can
 * not be loaded is skipped.
 */
public class XporterLoadResourceHandler implements IResourceLoadingCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(XporterLoadResourceHandler.class);

    private final ComponentContainer componentContainer;

    public XporterLoadResourceHandler(ComponentContainer componentContainer) {
        this.componentContainer = componentContainer;
    }

    @Override
    public int resourceLoading(ResourceLoadingArgs args) {
        try {
            // Loading goes through the resource manager instead of the library's own fetch.
            byte[] data = componentContainer.getResourceManager().loadResource(args.getOriginalUri());
            // Null or empty data counts as not loaded, and the resource is skipped.
            if (data != null && data.length > 0) {
                args.setData(data);
                return ResourceLoadingAction.USER_PROVIDED;
            }
        } catch (RuntimeException e) {
            LOGGER.warn("Unable to load the resource {}", args.getOriginalUri(), e);
        }
        return ResourceLoadingAction.SKIP;
    }
}
