/*
 * Turns wiki image markup into HTML img tags for several sources: stored attachments served by the
 * raven attachment servlet, raven temporary attachments, temporary web attachments, and renderer
 * attachments that may be external URLs or thumbnails. Each entry method builds the image URL and
 * then passes a property map through buildStyleAttributes, which produces escaped attributes and a
 * validated style attribute. wrapInImageSpan then adds an alignment span and, when the thumbnail
 * field is set, a preview link. The attachment id, source, file name and thumbnail flag are
 * instance fields written by the entry methods before wrapping, so wrapInPreviewLink reads
 * whatever the latest call on this instance left there. Results are registered with the render
 * context through addRenderedContent, and validation failures become rendered error markup.
 */
package com.soldara.raven.renderer.wiki;

import com.atlassian.jira.issue.attachment.TemporaryWebAttachment;
import com.atlassian.jira.issue.fields.renderer.wiki.embedded.JiraEmbeddedImageRenderer;
import com.atlassian.jira.util.URLCodec;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.attachments.RendererAttachment;
import com.atlassian.renderer.attachments.RendererAttachmentManager;
import com.atlassian.renderer.embedded.DefaultEmbeddedResourceRenderer;
import com.atlassian.renderer.embedded.EmbeddedImage;
import com.atlassian.renderer.embedded.EmbeddedResource;
import com.atlassian.renderer.v2.RenderUtils;
import com.atlassian.renderer.v2.components.HtmlEscaper;
import com.atlassian.renderer.v2.macro.basic.validator.ColorStyleValidator;
import com.atlassian.renderer.v2.macro.basic.validator.CssSizeValidator;
import com.atlassian.renderer.v2.macro.basic.validator.MacroParameterValidationException;
import com.atlassian.renderer.v2.macro.basic.validator.ParameterValidator;
import com.opensymphony.util.TextUtils;
import com.soldara.raven.attachment.RavenTemporaryAttachment;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.renderer.wiki.matcher.ResourceMatch;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

public class AttachmentEmbeddedRenderer extends DefaultEmbeddedResourceRenderer
{
    /**
     * Maps a wiki parameter name to the CSS property and validator used for it; only "border" and
     * "bordercolor" are keys, so buildStyleAttributes copies every other parameter as a plain HTML
     * attribute.
     */
    private static final Map styleValidators = createStyleValidators();
    /**
     * Id, source URL and file name used by wrapInPreviewLink; written by renderAttachment,
     * renderTemporaryAttachment and loadAttachmentState, and never reset between renders.
     */
    private long attachmentId;
    private String attachmentSrc;
    private String attachmentFileName;
    /**
     * When true, wrapInImageSpan wraps the img in a preview link. renderAttachment and
     * renderTemporaryAttachment only ever set it to true; loadAttachmentState sets it from the
     * image and is the only place it can become false.
     */
    private boolean thumbnail;
    /**
     * Appended to the site root when a non-external image has no attachment, so a placeholder
     * image is shown instead of a broken src.
     */
    private static final String NO_IMAGE_PATH = "/images/icons/attach/noimage.png";

    public AttachmentEmbeddedRenderer()
    {}

    public AttachmentEmbeddedRenderer(RendererAttachmentManager manager)
    {
        super(manager);
    }

    @Override
    protected HashMap getRenderMap()
    {
        // Built once per instance and cached in renderMap: the parent's map is kept, but its
        // EmbeddedImage entry is replaced so that images go through the Jira image renderer.
        if (renderMap == null)
        {
            renderMap = super.getRenderMap();
            // only override image objects with jira images
            renderMap.put(EmbeddedImage.class, new JiraEmbeddedImageRenderer(attachmentManager));
        }
        return renderMap;
    }


    public RendererAttachmentManager getAttachmentManager()
    {
        return attachmentManager;
    }

    private static Map createStyleValidators()
    {
        // Both validators are shared singletons, so this map is built once for the class and never
        // changes afterwards.
        final Map map = new HashMap();
        StyleValidator border = new StyleValidator("border", CssSizeValidator.getInstance());
        StyleValidator borderColor = new StyleValidator("border-color", ColorStyleValidator.getInstance());
        map.put("border", border);
        map.put("bordercolor", borderColor);
        return map;
    }

