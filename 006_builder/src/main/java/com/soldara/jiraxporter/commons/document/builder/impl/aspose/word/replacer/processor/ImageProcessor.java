/*
 * Expands an images statement into one child image node per attachment, and inserts image shapes
 * into the Aspose Words document. process reads a JSON array of attachments from the shared field
 * map and can sort it. It then narrows the list by numeric index, First, Last, or the URL tied to
 * the current iteration, and passes each image to DocumentProcessor as an ImageAttachModel child.
 * insertImageWithValidations loads the bytes, converts SVG to PNG, applies EXIF handling, sizes
 * the shape from the model and any enclosing cell, and appends it in a new paragraph.
 * insertImageFromUrl sizes an image only from explicit dimensions.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Cell;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Node;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.aspose.words.ParagraphFormat;
import com.aspose.words.Shape;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.commons.document.builder.api.dto.AttachmentDto;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImageAttachModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImagesModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.SortBy;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;
import com.soldara.jiraxporter.commons.document.builder.impl.common.images.utils.ImageUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.common.images.utils.SvgToPngConverter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageProcessor implements IStatementProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImageProcessor.class);

    /**
     * Every model or argument width and height is multiplied by this before it is set on an Aspose
     * shape, whose sizes are in points; for example 200 becomes 150.
     */
    private static final double POINT_SEVENTY_FIVE = 0.75;

    private final DataProcessingModel dataProcessing;

    private final DocumentProcessor docProcessor;

    private final PatternProcessor patternProcessor;

    public ImageProcessor(DocumentProcessor docProcessor, DataProcessingModel dataProcessing, PatternProcessor patternProcessor) {
        this.docProcessor = docProcessor;
        this.dataProcessing = dataProcessing;
        this.patternProcessor = patternProcessor;
    }

    @Override
    public void process(ProcessingNodeModel pnm) {

        LOGGER.debug("Start Image processing.");
        ImagesModel imageModel = (ImagesModel) pnm.getStatementData();
        docProcessor.addOnlyNodeToRemove(pnm.getNode());

        // Gson parses created dates with this pattern. If the JSON dates do not match it, parsing
        // throws, the error is caught below, and the statement yields no images.
        Gson gson = new GsonBuilder().setDateFormat("EEEE, MMMM d, yyyy h:mm:ss a z").create();
        List<AttachmentDto> images = new ArrayList<>();

        // The sort mode chooses the comparison: Name compares names case-insensitively, and every
        // other mode compares created dates in ascending order. The comparator is applied only
        // when sortby is neither null nor None.
        Comparator<AttachmentDto> imageComparator =
                (a, b) -> {
                    if (imageModel.getSortby() == SortBy.Name) {
                        return a.getName().compareToIgnoreCase(b.getName());
                    } else {
                        return a.getCreatedDate().compareTo(b.getCreatedDate());
                    }
                };

        // When an index is found for the key under the JQL variable now iterating, images are
        // later matched by URL instead of selected by position.
        String imageIndex = patternProcessor.getIndexByVariable(imageModel.getMapKey(), dataProcessing.getCurrentJqlIssuesVariableIterating());
        String finalMapKey = patternProcessor.replaceIterator(imageModel.getMapKey());
        try {

            String imagesString;
            // A key ending in Images names the whole array. A key such as xImages[2] or
            // xImages[Last] is cut at its last '[' so that the array field xImages is read. A
            // missing field throws NullPointerException, which is caught below.
            if (finalMapKey.endsWith("Images")) {
                imagesString = dataProcessing.getFields().get(finalMapKey).toString();
            } else {
                imagesString = dataProcessing.getFields().get(finalMapKey.substring(0, finalMapKey.lastIndexOf('['))).toString();
            }

            List<AttachmentDto> tempImages = gson.fromJson(imagesString, new TypeToken<List<AttachmentDto>>() {}.getType());
            if (null != imageModel.getSortby() && SortBy.None != imageModel.getSortby()) {
                tempImages.sort(imageComparator);
            }

            if (imageIndex == null) {
                // A numeric suffix selects that element after sorting; for example Images[1] out
                // of three attachments gives the second one. An out-of-range number throws and is
                // caught, which leaves images empty. Last and First pick the ends of a non-empty
                // list, and any other key keeps the whole list.
                Matcher matcher = Pattern.compile("(Images)\\[(\\d+)\\]").matcher(finalMapKey);
                if (matcher.find()) {
                    images.add(tempImages.get(Integer.parseInt(matcher.group(2))));
                } else if (finalMapKey.contains("Images[Last]") && !tempImages.isEmpty()) {
                    images.add(tempImages.get(tempImages.size() - 1));
                } else if (finalMapKey.contains("Images[First]") && !tempImages.isEmpty()) {
                    images.add(tempImages.get(0));
                } else {
                    images = tempImages;
                }
            } else {
                // Keeps every attachment whose URL equals the string value stored under the
                // resolved key, so several attachments with the same URL are all inserted.
                images.addAll(tempImages.stream().filter(image -> image.getUrl().equals(String.valueOf(dataProcessing.getFields().get(finalMapKey)))).collect(Collectors.toList()));
            }
            LOGGER.debug("Images from JSON Array.");
        } catch (RuntimeException ex) {
            LOGGER.error("Error sorting individual images...{}", ex.getLocalizedMessage(), ex);
        }

        if (images != null && !images.isEmpty()) {
            for (AttachmentDto image: images) {
                // Iterator placeholders in the model's expression are resolved on each pass. The
                // same model object is shared by every child created here.
                imageModel.setExpression(patternProcessor.replaceIterator(imageModel.getExpression()));
                // Copies the template paragraph's alignment into the model, so that
                // insertImageWithValidations later aligns the image paragraph the same way.
                if ((pnm.getNode() != null) && (pnm.getNode().getNodeType() == NodeType.PARAGRAPH)) {
                    Paragraph tempParagraph = (Paragraph) pnm.getNode();
                    ParagraphFormat tempPF = tempParagraph.getParagraphFormat();
                    imageModel.setAlignment(tempPF.getAlignment());
                }

                // Each child keeps the statement's node and its section, column and break
                // settings, so it is processed in the same layout context as the statement.
                pnm.addNewChild(new ProcessingNodeModel(Statement.Image, pnm.getNode(), new ImageAttachModel(imageModel, image), false, null, null, pnm.getSectionColumnsCount(), pnm.hasSectionBreak(), pnm.getBreakType(), pnm.getPageOrientation()));
                LOGGER.debug("Processing image: {}", image.getName());
            }

            // Children are processed only when at least one image was selected. The list of
            // inserted image ids is cleared afterwards only when the for level is zero.
            docProcessor.addNewProcessedChildren(pnm);
            if(dataProcessing.getForLevel() == 0) {
                dataProcessing.clearInsertedImages();
            }
        }
        LOGGER.debug("Start Image processing.");
    }

    /**
     * Returns the new paragraph holding the image. Returns lastNode unchanged when lastNode is
     * detached or when insertion throws. The image is first inserted at the builder's current
     * position, and appending it to a paragraph inserted at lastNode moves it there.
     */
    public Node insertImageFromUrl(String url, Integer width, Integer height, Node lastNode) {
        try {
            LOGGER.debug("Start insertImageFromUrl.");
            if (null == lastNode.getParentNode()) {
                return lastNode;
            }
            DocumentBuilder builder = docProcessor.getCurrentBuilder();
            Shape image = builder.insertImage(url);

            // When both sizes are given, the aspect ratio is unlocked so each size is set exactly.
            // When only one is given, the ratio stays locked and the other dimension follows. When
            // neither is given, the native size is kept.
            if (null != width && null != height) {
                image.setAspectRatioLocked(false);
                image.setWidth(width * POINT_SEVENTY_FIVE);
                image.setHeight(height * POINT_SEVENTY_FIVE);
            } else if (null != width) {
                image.setAspectRatioLocked(true);
                image.setWidth(width * POINT_SEVENTY_FIVE);
            } else if (null != height) {
                image.setAspectRatioLocked(true);
                image.setHeight(height * POINT_SEVENTY_FIVE);
            }

            builder.moveTo(lastNode);
            Paragraph paragraph = builder.insertParagraph();
            paragraph.appendChild(image);

            LOGGER.debug("End insertImageFromUrl.");

            return paragraph;

        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);

            return lastNode;
        }
    }

    public void insertImageWithValidations(AttachmentDto imageAttachment, ImagesModel imageModel, Node node) {
        try {
            LOGGER.debug("Start insertImageWithValidations.");
            DocumentBuilder builder = docProcessor.getCurrentBuilder();
            Shape image = null;

            byte[] imageData;
            // A non-empty URL is loaded through the resource manager; otherwise the bytes are read
            // from the attachment's file path.
            if(imageAttachment.getUrl() != null && !"".equals(imageAttachment.getUrl())) {
                imageData = dataProcessing.getComponentContainer().getResourceManager()
                        .loadResource(imageAttachment.getUrl());
            } else {
                File imageFile = new File(imageAttachment.getFilePath());
                imageData = Files.readAllBytes(imageFile.toPath());
            }

            // SVG bytes are rasterized to PNG before insertion.
            if (ImageUtils.isSvgImage(imageData)) {
                SvgToPngConverter imageConverter = new SvgToPngConverter(imageData);
                imageData = imageConverter.convertToSvg2Png();
            }

            if ((null != imageData)) {
                Object obj = dataProcessing.getComponentContainer().getProperties().get("images.process.exif");
                // The EXIF setting is read from images.process.exif and falls back to
                // xporter.images.process.exif. The value, which may be null, is passed to
                // ImageUtils.processExif.
                Object isToProcess = obj != null ? obj : dataProcessing.getComponentContainer().getProperties().get("xporter.images.process.exif");
                builder.moveTo(node.getParentNode().getLastChild());
                image = builder.insertImage(ImageUtils.processExif(imageData,isToProcess));
                // Records the attachment id as inserted. process clears this record when the for
                // level is zero.
                dataProcessing.addInsertedImage(String.valueOf(imageAttachment.getId()));
            }

            if (null != image) {
                // Sizing runs in this order. An explicit width is applied first; without one, an
                // image inside a cell is shrunk to 5 points under the cell width when it reaches
                // that width. The explicit height comes next, then the max width and max height
                // caps. For example, an unset width in a 100-point cell turns a 120-point image
                // into one 95 points wide.
                image.setAspectRatioLocked(imageModel.isToScale());

                if (imageModel.getWidth() != null) {
                    image.setWidth(imageModel.getWidth() * POINT_SEVENTY_FIVE);
                } else if (null != image.getAncestor(NodeType.CELL)) {
                    double maxWidth = ((Cell) image.getAncestor(NodeType.CELL)).getCellFormat().getWidth();
                    if (image.getWidth() >= maxWidth) {
                        image.setWidth(maxWidth - 5);
                    }
                }

                if (imageModel.getHeight() != null) {
                    image.setHeight(imageModel.getHeight() * POINT_SEVENTY_FIVE);
                }

                // When a cap applies and the other dimension was set explicitly, the ratio is
                // unlocked so that the explicit value survives. Otherwise a locked ratio shrinks
                // the other dimension too. For example, maxWidth 400 caps any width over 300
                // points at 300.
                if (imageModel.getMaxWidth() != null && image.getWidth() > imageModel.getMaxWidth() * POINT_SEVENTY_FIVE) {
                    if (imageModel.getHeight() != null) {
                        image.setAspectRatioLocked(false);
                    }
                    image.setWidth(imageModel.getMaxWidth() * POINT_SEVENTY_FIVE);
                }

                if (imageModel.getMaxHeight() != null && image.getHeight() > imageModel.getMaxHeight() * POINT_SEVENTY_FIVE) {
                    if (imageModel.getWidth() != null) {
                        image.setAspectRatioLocked(false);
                    }
                    image.setHeight(imageModel.getMaxHeight() * POINT_SEVENTY_FIVE);
                }

                // The image moves into a new paragraph after the parent's current last child. That
                // paragraph takes the alignment that process copied from the template paragraph.
                Node lastNode = node.getParentNode().getLastChild();
                builder.moveTo(lastNode);
                Paragraph paragraph = builder.insertParagraph();
                paragraph.appendChild(image);
                paragraph.getParagraphFormat().setAlignment(imageModel.getAlignment());
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
        LOGGER.debug("End insertImageWithValidations.");
    }
}
