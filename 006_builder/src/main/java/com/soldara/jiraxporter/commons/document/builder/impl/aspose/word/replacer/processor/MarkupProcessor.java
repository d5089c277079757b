package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Field;
import com.aspose.words.FieldCollection;
import com.aspose.words.FieldType;
import com.aspose.words.FindReplaceDirection;
import com.aspose.words.FindReplaceOptions;
import com.aspose.words.Node;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.aspose.words.Run;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.commons.document.builder.api.dto.AttachmentDto;
import com.soldara.jiraxporter.commons.document.builder.api.format.OutputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.WikiMappingProcessor;
import com.soldara.jiraxporter.commons.document.builder.api.resources.WikiImageResource;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator.ReplaceFirstOccurrenceEvaluator;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator.ReplaceWithHtmlEvaluator;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.ImageHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.MarkupModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;
import com.soldara.jiraxporter.commons.document.builder.impl.common.images.utils.ImageUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.common.images.utils.SvgToPngConverter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains common encapsulation logic to parse a markup processing and providing operations like render wiki,
 * process links and images and image size
 */
public class MarkupProcessor implements IStatementProcessor {
  private static final Logger LOGGER = LoggerFactory.getLogger(MarkupProcessor.class);
  private static final String WIDTH = "width";
  private static final String HEIGHT = "height";

  private DocumentProcessor docProcessor;
  private DataProcessingModel dataProcessing;
  private PatternProcessor patternProcessor;

  public MarkupProcessor(DocumentProcessor doc, DataProcessingModel di) {
    docProcessor = doc;
    dataProcessing = di;
    patternProcessor = new PatternProcessor(di);
  }

  @Override
  public void process(ProcessingNodeModel pnm) {
    LOGGER.debug("Start Markup processing.");
    MarkupModel markupModel = (MarkupModel) pnm.getStatementData();
    String originalExpression = markupModel.getExpression();

    // replace iterator data in the expression
    markupModel.setExpression(patternProcessor.replaceIterator(markupModel.getExpression()));

    switch (markupModel.getType()) {
      case Html_Field:
        LOGGER.info("Processing Html Field.");
        Object html = patternProcessor.replaceAndGetValueByMapping(originalExpression);
        markupModel.setPreResolvedExpression(html != null ? html : "");
        break;
      case Html_Javascript:
        LOGGER.info("Processing Html Javascript.");
        String jsHtml = dataProcessing.getComponentContainer().getJavaScriptExecutorService().executeJavascript(markupModel.getExpression());
        markupModel.setPreResolvedExpression(jsHtml);
        break;
      case Wiki_Field:
        LOGGER.info("Processing Wiki Field.");
        String wikiHtmlField = originalExpression + "#fe1e1491d5c320d4632fbe4f51fe3e42#";
        LOGGER.debug("Getting field: {}", wikiHtmlField);
        String fieldValue = (String) patternProcessor.replaceAndGetValueByMapping(wikiHtmlField);
        if (fieldValue == null) {
          LOGGER.debug("Getting field: {}", originalExpression);
          fieldValue = (String) patternProcessor.replaceAndGetValueByMapping(originalExpression);
          markupModel.setPreResolvedExpression(fieldValue != null ? renderWiki(markupModel, fieldValue) : "");
        } else {
          markupModel.setPreResolvedExpression(processLinksAndImages(fieldValue));
        }
        break;
      case Wiki_Javascript:
        LOGGER.info("Processing Wiki Javascript.");
        String jsWiki = dataProcessing.getComponentContainer().getJavaScriptExecutorService().executeJavascript(markupModel.getExpression());
        markupModel.setPreResolvedExpression(renderWiki(markupModel, jsWiki));
        break;
      case DurationFormat_Javascript:
        LOGGER.info("Processing duration format Javascript.");
        String jsdurationformat = dataProcessing.getComponentContainer().getJavaScriptExecutorService().executeJavascript(markupModel.getExpression());
        if (jsdurationformat.contains("w") || jsdurationformat.contains("d") || jsdurationformat.contains("h") || jsdurationformat.contains("m")) {
          markupModel.setPreResolvedExpression(dataProcessing.getComponentContainer().getDurationManager().convertToLong(jsdurationformat));
        } else {
          NumberFormat format = NumberFormat.getInstance(Locale.US);
          Number number = 0;
          try {
            if (!jsdurationformat.isEmpty()) {
              number = format.parse(jsdurationformat);
            }

          } catch (ParseException e) {
            LOGGER.error("An error occured while Xporter is trying to convert durationformat to a number", e);
          }
          markupModel.setPreResolvedExpression(dataProcessing.getComponentContainer().getDurationManager().convertToString(number.longValue()));
        }
        break;
      default:
    }

    pnm.addNewChild(new ProcessingNodeModel(Statement.Markup, pnm.getNode(), markupModel, false, null, null, pnm
      .getSectionColumnsCount(), pnm.hasSectionBreak(), pnm.getBreakType(), pnm.getPageOrientation()));
    if (!dataProcessing.isInSameLine()) {
      docProcessor.addNewProcessedChildren(pnm);
    }

    if (dataProcessing.isInTable()) {
      Node lastChild;
      List<Node> parentTables = new ArrayList<>();
      for (lastChild = pnm.getNode().getParentNode() == null ? docProcessor.getTargetLastNode().getAncestor(NodeType.TABLE).getParentNode()
        .getLastChild() : pnm.getNode().getAncestor(NodeType.TABLE).getParentNode().getLastChild(); lastChild.getNodeType() == NodeType.TABLE
        && !parentTables.contains(lastChild); lastChild = lastChild.getAncestor(NodeType.TABLE).getParentNode().getLastChild()) {
        parentTables.add(lastChild);
        if (lastChild.getAncestor(NodeType.TABLE) == null) {
          break;
        }
      }

      if (lastChild.getNodeType() == NodeType.PARAGRAPH && lastChild.getText().trim().isEmpty()) {
        docProcessor.addOnlyNodeToRemove(lastChild);
      }
    }

    LOGGER.debug("End Markup processing.");
  }

