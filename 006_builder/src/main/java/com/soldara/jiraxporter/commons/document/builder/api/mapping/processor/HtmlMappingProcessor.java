package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Resolves a field holding html: image sources are made loadable, and links and images are dropped
 * when the "document.wiki.process.links" or "document.wiki.process.images" property is false.
 * </p>
 */
public class HtmlMappingProcessor extends FunctionMappingProcessor implements MappingProcessor {

    protected static final Logger LOGGER = LoggerFactory.getLogger(HtmlMappingProcessor.class);

    public HtmlMappingProcessor(String placeHolder, MappingManager mappingManager,
            ComponentContainer componentContainer, FunctionField functionField) {
        super(placeHolder, mappingManager, componentContainer, functionField);
    }

    @Override
    public Object resolve() {
        Object object;
        try {
            object = super.resolve();
        } catch (InvalidFilterException e) {
            LOGGER.error("Invalid Filter {}", e.getFilter(), e);
            object = "";
        }
        return process(object != null ? object.toString() : "");
    }

    @Override
    public Object process(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        Document parsed = Jsoup.parse(value);
        // No pretty printing, so whitespace and line breaks in the html stay as they were.
        parsed.outputSettings().indentAmount(0).prettyPrint(false);
        // Runs before the image check, so images removed below are normalized too.
        parsed.getElementsByTag("img").forEach(img -> getComponentContainer().getResourceManager().normalizeImageUrl(img));

        Object processLinks = getComponentContainer().getProperties().get("document.wiki.process.links");
        Object processImages = getComponentContainer().getProperties().get("document.wiki.process.images");
        // A missing property keeps links; only a set value other than "true", in any case, turns
        // them into paragraphs that keep their text.
        if (processLinks != null && !Boolean.parseBoolean(String.valueOf(processLinks))) {
            parsed.getElementsByTag("a").forEach(link -> link.tagName("p"));
        }
        // Same rule as for links: a missing property keeps the images.
        if (processImages != null && !Boolean.parseBoolean(String.valueOf(processImages))) {
            parsed.getElementsByTag("img").forEach(org.jsoup.nodes.Node::remove);
        }
        // Only the inner html of the body; the html and head wrappers Jsoup adds are dropped.
        return parsed.body().html();
    }
}