    /**
     * Renders a stored attachment as an img pointing at the raven attachment servlet, e.g. site
     * root "/jira" and id 42 give "/jira/plugins/servlet/raven/attachment/42/" followed by the
     * URL-encoded file name from the markup.
     */
    public String renderAttachment(EmbeddedResource resource, RenderContext context, Attachment attachment, boolean isThumbnail)
    {
        final EmbeddedImage image = ((EmbeddedImage) resource);
        // A new map, so adding the thumbnail class does not change the image's own property map.
        Map props = new HashMap(image.getProperties());

        // A false argument does not clear the flag, so whether a preview link is added also
        // depends on earlier calls on this instance.
        if(isThumbnail) {
            props.put("class", "thumbnail");
            thumbnail = true;
        }

        String id;
        String filename;
        try
        {
            // Encodes with the context's character encoding; if that encoding is unsupported, both
            // parts become empty and the URL ends in "attachment//".
            id = URLCodec.encode(String.valueOf(attachment.getID()), context.getCharacterEncoding());
            filename = URLCodec.encode(image.getFilename(), context.getCharacterEncoding());
        }
        catch (UnsupportedEncodingException e)
        {
            id = "";
            filename = "";
        }

        String url = context.getSiteRoot() + "/plugins/servlet/raven/attachment/" + id + "/" + filename;

        // Stored for wrapInPreviewLink. The id and file name come from the attachment, while the
        // URL uses the file name written in the markup.
        attachmentId = attachment.getID();
        attachmentFileName = attachment.getFileName();
        attachmentSrc = url;

        try {
            // buildStyleAttributes throws when a border or bordercolor value fails validation; the
            // error text is rendered in place of the image.
            String s = buildImageTag(isThumbnail, props, url);

            return context.addRenderedContent(wrapInImageSpan(s, props, context));
        } catch (MacroParameterValidationException ex) {
            return context.addRenderedContent(RenderUtils.error(ex.getMessage()));
        }
    }

    /**
     * Same flow as renderAttachment, but the id and file name come from a raven temporary
     * attachment and the URL uses the tempattachment servlet path.
     */
    public String renderTemporaryAttachment(EmbeddedResource resource, RenderContext context, RavenTemporaryAttachment temporaryAttachment, boolean isThumbnail) {
        final EmbeddedImage image = ((EmbeddedImage) resource);
        Map props = new HashMap(image.getProperties());

        if(isThumbnail) {
            props.put("class", "thumbnail");
            thumbnail = true;
        }

        String id;
        String filename;
        try
        {
            id = URLCodec.encode(String.valueOf(temporaryAttachment.getId()), context.getCharacterEncoding());
            filename = URLCodec.encode(image.getFilename(), context.getCharacterEncoding());
        }
        catch (UnsupportedEncodingException e)
        {
            id = "";
            filename = "";
        }

        String url = context.getSiteRoot() + "/plugins/servlet/raven/tempattachment/" + id + "/" + filename;

        attachmentId = temporaryAttachment.getId();
        attachmentFileName = temporaryAttachment.getFilename();
        attachmentSrc = url;

        try {
            String s = buildImageTag(isThumbnail, props, url);

            return context.addRenderedContent(wrapInImageSpan(s, props, context));
        } catch (MacroParameterValidationException ex) {
            return context.addRenderedContent(RenderUtils.error(ex.getMessage()));
        }
    }

    /**
     * For thumbnails this gives "<img height="auto" src="..." style="..." />"; for other images
     * the first placeholder is empty. The src is HTML-escaped, and the style part already ends
     * with a space.
     */
    private String buildImageTag(boolean isThumbnail, Map<Object, Object> props, String url)
            throws MacroParameterValidationException {
        return String.format("<img %s src=\"%s\" %s/>",
                autoHeightAttribute(isThumbnail),
                HtmlEscaper.escapeAll(url, true),
                this.buildStyleAttributes(props, isThumbnail));
    }