  //CHECKSTYLE:OFF
  /**
   * Process Html/Wiki tag from data
   *
   * @param pnm Node to be processed
   * @param isToIgnore: true to ignore Seq item numeration in wiki HTML
   * @return Processed node
   */
  public Node processMarkup(ProcessingNodeModel pnm, Boolean isToIgnore) {
    LOGGER.debug("Start Html/Wiki processing.");
    Node node = null;
    MarkupModel htmlModel = (MarkupModel) pnm.getStatementData();

    switch (htmlModel.getType()) {
      case Html_Field:
      case Html_Javascript:
        node = insertMarkup(pnm, htmlModel.getPreResolvedExpression().toString(), isToIgnore, dataProcessing);
        break;
      case Wiki_Field:
      case Wiki_Javascript:
        LOGGER.info("Processing Wiki Javascript.");
        LOGGER.debug("Wiki value from JIRA Cloud.");
        node = insertMarkup(pnm, WikiMappingProcessor.preProcessHtml(htmlModel.getPreResolvedExpression().toString()), isToIgnore, dataProcessing);
        break;
      case DurationFormat_Javascript:
        LOGGER.info("Processing duration format Javascript.");
        try {
          pnm.getNode().getRange().replace(Pattern.compile(htmlModel.getOriginalExpression()), htmlModel.getPreResolvedExpression().toString());
        } catch (Exception e) {
          LOGGER.error(e.getMessage(), e);
        }
        node = pnm.getNode();
        break;
      default:
        LOGGER.debug("End Html/Wiki processing.");
        node = pnm.getNode();
        break;
    }
    return node;
  }

