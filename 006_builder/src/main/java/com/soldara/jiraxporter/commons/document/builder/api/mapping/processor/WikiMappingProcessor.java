/*
 * Converts wiki-markup field values into HTML for document generation. `resolve` expands the field
 * placeholder and checks whether the mapping manager holds a marked wiki variant of any referenced
 * field. If it does, those variants are resolved directly and restyled; if not, the plain value
 * goes through `process`. `process` hides links and `{noformat}` blocks behind anchors and encodes
 * images into `cBxAc…cAxBc` tokens before the resource manager renders the wiki. It then restores
 * the hidden parts, turns image tokens into `<img>` tags from the issue's attachment JSON, and
 * post-processes the HTML with Jsoup. The static `replaceWikiAttachments` rewrites `[^name]`
 * attachment references inside Aspose nodes into hyperlinks.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.aspose.words.FindReplaceOptions;
import com.aspose.words.Node;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.dto.AttachmentDto;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;
import com.soldara.jiraxporter.commons.document.builder.api.resources.WikiImageResource;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.MappingHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.LinkModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor.HyperLinkProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor.PatternProcessor;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WikiMappingProcessor extends FunctionMappingProcessor {

    /**
     * Regex form of the exclamation-point placeholder. As the replacement text in
     * `replaceWikiImages`, each backslash escapes the dot, so the literal `.cBExPointAc.` is
     * inserted. As a pattern in `processWikiImages`, it matches that same literal text and turns
     * it back into `!`.
     */
    public static final String EXCLAMATION_POINT = "\\.cBExPointAc\\.";

    protected static final Logger LOGGER = LoggerFactory.getLogger(WikiMappingProcessor.class);
    /**
     * Prepended to the text of every `<li>` directly under a `<ul>` in `process`.
     */
    private static final char BULLET = '\u25CF';
    private static final String IMAGE_HTML = "<img src=\"%s\">";
    /**
     * Three alternatives, and each match fills exactly one group. Group 1 takes names ending in an
     * image extension, group 2 takes a name followed by `|` options, and group 3 takes `http`
     * URLs. Example: `!a.png|thumbnail!` fails group 1, because the extension is not directly
     * before the closing `!`, so group 2 captures `a.png|thumbnail`.
     */
    private static final String WIKI_IMAGE_REGEX = "!([^!]+\\.(?:jpg|png|bmp|gif|tiff|svg|jpeg|JPG|PNG|BMP|GIF|TIFF|SVG|JPEG))!|!([^!]+\\|.*?)!|!(http[^!]+)!";

    public WikiMappingProcessor(String placeHolder, MappingManager mappingManager,
                                ComponentContainer componentContainer,
                                FunctionField functionField) {
        super(placeHolder, mappingManager, componentContainer, functionField);
    }

    /**
     * Scans the node's text for `[^name]` references to known attachments and rewrites each one as
     * an `@{title=…|href=…}` expression in the node's range. It then hands that expression to
     * `HyperLinkProcessor`. When the whole node is done, it continues with the next sibling.
     */
    public static void replaceWikiAttachments(Node node, String attachments, PatternProcessor patternProcessor,
                                              DataProcessingModel dataProcessing, ProcessingNodeModel pnm) {
        try {
            // The date format must match how dates appear in the attachment JSON;
            // `processWikiImages` parses with the same format.
            Gson gson = new GsonBuilder()
                    .setDateFormat("EEEE, MMMM d, yyyy h:mm:ss a z")
                    .create();
            List<AttachmentDto> attachmentsDto = gson.fromJson(attachments, new TypeToken<ArrayList<AttachmentDto>>() {
            }.getType());
            // Builds one alternation from the quoted attachment names. Example: a single
            // attachment `spec.pdf` gives `\[\^(\Qspec.pdf\E)]`, which matches `[^spec.pdf]` and
            // captures `spec.pdf` in group 1.
            String attachmentRegex = "\\[\\^("
                    + attachmentsDto.stream().map(AttachmentDto::getName).map(Pattern::quote)
                    .collect(Collectors.joining("|")) + ")]";
            Pattern attachmentPattern = Pattern.compile(attachmentRegex);
            // The matcher runs over the text as it was before any replacement, so rewriting the
            // range inside the loop does not disturb the scan.
            Matcher attachmentMatcher = attachmentPattern.matcher(node.getText());
            while (attachmentMatcher.find()) {
                if (attachmentMatcher.group() != null) {
                    // The captured name came from the list itself, so a URL is normally found; an
                    // exception from `get` would end up in the catch below.
                    String attachmentUrl = attachmentsDto.stream()
                            .filter(attachment -> attachment.getName().equals(attachmentMatcher.group(1)))
                            .map(AttachmentDto::getUrl)
                            .findFirst()
                            .get();
                    FindReplaceOptions findReplaceOptions = new FindReplaceOptions();
                    node.getRange().replace(attachmentMatcher.group(),
                            "@{title=" + attachmentMatcher.group(1) + "|href=" + attachmentUrl + "}",
                            findReplaceOptions);
                    // Re-reads the rewritten range so the pattern processor can parse the inserted
                    // expression into a `LinkModel`. A `null` model means no hyperlink mapping was
                    // recognised, and the node keeps the `@{…}` text.
                    String processingText = node.getRange().getText();
                    String mapping = patternProcessor.getNextMapping(processingText, false);
                    LinkModel linkModel = patternProcessor.nextHyperLinkMapping(mapping);
                    if (linkModel != null) {
                        LOGGER.debug("Processing 'Hyperlink'.");
                        linkModel.setOriginalExpression(MappingHelper.escapeMapping(mapping));
                        HyperLinkProcessor hyperLinkProcessor = new HyperLinkProcessor(dataProcessing);
                        // The new processing model copies the section column count, break and page
                        // orientation from `pnm`.
                        hyperLinkProcessor.process(new ProcessingNodeModel(
                                Statement.HyperLink,
                                node,
                                linkModel,
                                false,
                                null,
                                null,
                                pnm.getSectionColumnsCount(),
                                pnm.hasSectionBreak(),
                                pnm.getBreakType(),
                                pnm.getPageOrientation()));
                    }
                }
            }
            // Recursion takes one stack frame per sibling, so a long run of siblings deepens the
            // call stack.
            if (node.getNextSibling() != null) {
                replaceWikiAttachments(node.getNextSibling(), attachments, patternProcessor, dataProcessing, pnm);
            }
        } catch (Exception e) {
            LOGGER.error("An exception has occurred while attachments were being loaded from IssueMapping.", e);
        }
    }

    /**
     * Rewrites class-based Jira markup to inline styles and maps `del`/`ins`/`em`/`cite` to
     * `strike`/`u`/`i`. Only these exact tag texts are matched, so a tag with other attributes or
     * quoting is left as it is.
     */
    public static String preProcessHtml(String html) {
        String htmlCopy = html;

        htmlCopy = htmlCopy.replaceAll("<div class=\"preformattedContent panelContent\">",
                "<div style=\"border: 1px solid #cccccc;border-radius: 3px 3px 3px 3px;margin: 9px 0;background: #f5f5f5; line-height: 1.33333333333333;padding: 9px 12px;display: block;\">");

        htmlCopy = htmlCopy.replaceAll("<del>", "<strike>");
        htmlCopy = htmlCopy.replaceAll("</del>", "</strike>");
        htmlCopy = htmlCopy.replaceAll("<ins>", "<u>");
        htmlCopy = htmlCopy.replaceAll("</ins>", "</u>");

        htmlCopy = htmlCopy.replaceAll("<table class='confluenceTable'>",
                "<table style='border-collapse:collapse;margin:5px 0 5px 2px;width:auto;'>");
        htmlCopy = htmlCopy.replaceAll("<th class='confluenceTh'>",
                "<th style='background: #f0f0f0; border: 1px solid #ccc; padding: 3px 4px 3px 4px; text-align: center;'>");
        htmlCopy = htmlCopy.replaceAll("<td class='confluenceTd'>",
                "<td style='border:1px solid #ccc;padding:3px 4px 3px 4px;'>");

        return replaceItalicTags(htmlCopy);
    }

    /**
     * Replaces wiki images with Base64 encoded placeholders that are resolved later on
     * by the 'processWikiImages' method, and escapes the remaining exclamation points.
     *
     * @param input wiki text
     * @return input without wiki images
     */
    public static String replaceWikiImages(String input) {
        // The text between the markers is Base64, so it holds no `!`, `$` or backslash. The wiki
        // renderer therefore does not see an image, and `appendReplacement` needs no quoting.
        Pattern imagePattern = Pattern.compile(WIKI_IMAGE_REGEX);
        Matcher imageMatcher = imagePattern.matcher(input);
        StringBuffer imageBuffer = new StringBuffer();
        while (imageMatcher.find()) {
            // Stops at the first non-null group, which is the one alternative that matched.
            for (int i = 1; i <= imageMatcher.groupCount(); i++) {
                if (imageMatcher.group(i) != null) {
                    String img = imageMatcher.group(i);
                    imageMatcher.appendReplacement(imageBuffer, "cBxAc" + encodeBase64(img) + "cAxBc");
                    break;
                }
            }
        }

        imageMatcher.appendTail(imageBuffer);
        // Hides every `!` that is not part of a literal `(!)`: the pattern matches a `!` that
        // lacks a preceding `(` or lacks a following `)`. Example: `Hi! (!)` becomes
        // `Hi.cBExPointAc. (!)`.
        return imageBuffer.toString().replaceAll("(?<!\\()!|!(?!\\))", EXCLAMATION_POINT);
    }

    private static String encodeBase64(String input) {
        byte[] encodedBytes = Base64.getEncoder().encode(input.getBytes(StandardCharsets.UTF_8));
        return new String(encodedBytes, StandardCharsets.UTF_8);
    }

    /**
     * Throws `IllegalArgumentException` if the input is not valid Base64.
     */
    public static String decodeBase64(String input) {
        byte[] decodedBytes = Base64.getDecoder().decode(input);
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }

    private static String replaceItalicTags(String text) {
        return text.replaceAll("<em>", "<i>").
                replaceAll("</em>", "</i>").
                replaceAll("<cite>", "<i>").
                replaceAll("</cite>", "</i>");
    }


    @Override
    public Object resolve() {
        String tempValue;
        boolean hasSpecialWiki = false;

        // Wraps the function's field name as `${…}` and resolves iteration indices through the
        // mapping manager before searching it for field references.
        String originalFieldName = XporterBuilderUtils.replaceIterations("${" + getFunctionField().getFieldName() +
                "}", this.getMappingManager());
        String value = originalFieldName;

        // We verify if field contains Wiki fields
        final Matcher fieldsMatcher
                = Pattern.compile(XporterMacroPatternConstants.FIELD_PATTERN).matcher(originalFieldName);
        // For each field reference, a variant is built by appending the fixed marker after the
        // field name. When the mapping manager has a value for that variant, the reference is
        // swapped for it and the wiki path is taken.
        while (fieldsMatcher.find()) {
            String curFieldName = XporterBuilderUtils.getFieldName(fieldsMatcher.group());
            String wikiFieldName =
                    fieldsMatcher.group().replaceAll(Pattern.quote(curFieldName),
                            curFieldName + "#fe1e1491d5c320d4632fbe4f51fe3e42#");
            if (null != getMappingManager().getValue(XporterBuilderUtils.getFieldName(wikiFieldName))) {
                hasSpecialWiki = true;
                // Swap the field name with its wiki variant.
                value = value.replaceFirst(Pattern.quote(fieldsMatcher.group()),
                        java.util.regex.Matcher.quoteReplacement(wikiFieldName));
            }
        }

        // On the wiki path the variant is resolved directly and restyled. An invalid filter yields
        // an empty string. All newlines are then removed and one is placed after each `</p>`, so
        // paragraphs end up one per line.
        if (hasSpecialWiki) {
            try {
                tempValue = (String) preResolve(value);
                tempValue = preProcessHtml(tempValue);
            } catch (InvalidFilterException e) {
                LOGGER.error("Invalid Filter {}", e.getFilter(), e);
                tempValue = "";
            }
            tempValue = tempValue.replaceAll("\n", "");
            tempValue = tempValue.replaceAll("</p>", "</p>\n");
            return tempValue;
        }

        // Without a wiki variant, the plain field value is used (empty if the mapping manager has
        // none) and is rendered by `process`.
        value = (getMappingManager().getValue(XporterBuilderUtils.getFieldName(originalFieldName)) != null) ?
                getMappingManager().getValue(XporterBuilderUtils.getFieldName(originalFieldName)).toString() : "";
        return process(value);
    }

    @Override
    public Object process(String value) {
        Object processLinks;
        Object processImages;
        if (value != null) {
            String copyOfValue = value;
            LOGGER.debug("Replacing with wiki");
            LOGGER.debug("value before wiki replace\n\n {}", copyOfValue);
            String noFormatStart =
                    "<div style='border: 1px solid #cccccc;border-radius: 3px 3px 3px 3px;margin: 9px 0;background: #f5f5f5; line-height: 1.33333333333333;padding: 9px 12px;display: block;'><font face='Courier New' size='3'><span style='display:block;margin: 0;padding: 0;white-space: pre;word-break: normal;max-height: 30em;overflow: auto;word-wrap:normal;'>";
            String noFormatEnd = "</span></font></div>";
            List<String> newLinkContents = new ArrayList<>();
            List<String> randomLinkAnchors = new ArrayList<>();
            // Fills `newLinkContents` and `randomLinkAnchors` as parallel lists. After rendering,
            // each anchor is swapped back for the content at the same index.
            copyOfValue = getComponentContainer().getResourceManager().normalizeLinks(value, copyOfValue,
                    newLinkContents, randomLinkAnchors, getMappingManager().getMergedMapping());
            Matcher noFormatMatcher =
                    Pattern.compile("\\{noformat}(.*?)\\{noformat}", Pattern.DOTALL).matcher(copyOfValue);
            List<String> noFormatOccurences = new ArrayList<>();
            List<String> randomAnchors = new ArrayList<>();

            while (noFormatMatcher.find()) {
                // Line breaks become `<br/>` because the block skips the renderer and is
                // reinserted after `excelCellCompatibility` removes newlines.
                noFormatOccurences.add(
                        noFormatMatcher.group(1).replaceAll("\r\n", "<br/>").replaceAll("\n", "<br/>"));
                String random = UUID.randomUUID().toString();
                randomAnchors.add(random);
                // Reassigning `copyOfValue` does not affect the matcher, which keeps scanning the
                // original string. Each UUID anchor therefore replaces its block literally.
                copyOfValue = copyOfValue.replace(noFormatMatcher.group(0), random);
            }

            // Images are encoded only after `{noformat}` blocks have been taken out, so `!`
            // characters inside those blocks are neither treated as images nor escaped.
            String processedValue = replaceWikiImages(copyOfValue);
            String renderResult = getComponentContainer().getResourceManager().renderWikiFieldToHtml(processedValue);
            // Runs before the anchors are restored, so its newline and tab stripping does not
            // touch `{noformat}` content or normalised links.
            renderResult = excelCellCompatibility(renderResult);
            for (int x = 0; x < noFormatOccurences.size(); x++) {
                renderResult = renderResult.replace(randomAnchors.get(x),
                        noFormatStart + noFormatOccurences.get(x) + noFormatEnd);
            }
            for (int x = 0; x < newLinkContents.size(); x++) {
                renderResult = renderResult.replace(randomLinkAnchors.get(x), newLinkContents.get(x));
            }
            renderResult = processWikiImages(renderResult);

            Document parsedResult = Jsoup.parse(renderResult);
            // Turning off pretty printing stops Jsoup from adding indentation and newlines to the
            // output.
            parsedResult.outputSettings().indentAmount(0).prettyPrint(false);

            Elements lis = parsedResult.select("ul>li");
            lis.forEach(li -> li.prepend(String.valueOf(BULLET)));

            // A missing property leaves links or images enabled. Any value whose string is not
            // `true` (case-insensitive) disables them. Disabled links are renamed to `<p>` and
            // keep their attributes.
            processLinks = getComponentContainer().getProperties().get("document.wiki.process.links");
            processImages = getComponentContainer().getProperties().get("document.wiki.process.images");

            if (processLinks != null && !Boolean.parseBoolean(String.valueOf(processLinks))) {
                parsedResult.getElementsByTag("a").forEach(link -> link.tagName("p"));
            }
            if (processImages != null && !Boolean.parseBoolean(String.valueOf(processImages))) {
                parsedResult.getElementsByTag("img").forEach(org.jsoup.nodes.Node::remove);
            }

            return parsedResult.body().html();
        } else {
            return value;
        }
    }

    /**
     * Replaces headings with sized `font` tags (levels 4–6 also bold) and removes tabs. It also
     * removes every newline except one directly followed by `<ul` or `<ol`. Example: `</p>\n<p>`
     * becomes `</p><p>`, while `</p>\n<ul>` keeps its newline.
     */
    private String excelCellCompatibility(String renderResult) {
        String result = renderResult;
        result = replaceItalicTags(result);
        result = result.replaceAll("<h1>", "<font style='line-height:30px; font-size:24px; color:#333;'>");
        result = result.replaceAll("</h1>", "</font>");
        result = result.replaceAll("<h2>", "<font style='line-height:30px; font-size:20px; color:#333;'>");
        result = result.replaceAll("</h2>", "</font>");
        result = result.replaceAll("<h3>", "<font style='line-height:24px; font-size:16px; color:#333;'>");
        result = result.replaceAll("</h3>", "</font>");
        result = result.replaceAll("<h4>", "<font style='line-height:20px; font-size:16px; color:#333;'><b>");
        result = result.replaceAll("</h4>", "</b></font>");
        result = result.replaceAll("<h5>", "<font style='line-height:20px; font-size:14px; color:#333;'><b>");
        result = result.replaceAll("</h5>", "</b></font>");
        result = result.replaceAll("<h6>", "<font style='line-height:20px; font-size:12px; color:#707070;'><b>");
        result = result.replaceAll("</h6>", "</b></font>");

        result = result.replaceAll("\t", "");
        result = result.replaceAll("(\n)(?!<(u|o)l[^>]*>)", "");
        return result;
    }

    /**
     * Resolves the image tokens left by `replaceWikiImages` into `<img>` tags, drops them, or
     * restores them as wiki text.
     */
    private String processWikiImages(String input) {

        String modifiedKey = XporterBuilderUtils.getFieldName(getFunctionField().getFieldName());
        // Exclamation points are restored first, so the decoded image text and any fallback
        // `!name!` output sit alongside ordinary `!` characters.
        String renderResult = input.replaceAll(EXCLAMATION_POINT, "!");
        // Check if we have images on Attachments

        Matcher imageMatcher = Pattern.compile("cBxAc(.*?)cAxBc", Pattern.DOTALL).matcher(renderResult);
        Gson gson = new GsonBuilder()
                .setDateFormat("EEEE, MMMM d, yyyy h:mm:ss a z")
                .create();

        Object processImages = getComponentContainer().getProperties().get("document.wiki.process.images");
        List<AttachmentDto> imageAttachments = new ArrayList<>();
        while (imageMatcher.find()) {
            String decodedImg = decodeBase64(imageMatcher.group(1));
            // The decoded text is wrapped back in `!` so `WikiImageResource` can parse it; its
            // resource string is used as the image name.
            WikiImageResource wikiImageResource = WikiImageResource.build("!" + decodedImg + "!");
            String imageName = wikiImageResource.getResource();

            // Images are dropped when image processing is disabled
            if (processImages != null && !Boolean.parseBoolean(String.valueOf(processImages))) {
                renderResult = renderResult.replace(imageMatcher.group(0), "");
            } else if (imageName.startsWith("http")) {
                renderResult = renderResult.replace(imageMatcher.group(0),
                        String.format(IMAGE_HTML, imageName));
            } else {
                // A `|thumbnail` option selects the attachment's thumbnail URL instead of its full
                // URL.
                boolean isThumbnail = decodedImg.contains("|thumbnail");
                try {
                    String mapping = XporterBuilderUtils.replaceIterations(modifiedKey, getMappingManager());
                    // Derives the issue-map key of the image list. Example: `Links[2].Description`
                    // gives `Links[2].Images`, and a key without `].` gives `Images`.
                    mapping = (-1 != mapping.lastIndexOf("].")) ?
                            mapping.substring(0, mapping.lastIndexOf("].") + 1).concat(".Images") :
                            "Images";
                    if (getMappingManager().getIssueMap().get(mapping) == null) {
                        // Falls back to the segment before the first `].`. Example: a missing
                        // `Sub[1].Links[2].Images` becomes `Sub[1].Images` if present, otherwise
                        // `Images`.
                        mapping = (getMappingManager().getIssueMap().
                                get(mapping.substring(0, mapping.indexOf("].")).concat("].Images")) != null) ?
                                mapping.substring(0, mapping.indexOf("].")).concat("].Images") :
                                "Images";

                    }
                    imageAttachments = gson.fromJson(getMappingManager().getIssueMap().get(mapping).toString(),
                            new TypeToken<List<AttachmentDto>>() {
                            }.getType());
                } catch (RuntimeException ex) {
                    LOGGER.error("Error parsing Image Field", ex);
                }
                // Attachments are matched by exact name against the image resource string.
                Optional<AttachmentDto> attachmentDto = imageAttachments.stream().filter(attachment ->
                        attachment.getName().equals(imageName)).findFirst();
                if (attachmentDto.isPresent()) {
                    renderResult = renderResult.replace(
                            imageMatcher.group(0),
                            String.format(IMAGE_HTML,
                                    isThumbnail ? attachmentDto.get().getThumbnailUrl() : attachmentDto.get().getUrl())
                    );
                } else {
                    // With no matching attachment, the image is written back as `!name!` wiki
                    // text.
                    renderResult = renderResult.replace(imageMatcher.group(0), "!" + imageName + "!");
                }
            }
        }
        return renderResult;
    }
}