    @NotNull
    private String autoHeightAttribute(boolean isThumbnail) {
        return isThumbnail ? "height=\"auto\"" : "";
    }

    /**
     * Renders an uploaded temporary web attachment. The URL joins the encoded key, then the
     * temporary id and file name separated by an underscore, under /secure/temporaryattachment.
     * Unlike the other entry methods, it writes neither the attachment fields nor the thumbnail
     * flag, so wrapInImageSpan uses whatever flag value is already set.
     */
    public String renderTemporaryWebAttachment(String attachmentKey, EmbeddedResource resource, RenderContext context, TemporaryWebAttachment attachment)
    {
        final EmbeddedImage image = ((EmbeddedImage) resource);
        Map props = new HashMap(image.getProperties());

        if(image.isThumbNail())
            props.put("class", "thumbnail");
        String key;
        String id;
        String filename;
        try
        {
            key = URLCodec.encode(attachmentKey, context.getCharacterEncoding());
            id = URLCodec.encode(attachment.getTemporaryAttachmentId().toStringId(), context.getCharacterEncoding());
            filename = URLCodec.encode(image.getFilename(), context.getCharacterEncoding());
        }
        catch (UnsupportedEncodingException e)
        {
            key = "";
            id = "";
            filename = "";
        }

        String url = context.getSiteRoot() + "/secure/temporaryattachment/" + key + "/" + id + "_" + filename;
        try {
            // The thumbnail styling comes from the image itself, not from earlier renders.
            String s = buildImageTag(image.isThumbNail(), props, url);
            return context.addRenderedContent(wrapInImageSpan(s, props, context));
        } catch (MacroParameterValidationException ex) {
            return context.addRenderedContent(RenderUtils.error(ex.getMessage()));
        }

    }

    /**
     * Renders a RendererAttachment supplied by the caller. The body matches renderResource, except
     * that the attachment is passed in rather than looked up and the thumbnail choice comes from
     * the image instead of the match.
     */
    public String renderRendererAttachment(EmbeddedResource resource, RenderContext context, RendererAttachment attachment)
    {
        final EmbeddedImage image = ((EmbeddedImage) resource);
        // Only attached images update the preview-link state; external images keep the fields from
        // earlier renders. Any failure here becomes rendered error text.
        if(!image.isExternal()) {
            try
            {
                loadAttachmentState(image, attachment);
            }
            catch (RuntimeException e)
            {
                return context.addRenderedContent(RenderUtils.error(e.getMessage()));
            }
        }

        Map props = new HashMap();
        props.putAll(image.getProperties());

        // In WYSIWYG output the original link text is kept as an imagetext attribute, because
        // buildStyleAttributes writes non-style properties onto the img.
        if (context.isRenderingForWysiwyg())
        {
            props.put("imagetext", resource.getOriginalLinkText());
        }

        if (image.isThumbNail())
        {
            // Checks in order: an external image cannot be thumbnailed, the system must support
            // thumbnailing, and a missing attachment is an error unless rendering for WYSIWYG. In
            // the WYSIWYG case renderThumbnail receives null and draws a 200px placeholder img.
            return image.isExternal() ?
                    context.addRenderedContent(RenderUtils.error(context, "Can only create thumbnails for attached images", originalLinkMarkup(resource), false)) :
                    !attachmentManager.systemSupportsThumbnailing() ?
                    context.addRenderedContent(RenderUtils.error(context, "This installation can not generate thumbnails: no image support in Java runtime", originalLinkMarkup(resource), false)) :
                    (attachment == null && !context.isRenderingForWysiwyg()) ?
                        context.addRenderedContent(RenderUtils.error(context, "Attachment '" + image.getFilename() + "' was not found", originalLinkMarkup(resource), false)) :
                        context.addRenderedContent(renderThumbnail(props, attachment, context, image));
        }
        else
        {
            // link to image
            String imageSrc = "";

            if (image.isExternal())
            {
                imageSrc = image.getUrl();
            }
            else if (attachment != null)
            {
                if (context.getOutputType().equals("word"))
                {
                    // get base url that doesn't contain servlet context
                    final String siteRoot = context.getSiteRoot();
                    String baseUrl = context.getBaseUrl();
                    // A null or empty site root, or one not found in the base URL, leaves the base
                    // URL whole.
                    if (siteRoot != null && siteRoot.length() != 0 && baseUrl.indexOf(siteRoot) != -1)
                        baseUrl = baseUrl.substring(0, baseUrl.indexOf(siteRoot));

                    imageSrc += baseUrl;
                }

                imageSrc += attachment.getSrc();
            }
            else
            {
                imageSrc = context.getSiteRoot() + NO_IMAGE_PATH;
            }

            try {
                // This branch runs only for non-thumbnails, so the flag passed on is false and no
                // max-width style is added.
                return context.addRenderedContent(wrapInImageSpan("<img src=\"" + HtmlEscaper.escapeAll(imageSrc, true) + "\" " + buildStyleAttributes(props, image.isThumbNail()) + "/>", props, context));
            } catch (MacroParameterValidationException e) {
                return context.addRenderedContent(RenderUtils.error(e.getMessage()));
            }
        }
    }