  /**
   * Insert HTML in the node
   *
   * @param pnm NodeProcesssingModel
   * @param htmlText HTML text
   * @param isToIgnore: true to ignore Seq item numeration in wiki HTML
   * @param dataProcessing component from Data Processing
   * @return Node with HTML inserted
   */
  @SuppressWarnings("PMD.EmptyCatchBlock")
  public Node insertMarkup(ProcessingNodeModel pnm, String htmlText, Boolean isToIgnore, DataProcessingModel dataProcessing) {
    LOGGER.debug("Start insertHtml.");
    MarkupModel htmlModel = (MarkupModel) pnm.getStatementData();
    try {

      String outputFormat = dataProcessing.getExportInfo().get("outputFormat");
      FindReplaceOptions opts = new FindReplaceOptions();
      if (OutputFormatType.HTML.toString().equals(outputFormat)) {
        opts.setReplacingCallback(new ReplaceFirstOccurrenceEvaluator(htmlText));
        opts.setDirection(FindReplaceDirection.FORWARD);
        pnm.getNode().getRange().replace(Pattern.compile(htmlModel.getOriginalExpression()), htmlText, opts);
      } else {
        opts.setReplacingCallback(new ReplaceWithHtmlEvaluator(htmlText, isToIgnore, this.dataProcessing));
        opts.setDirection(FindReplaceDirection.BACKWARD);

        if (NodeType.RUN == pnm.getNode().getNodeType()) {
          opts.setLegacyMode(true);
          opts.setUseLegacyOrder(true);
        }

        pnm.getNode().getRange().replace(Pattern.compile(htmlModel.getOriginalExpression()), htmlText, opts);

        Document html = Jsoup.parse(htmlText);

        if (!html.text().isEmpty()) {
          Node nextSibling = pnm.getNode();
          boolean afterLastLine = false;

          while (nextSibling != null) {
            String nextSiblingText = nextSibling.toString(70).trim();

            if (afterLastLine && nextSibling instanceof Paragraph
              && Stream.of(((Paragraph) nextSibling).getChildNodes().toArray()).noneMatch(e -> e.getNodeType() != NodeType.BOOKMARK_START
              && e.getNodeType() != NodeType.BOOKMARK_END)) {
              nextSibling.remove();
              break;
            } else if (afterLastLine && !nextSiblingText.isEmpty()) {
              break;
            } else if (!nextSiblingText.isEmpty()
              && (html.text().endsWith(nextSiblingText.substring(nextSiblingText.lastIndexOf(' ') + 1)))) {
              afterLastLine = true;
            }

            nextSibling = nextSibling.getNextSibling();
          }

          if ("\u0007".equals(docProcessor.getTargetLastNode().getParentNode().getLastChild().getText())
            && 0 == ((Paragraph) docProcessor.getTargetLastNode().getParentNode().getLastChild()).getChildNodes().getCount()) {
            docProcessor.addOnlyNodeToRemove(docProcessor.getTargetLastNode().getParentNode().getLastChild());
          }
        }

        if (dataProcessing.isInTable()) {
          if (7 != docProcessor.getTargetLastNode().getAncestor(NodeType.TABLE).getParentNode().getLastChild().getNodeType()
            && 5 != docProcessor.getTargetLastNode().getAncestor(NodeType.TABLE).getParentNode().getLastChild().getNodeType()) {
            docProcessor.addOnlyNodeToRemove(docProcessor.getTargetLastNode().getAncestor(NodeType.TABLE).getParentNode().getLastChild());
          }
        }
      }
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
    }

    if (this.dataProcessing.getFields().get("AttachmentsResources") != null) {
      WikiMappingProcessor.replaceWikiAttachments(pnm.getNode(), this.dataProcessing.getFields().get("AttachmentsResources").toString(),
        patternProcessor, dataProcessing, pnm);
    }

    LOGGER.debug("End insertHtml.");
    return getLastNodeFromHtml(pnm.getNode(), htmlText);
  }
  //CHECKSTYLE:ON

  /**
   * Gets HTML text clean of Body tags
   *
   * @param html HTML text
   * @return Clean HTML text
   */
  public String cleanHtml(String html) {
    Pattern htmlPattern = Pattern.compile("(<body>)([\\s\\n]*)(.+)([\\s\\n]*)(<\\/body>)");
    Matcher htmlMatcher = htmlPattern.matcher(html);

    if (htmlMatcher.matches()) {
      return String.format("<body>%s</body>", htmlMatcher.group(3));
    }

    return html;
  }

  /**
   * Gets the last node by compare with HTML text
   *
   * @param node Start node
   * @param html HTML text
   * @return Last node
   */
  @SuppressWarnings({"PMD.UseVarargs", "PMD.AvoidPrintStackTrace"})
  public Node getLastNodeFromHtml(Node node, String html) {
    Node nodeClone = node;
    boolean toContinue = true;
    if (nodeClone == null || nodeClone.getNextSibling() == null) {
      return nodeClone;
    }
    while (toContinue && nodeClone.getNextSibling() != null) {
      try {

        if (this.docProcessor.getLastNodeStrings().containsKey(nodeClone.getNextSibling().hashCode())) {
          if (nodeClone.getNextSibling().getText().trim().equals(this.docProcessor.getLastNodeStrings().get(nodeClone.getNextSibling().hashCode()).trim())) {
            toContinue = false;
          } else {
            nodeClone = nodeClone.getNextSibling();
          }
        } else {
          nodeClone = nodeClone.getNextSibling();
        }
      } catch (Exception e) {
        LOGGER.error("Error getting last node from HTML", e);
        nodeClone = nodeClone.getNextSibling();
      }

    }

    return nodeClone;
  }