    /**
     * Entry point used by RavenImageRendererComponent. A null resource (non-image markup) returns
     * the matched text unchanged. Otherwise the attachment is looked up through findAttachment and
     * rendered like renderRendererAttachment, with the thumbnail choice taken from the match.
     */
    public String renderResource(EmbeddedResource resource, RenderContext context, ResourceMatch match)
    {
        // Casting null yields null, which the check below relies on.
        final EmbeddedImage image = ((EmbeddedImage) resource);

        RendererAttachment attachment = null;
        // no image resource was found for the markup
        if(image == null)
            return match.getOriginalText();

        if (!image.isExternal())
        {
            try
            {
                attachment = findAttachment(context, resource);
                // The attachment may be null here; reading it inside loadAttachmentState then
                // throws, and loadAttachmentState's own catch absorbs that.
                loadAttachmentState(image, attachment);
            }
            catch (RuntimeException e)
            {
                return context.addRenderedContent(RenderUtils.error(e.getMessage()));
            }
        }

        Map props = new HashMap();
        props.putAll(image.getProperties());

        if (context.isRenderingForWysiwyg())
        {
            props.put("imagetext", resource.getOriginalLinkText());
        }

        if (match.isThumbnail())
        {
            // Same checks and thumbnail handling as in renderRendererAttachment.
            return image.isExternal() ?
                    context.addRenderedContent(RenderUtils.error(context, "Can only create thumbnails for attached images", originalLinkMarkup(resource), false)) :
                    !attachmentManager.systemSupportsThumbnailing() ?
                    context.addRenderedContent(RenderUtils.error(context, "This installation can not generate thumbnails: no image support in Java runtime", originalLinkMarkup(resource), false)) :
                    (attachment == null && !context.isRenderingForWysiwyg()) ?
                        context.addRenderedContent(RenderUtils.error(context, "Attachment '" + image.getFilename() + "' was not found", originalLinkMarkup(resource), false)) :
                        context.addRenderedContent(renderThumbnail(props, attachment, context, image));
        }
        else
        {
            // link to image
            String imageSrc = "";

            if (image.isExternal())
            {
                imageSrc = image.getUrl();
            }
            else if (attachment != null)
            {
                if (context.getOutputType().equals("word"))
                {
                    // get base url that doesn't contain servlet context
                    final String siteRoot = context.getSiteRoot();
                    String baseUrl = context.getBaseUrl();
                    if (siteRoot != null && siteRoot.length() != 0 && baseUrl.indexOf(siteRoot) != -1)
                        baseUrl = baseUrl.substring(0, baseUrl.indexOf(siteRoot));

                    imageSrc += baseUrl;
                }

                imageSrc += attachment.getSrc();
            }
            else
            {
                imageSrc = context.getSiteRoot() + NO_IMAGE_PATH;
            }

            try {
                return context.addRenderedContent(wrapInImageSpan("<img src=\"" + HtmlEscaper.escapeAll(imageSrc, true) + "\" " + buildStyleAttributes(props, match.isThumbnail()) + "/>", props, context));
            } catch (MacroParameterValidationException e) {
                return context.addRenderedContent(RenderUtils.error(e.getMessage()));
            }
        }
    }