  /**
   * Formatting all links found in hyperlink fields to have blue color and underline
   *
   * @param pnm Node to process links
   */
  public void normalizeLinks(ProcessingNodeModel pnm) {
    try {
      FieldCollection fields = pnm.getNode().getDocument().getRange().getFields();
      for (Field currentField : fields) {
        if (currentField.getType() == FieldType.FIELD_HYPERLINK) {
          Node currentNode = currentField.getStart();
          currentField.getStart().getFont().setColor(Color.BLUE);
          currentField.getStart().getFont().setUnderline(1);
          while (currentNode != currentField.getEnd()) {
            if (currentNode.getNodeType() == NodeType.RUN) {
              ((Run) currentNode).getFont().setColor(Color.BLUE);
              ((Run) currentNode).getFont().setUnderline(1);
            }
            currentNode = currentNode.nextPreOrder(pnm.getNode().getDocument());
          }
        }
      }
    } catch (Exception ex) {
      LOGGER.error(ex.getMessage(), ex);
    }
  }

  /**
   * Clean NoFormat Line
   *
   * @param text Text to clean
   * @return String Line cleaned
   */
  //CHECKSTYLE:OFF
  private String getCleanNoFormatLine(String text) {
    StringBuilder result = new StringBuilder();
    String[] partsNR;
    String[] partsRN;
    String[] partsN;
    String[] partsR;
    String[] parts = null;
    String separator = "";

    partsNR = text.split("\\n\\r");
    partsRN = text.split("\\r\\n");
    partsN = text.split("\\n");
    partsR = text.split("\\r");

    if (partsNR.length > 1) {
      parts = partsNR;
      separator = "\n\r";
    } else if (partsRN.length > 1) {
      parts = partsRN;
      separator = "\r\n";
    } else if (partsN.length > 1) {
      parts = partsN;
      separator = "\n";
    } else if (partsR.length > 1) {
      parts = partsR;
      separator = "\r";
    }

    if (parts != null) {
      for (int i = 0; i < parts.length; i++) {
        if (!parts[i].trim().equals("")) {
          result.append(parts[i]);
          if (i < parts.length - 1) {
            result.append(separator);
          }
        }
      }
    }

    return result.toString();
  }
  //CHECKSTYLE:ON

  /**
   * Clean NoFormat Line
   *
   * @param text Text to clean
   * @return String Line cleaned
   */
  public String cleanNoFormatLine(String text) {
    StringBuilder result = new StringBuilder();

    if (text.contains("\n\r") || text.contains("\r\n") || text.contains("\n") || text.contains("\r")) {
      result.append(getCleanNoFormatLine(text));

    } else {
      result.append(text);
    }
    return result.toString();
  }

  /**
   * Render Wiki String to simple html
   *
   * @param markupModel Wiki Object
   * @param value String with the value
   * @return String with html
   */
  public String renderWiki(MarkupModel markupModel, String value) {
    LOGGER.debug("Start renderWiki.");
    String copyOfValue = value;
    StringBuilder noFormatStartString = new StringBuilder("<div style='border: 1px solid #cccccc;");
    noFormatStartString.append("border-radius: 3px 3px 3px 3px;margin: 9px 0;background: #f5f5f5; ");
    noFormatStartString.append("line-height: 1.33333333333333;padding: 9px 12px;display: block;'>");
    noFormatStartString.append("<font face='Courier New' size='3'><span style='display:block;margin: 0;padding: 0;");
    noFormatStartString.append("white-space: pre;word-break: normal;max-height: 30em;overflow: auto;word-wrap:normal;'>");

    String noFormatStart = new String(noFormatStartString);
    String noFormatEnd = "</span></font></div>";

    Matcher m = Pattern.compile("\\{noformat\\}(.*?)\\{noformat\\}", Pattern.DOTALL).matcher(copyOfValue);
    ArrayList<String> noFormatOccurences = new ArrayList<String>();
    ArrayList<String> randomAnchors = new ArrayList<String>();

    while (m.find()) {
      String noFormatContent = StringEscapeUtils.escapeHtml(cleanNoFormatLine(m.group(1)));
      noFormatContent = noFormatContent.replaceAll("\r\n", "<br/>").replaceAll("\n", "<br/>").replaceAll(" ", "&nbsp;");
      noFormatOccurences.add(noFormatContent);
      String random = UUID.randomUUID().toString();
      randomAnchors.add(random);
      copyOfValue = copyOfValue.replace(m.group(0), random);
    }

    String processedValue = WikiMappingProcessor.replaceWikiImages(copyOfValue);
    String renderResult = dataProcessing.getComponentContainer().getResourceManager().renderWikiFieldToHtml(processedValue);
    renderResult = processWikiImages(renderResult, markupModel);

    for (int x = 0; x < noFormatOccurences.size(); x++) {
      renderResult = renderResult.replace(randomAnchors.get(x), noFormatStart + noFormatOccurences.get(x) + noFormatEnd);
    }

    LOGGER.debug("End renderWiki.");

    return processLinksAndImages(renderResult);
  }