    /**
     * Sets the thumbnail flag from the image. For attached thumbnails it also copies the id, src
     * and file name for the preview link. A read failure, including a null attachment, is ignored
     * and leaves the fields from the previous render in place.
     */
    private void loadAttachmentState(EmbeddedImage image, RendererAttachment attachment)
    {
        thumbnail = image.isThumbNail();
        if(thumbnail && !image.isExternal()) {
            try {
                attachmentId = attachment.getId();
                attachmentSrc = attachment.getSrc();
                attachmentFileName = attachment.getFileName();
            } catch(RuntimeException e) {
                //ignore exception
            }
        }
    }

    /**
     * Protected, so subclasses can change where attachments and thumbnails are looked up.
     */
    protected RendererAttachment findAttachment(RenderContext context, EmbeddedResource resource)
    {
        return attachmentManager.getAttachment(context, resource);
    }

    /**
     * Rebuilds the original "!...!" markup shown next to error messages.
     */
    private String originalLinkMarkup(EmbeddedResource resource)
    {
        return "!" + resource.getOriginalLinkText() + "!";
    }

    protected RendererAttachment findThumbnail(RendererAttachment attachment, RenderContext context, EmbeddedImage image)
    {
        return attachmentManager.getThumbnail(attachment, context, image);
    }

    /**
     * Uses the attachment comment as the title unless a title or TITLE property was given. When a
     * thumbnail is found, its img is passed through wrapGeneratedElement before the span. Without
     * an attachment or thumbnail, a 200px-wide img with no src is emitted.
     */
    private String renderThumbnail(Map props, RendererAttachment attachment, RenderContext context, EmbeddedImage image)
    {
        if (attachment != null && TextUtils.stringSet(attachment.getComment()) && !props.containsKey("title") && !props.containsKey("TITLE"))
            props.put("title", attachment.getComment());

        RendererAttachment thumb = null;
        if (attachment != null)
        {
            try
            {
                thumb = findThumbnail(attachment, context, image);
            }
            catch (RuntimeException e)
            {
                return context.addRenderedContent(RenderUtils.error(e.getMessage()));
            }
        }

        String string = null;
        try {
            string =  thumb != null ? wrapInImageSpan(thumb.wrapGeneratedElement("<img height=\"auto\" src=\"" + HtmlEscaper.escapeAll(thumb.getSrc(), true) + "\" " + buildStyleAttributes(props, true) + "/>"), props, context) :
                    wrapInImageSpan("<img width=\"200px\" height=\"auto\" " + buildStyleAttributes(props, true) + "/>", props, context);
        } catch (MacroParameterValidationException e) {
            return context.addRenderedContent(RenderUtils.error(e.getMessage()));
        }
        return string;
    }

    protected String wrapInPreviewLink(String string) {
        // Anchor id is the attachment id plus "_thumb", e.g. 42 gives "42_thumb". The same id and
        // file name feed the file-preview attributes.
        final String src = escapeAttribute(attachmentSrc);
        final String fileName = escapeAttribute(attachmentFileName);
        return "<a id=\"" + attachmentId + "_thumb\" href=\"" + src
                + "\" title=\"" + fileName + "\" file-preview-type=\"image\""
                + " file-preview-id=\"" + attachmentId + "\""
                + " file-preview-title=\"" + fileName + "\">"
                + string
                + "</a>";
    }

    // escapes a value for an HTML attribute, leaving null as it is
    private static String escapeAttribute(String value) {
        return value == null ? null : HtmlEscaper.escapeAll(value, true);
    }

    /**
     * Wraps in the preview link first when the thumbnail flag is set, then in an image-wrap span
     * unless rendering for WYSIWYG. For example, align "right" gives <span class="image-wrap"
     * style="float: right">. An unrecognised align value produces an empty style attribute.
     */
    protected String wrapInImageSpan(String string, Map<Object, Object> props, RenderContext context)
    {
        if(thumbnail) {
            string = wrapInPreviewLink(string);
        }

        StringBuffer stringBuffer = new StringBuffer();
        if (!context.isRenderingForWysiwyg())
        {
            // add float style to outside span to force image alignment
            stringBuffer.append("<span class=\"image-wrap\"");
            if (props.get("align") != null)
            {
                stringBuffer.append(" style=\"");
                String alignment = props.get("align").toString();
                if (alignment.equals("left"))
                {
                    stringBuffer.append("float: left");
                }
                else if (alignment.equals("right"))
                {
                    stringBuffer.append("float: right");
                }
                else if (alignment.equals("center") || alignment.equals("centre"))
                {
                    stringBuffer.append("display: block; text-align: center");
                }
                stringBuffer.append("\"");
            }
            stringBuffer.append(">");
        }
        stringBuffer.append(string);
        if (!context.isRenderingForWysiwyg())
        {
            stringBuffer.append("</span>");
        }
        return stringBuffer.toString();
    }

    /**
     * Walks the properties in sorted key order, so the attribute order is stable, and expects
     * String keys and values. Example: border=2, bordercolor=red, title=x with the thumbnail flag
     * gives 'title="x" style="border: 2px solid red; max-width: 200px" '.
     */
    protected String buildStyleAttributes(Map props, boolean isThumbnail)
            throws MacroParameterValidationException
    {
        StringBuffer buffer = new StringBuffer(20);
        StringBuffer styles = new StringBuffer(30);
        SortedMap orderedProps = new TreeMap(props);
        for (Iterator i = orderedProps.keySet().iterator(); i.hasNext();)
        {
            final String propName = (String) i.next();
            // align is handled by wrapInImageSpan, and bordercolor is only used inside the border
            // value, so neither becomes an attribute.
            if (propName.equals("align") || propName.equals("bordercolor"))
                continue;

            if (styleValidators.containsKey(propName))
            {
                final StyleValidator base = (StyleValidator) styleValidators.get(propName);
                String propValue = (String) orderedProps.get(propName);

                base.validator.assertValid(propValue);

                if (propName.equals("border"))
                {
                    // The unit check is a substring test, so any value containing px, pt or em is
                    // kept as written.
                    if (propValue.contains("px")
                            || propValue.contains("pt") || propValue.contains("em"))
                    {
                        // nothing to change
                    }
                    else
                    {
                        // assume number or style with no units
                        propValue += "px";
                    }

                    // solid border, black unless a border color is given
                    propValue += " solid ";

                    if (orderedProps.containsKey("bordercolor"))
                    {
                        final String colorValue = (String) orderedProps.get("bordercolor");
                        final StyleValidator colorStyle = (StyleValidator) styleValidators.get("bordercolor");
                        // bordercolor is validated only when a border is also given; on its own it
                        // is dropped.
                        colorStyle.validator.assertValid(colorValue);
                        propValue += colorValue;
                    }
                    else
                    {
                        propValue += "black";
                    }
                }

                styles.append(" ").append(base.cssProperty).append(": ").append(propValue).append(";");
            }
            else
            {
                // Parameter names and values are both HTML-escaped before being written as
                // attributes.
                buffer.append(HtmlEscaper.escapeAll(propName, true)).append("=\"").append(HtmlEscaper.escapeAll((String) orderedProps.get(propName), true)).append("\" ");
            }
        }
        if (isThumbnail) {
            styles.append(" ").append("max-width").append(": ").append("200px").append(";");
        }

        // Every style entry starts with a space and ends with ";", so trimming both ends leaves
        // entries separated by "; ". No style attribute is written when there are no style
        // entries.
        if (styles.length() > 0)
        {
            // clean up extra semicolon and leading space before the style
            styles.deleteCharAt(styles.length() - 1);
            if (styles.charAt(0) == ' ')
            {
                styles.deleteCharAt(0);
            }
            buffer.append("style=\"").append(styles).append("\" ");
        }

        return buffer.toString();
    }

    /**
     * Pairs the CSS property name written into the style attribute with the validator applied to
     * the raw parameter value.
     */
    private static class StyleValidator
    {
        String cssProperty;
        ParameterValidator validator;

        StyleValidator(String style, ParameterValidator val)
        {
            cssProperty = style;
            validator = val;
        }
    }
}