  public String processLinksAndImages(String renderResult) {
    Document html = Jsoup.parse(renderResult);

    Object processLinks = dataProcessing.getComponentContainer().getProperties().get("document.wiki.process.links");
    Object processImages = dataProcessing.getComponentContainer().getProperties().get("document.wiki.process.images");

    if (processLinks != null && !Boolean.parseBoolean(String.valueOf(processLinks))) {
      Elements links = html.getElementsByTag("a");
      links.forEach(link -> link.tagName("p"));
    }

    if (processImages != null && !Boolean.parseBoolean(String.valueOf(processImages))) {
      Elements images = html.getElementsByTag("img");
      images.forEach(org.jsoup.nodes.Node::remove);
    }

    return html.body().html();
  }

  private boolean processImageAttributes(final Map<String, String> attributes) {
    if (attributes != null) {
      if (attributes.containsKey(WIDTH) && attributes.containsKey(HEIGHT)) {
        if (attributes.get(WIDTH).trim().contains("%") && attributes.get(HEIGHT).trim().contains("%")) {
          return true;
        } else {
          return attributes.containsKey(WIDTH) && attributes.get(WIDTH).trim().contains("%");
        }
      } else if (attributes.containsKey(HEIGHT) || attributes.containsKey(WIDTH)) {

        if (attributes.containsKey(HEIGHT) && attributes.get(HEIGHT).trim().contains("%")) {
          return true;
        } else {
          return attributes.containsKey(WIDTH) && attributes.get(WIDTH).trim().contains("%");
        }
      } else {
        return false;
      }

    } else {
      return false;
    }
  }

  //CHECKSTYLE:OFF
  @SuppressWarnings("PMD.AvoidPrintStackTrace")
  private String processWikiImages(final String renderResult, final MarkupModel markupModel) {
    String input = renderResult.replaceAll("\\.cBExPointAc\\.", "!");
    //string itens to replace wiki images patterns
    final String openImgBase64 = "cBxAc";
    final String closeImgBase64 = "cAxBc";

    Pattern imgPattern = Pattern.compile(openImgBase64 + "(.*?)" + closeImgBase64,
      Pattern.DOTALL);
    Matcher imageMatcher = imgPattern.matcher(input);
    Object processImages = dataProcessing.getComponentContainer().getProperties().get("document.wiki.process.images");

    while (imageMatcher.find()) {
      StringBuilder sb = new StringBuilder();

      String decodedImg = WikiMappingProcessor.decodeBase64(imageMatcher.group(1));
      WikiImageResource wikiImageResource = WikiImageResource.build("!" + decodedImg + "!");

      String imageName = wikiImageResource.getResource();
      String elementUrl = null;

      if (processImages == null || Boolean.parseBoolean(String.valueOf(processImages))) {
        if (imageName.startsWith("http")) {
          elementUrl = wikiImageResource.getResource();
        } else {

          String mapping = (-1 != markupModel.getExpression().lastIndexOf("].")) ? markupModel.getExpression().substring(0, markupModel.getExpression().lastIndexOf("].")
            + 1).concat(".Images") : "Images";

          if (dataProcessing.getFields().get(mapping) == null && mapping.contains("].")) {
            mapping = dataProcessing.getFields()
              .get(mapping.substring(0, mapping.indexOf("].")).concat("].Images")) != null
              ? mapping.substring(0, mapping.indexOf("].")).concat("].Images") : "Images";
          }

          Optional<AttachmentDto> attachmentDto = getAttachemtnDto(mapping, imageName);

          if (!attachmentDto.isPresent() && mapping.contains("[")) {
            mapping = dataProcessing.getFields()
              .get(mapping.substring(0, mapping.indexOf("].")).concat("].Images")) != null
              ? mapping.substring(0, mapping.indexOf("].")).concat("].Images") : "Images";
            attachmentDto = getAttachemtnDto(mapping, imageName);
          }

          if (attachmentDto.isPresent()) {
            AttachmentDto img = attachmentDto.get();

            if (img.getUrl() != null && !"".equals(img.getUrl())) {
              if (wikiImageResource.isThumbnail()) {
                elementUrl = img.getThumbnailUrl();
              } else {
                elementUrl = img.getUrl();
              }
            } else {
              elementUrl = "file://";
              if (wikiImageResource.isThumbnail()) {
                elementUrl += img.getThumbnailPath();
              } else {
                elementUrl += img.getFilePath();
              }
            }
          }
        }

        if (elementUrl != null && !"".equals(elementUrl)) {
          // use image width and height only if widht and height where not especified
          if (findKeyIgnoringCase(wikiImageResource.getAttributes(), WIDTH) == null || findKeyIgnoringCase(wikiImageResource.getAttributes(), HEIGHT) == null) {
            try {
              byte[] imageData = dataProcessing.getComponentContainer().getResourceManager().loadResource(elementUrl);

              if (imageData != null) {
                if (ImageUtils.isSvgImage(imageData)) {
                  SvgToPngConverter imageConverter = new SvgToPngConverter(imageData);
                  imageData = imageConverter.convertToSvg2Png();
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
                BufferedImage img = ImageIO.read(bais);

                if (img != null) {
                  if (!processImageAttributes(wikiImageResource.getAttributes())) {
                    if (findKeyIgnoringCase(wikiImageResource.getAttributes(), WIDTH) != null) {
                      int width = Integer.parseInt(wikiImageResource.getAttributes().get(findKeyIgnoringCase(wikiImageResource.getAttributes(), WIDTH)));
                      wikiImageResource.getAttributes().put("height", String.valueOf(ImageHelper.getHeightByWidth(img.getWidth(), img.getHeight(), width)));
                    } else if (findKeyIgnoringCase(wikiImageResource.getAttributes(), HEIGHT) != null) {
                      int height = Integer.parseInt(wikiImageResource.getAttributes().get(findKeyIgnoringCase(wikiImageResource.getAttributes(), HEIGHT)));
                      wikiImageResource.getAttributes().put(WIDTH, String.valueOf(ImageHelper.getWidthByHeight(img.getWidth(), img.getHeight(), height)));
                    }
                  }
                }
              }
            } catch (IOException | NumberFormatException e) {
              LOGGER.error("An error has occurred while Image Size is being calculated", e);
            }
          }
          sb.append("<img src=\"").append(StringEscapeUtils.escapeHtml(elementUrl)).append("\" alt=\"")
            .append(StringEscapeUtils.escapeHtml(imageName)).append("\" ");
          //append the wiki image atributes
          if (wikiImageResource.getAttributes() != null && wikiImageResource.getAttributes()
            .size() > 0) {

            Iterator<Entry<String, String>> iterator = wikiImageResource.getAttributes().entrySet().iterator();

            while (iterator.hasNext()) {
              Map.Entry<String, String> entry = iterator.next();
              sb.append(StringEscapeUtils.escapeHtml(entry.getKey().toLowerCase(Locale.ENGLISH))).append("=\"")
                .append(StringEscapeUtils.escapeHtml(entry.getValue())).append("\" ");
            }
          }
          sb.append("/>");
        } else {
          sb.append('!').append(StringEscapeUtils.escapeHtml(imageName)).append('!');
        }
      }
      input = input.replace(imageMatcher.group(0), sb.toString());

    }
    return input;
  }
  //CHECKSTYLE:ON

  private String findKeyIgnoringCase(Map<String, String> attr, String key) {
    for (Entry<String, String> entry : attr.entrySet()) {
      if (entry.getKey().equalsIgnoreCase(key)) {
        return entry.getKey();
      }
    }
    return null;
  }

  private Optional<AttachmentDto> getAttachemtnDto(String mapping, String imageName) {
    Gson gson = new GsonBuilder().setDateFormat("EEEE, MMMM d, yyyy h:mm:ss a z").create();
    Object imagesField = dataProcessing.getFields().get(mapping);
    if (imagesField == null) {
      return Optional.empty();
    }
    List<AttachmentDto> imageAttachments = gson.fromJson(imagesField.toString(),
      new TypeToken<List<AttachmentDto>>() {
      }.getType());

    return imageAttachments.stream().filter(attachment -> attachment.getName().equals(imageName)).findFirst();
  }
}
