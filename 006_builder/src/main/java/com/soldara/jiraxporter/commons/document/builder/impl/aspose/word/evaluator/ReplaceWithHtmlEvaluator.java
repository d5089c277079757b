/*
 * Inserts HTML or plain text at the first match of an Aspose Words replace run and ignores later
 * matches. A match at the start of its run gets the content written at the run, and the
 * placeholder is replaced with nothing. A match inside a run has its paragraph rebuilt: the
 * content and the text after the match are written through a DocumentBuilder, and the original
 * paragraph is removed. In HTML mode the markup passes through parseAndGetHtml, then
 * insertHtmlDocument applies the autofit and keep-style settings.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.IReplacingCallback;
import com.aspose.words.Node;
import com.aspose.words.Paragraph;
import com.aspose.words.ReplaceAction;
import com.aspose.words.ReplacingArgs;
import com.aspose.words.Run;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplaceWithHtmlEvaluator implements IReplacingCallback {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReplaceWithHtmlEvaluator.class);

  private String html;

  /**
   * Only the first callback (value 1) produces content, so an instance serves one replace run.
   */
  private int matches = 0;

  /**
   * True parses and inserts html as HTML; false writes it as literal text.
   */
  private boolean isToIgnore;

  private DataProcessingModel dataProcessing;


  /**
   * Instantiates a new replace with html evaluator.
   * 
   * @param html  the html
   */
  public ReplaceWithHtmlEvaluator(String html, Boolean isToIgnore, DataProcessingModel dataProcessing) {

    this.html = html;
    // isToIgnore is unboxed here, so null throws NullPointerException.
    this.isToIgnore = isToIgnore;
    this.matches = 0;
    this.dataProcessing = dataProcessing;
  }

  @Override
  public int replacing(ReplacingArgs e) {
    try {
      LOGGER.debug("Start ReplaceWithHtmlEvaluator replacing.");
      this.matches++;

      // The paragraph and its container must both exist; otherwise nothing is written and the
      // method falls through to SKIP.
      if (this.matches == 1 && e.getMatchNode().getParentNode() != null
          && e.getMatchNode().getParentNode().getParentNode() != null) {

        DocumentBuilder builder = new DocumentBuilder((Document) e.getMatchNode().getDocument());

        // A positive offset means text precedes the match within the same run, so the paragraph is
        // rebuilt rather than replaced in place.
        if (e.getMatchOffset() > 0) {
          // Copy paragraph that need to be added manually
          Paragraph copyParentParagraph =
              (Paragraph) e.getMatchNode().getParentNode().deepClone(true);

          Run newRun = (Run) e.getMatchNode().deepClone(true);
          // Example: paragraph "Intro Hello ${f}!" with runs "Intro " and "Hello ${f}!" gives 6,
          // so newRun holds "Intro ". indexOf takes the first occurrence of the run text in the
          // paragraph.
          int matchNodeIndexOnParent =
              copyParentParagraph.getText().indexOf(e.getMatchNode().getText());

          newRun.setText(copyParentParagraph.getText().substring(0, matchNodeIndexOnParent));

          Node nodeToInsertBefore = e.getMatchNode();
          builder.moveTo(e.getMatchNode());

          String beforeMapping = "";
          // "\$" here is a backslash followed by a dollar sign; otherwise the run text before its
          // first dollar sign is kept, "Hello " in the example, and the HTML branch prepends it to
          // the markup.
          if (!e.getMatchNode().getText().startsWith("\\$")) {
            beforeMapping = e.getMatchNode().getText().split("\\$")[0];
          }

          if (isToIgnore) {
            // Necessary to keep defined CSS styles when the HTML is parsed.
            String parsedHtml = parseAndGetHtml(beforeMapping.concat(html));
            insertHtmlDocument(builder, parsedHtml, dataProcessing);
          } else {
            // Add the text before the mapping and write the content
            e.getMatchNode().getParentNode().insertBefore(newRun, nodeToInsertBefore);
            builder.write(html);
          }

          // Subtracting the backslashes from the regex source gives the length of the literal
          // placeholder: \$\{f\} has 7 characters and 3 backslashes, giving 4. The remaining text
          // then starts at 6 + 6 + 4 = 16, which is "!" in the example.
          int escapedCharacters =
              StringUtils.countMatches(e.getMatch().pattern().toString(), "\\");

          // write remaining text after mapping
          builder
              .write(copyParentParagraph.getText().substring(matchNodeIndexOnParent
                  + e.getMatchOffset() + e.getMatch().pattern().toString().length() - escapedCharacters));

          // Remove old paragraph
          e.getMatchNode().getParentNode().remove();

          LOGGER.debug("End ReplaceWithHtmlEvaluator replacing.");
          // SKIP because the paragraph holding the match has already been rewritten and removed.
          return ReplaceAction.SKIP;
        } else {
          // Content is inserted at the match node, ahead of the placeholder; the empty replacement
          // then deletes the placeholder.
          builder.moveTo(e.getMatchNode());

          if (isToIgnore) {
            // Necessary to keep defined CSS styles when the HTML is parsed.
            String parsedHtml = parseAndGetHtml(html);
            insertHtmlDocument(builder, parsedHtml, dataProcessing);
          } else {
            builder.write(html);
          }
          e.setReplacement("");

          LOGGER.debug("End ReplaceWithHtmlEvaluator replacing.");
          return ReplaceAction.REPLACE;
        }
      }

    } catch ( 
        Exception ex) {
      // After a failure the match is skipped, and any edits already made stay in the document.
      LOGGER.error("Error ReplaceWithHtmlEvaluator.", ex);
    }

    LOGGER.debug("End ReplaceWithHtmlEvaluator replacing.");
    return ReplaceAction.SKIP;
  }

  /**
   * Insert html document.
   * 
   * @param builder  the builder
   * @param text  the text
   */
  private void insertHtmlDocument(DocumentBuilder builder, String text,
      DataProcessingModel dataProcessing) {
    try {
      // The "document.autofit" key wins over "xporter.document.autofit", and with neither present
      // autofit stays true. String.valueOf plus parseBoolean make only a case-insensitive "true"
      // count as true.
      if (dataProcessing.isInTable()) {
        boolean autofit = true;
        if (null != dataProcessing.getComponentContainer().getProperties().get("document.autofit")) {
          autofit = Boolean.parseBoolean(String.valueOf(dataProcessing.getComponentContainer().getProperties()
              .get("document.autofit")));
        } else if (null != dataProcessing.getComponentContainer().getProperties().get("xporter.document.autofit")) {
          autofit = Boolean.parseBoolean(String.valueOf(dataProcessing.getComponentContainer().getProperties()
              .get("xporter.document.autofit")));
        }
        // Targets the table at index 0 of the current section body; if the body has no table, the
        // call fails and the exception is caught below.
        builder.getCurrentSection().getBody().getTables().get(0).setAllowAutoFit(autofit);
      }

      // Keep-style uses the same precedence, parsing and default of true as autofit.
      boolean keepStyle = true;
      if (null != dataProcessing.getComponentContainer().getProperties().get("document.keep.style")) {
        keepStyle = Boolean.parseBoolean(String.valueOf(dataProcessing.getComponentContainer().getProperties()
            .get("document.keep.style")));
      } else if (null != dataProcessing.getComponentContainer().getProperties().get("xporter.document.keep.style")) {
        keepStyle = Boolean.parseBoolean(String.valueOf(dataProcessing.getComponentContainer().getProperties()
            .get("xporter.document.keep.style")));
      }

      builder.insertHtml(text, keepStyle);
    } catch (Exception e) {
      // Errors are swallowed after a debug log, so replacing continues without the content.
      LOGGER.debug("An error occured while Xporter is trying to insert HTML into the document", e);
    }
  }

  /**
   * Adds the CSS styles to the html and adjusts the panels, links and right-to-left text
   * so that they are properly displayed.
   * 
   * @param htmlText  the html text
   * @return the string
   */
  public String parseAndGetHtml(String htmlText) {

    // Stylesheet text from two classpath resources is embedded in a head element.
    StringBuilder css = new StringBuilder("<head><style>");
    css.append(loadFileContent("wiki-renderer.css"))
        .append(loadFileContent("jEditor.css"))
        .append("</style></head> ");

    String html = htmlText;
    org.jsoup.nodes.Document doc = Jsoup.parse(html);
    Elements jePanels =
        doc.select("div.jePanel_info, div.jePanel_warning, div.jePanel_idea, div.jePanel_grey, div.jePanel_dashed");
    jePanels.forEach(jePanel -> {
      String style = jePanel.attr("style");
      // Removes the value of the first padding declaration: "padding: 5px; color: red" becomes
      // "padding:; color: red". String.replace removes every copy of that value, so
      // "padding:5px;margin:5px" becomes "padding:;margin:".
      Pattern pattern = Pattern.compile("padding:(.+?);");
      Matcher matcher = pattern.matcher(style);
      if (matcher.find()) {
        String padding = matcher.group(1);
        jePanel.attr("style", style.replace(padding, ""));
      }

    });
    // Paragraphs are selected anywhere inside info, warning and idea panels, but the icon is
    // chosen from the direct parent's class, so a paragraph nested deeper gets no icon.
    jePanels = doc.select("div.jePanel_info p, div.jePanel_warning p, div.jePanel_idea p");

    jePanels.forEach(p -> {
      String jeClass = p.parent().attr("class");
      if (jeClass.contains("jePanel_info")) {
        // Each of the three panel types prepends its own inline base64 PNG image.
        p.prepend(
            "<img src='data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAA4AAAAOCAYAAAAfSC3RAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAATBJREFUeNqUkj1ywkAMRp+NYaCDGSqggYo+FyAnyBGSKinNUZwyXXKEnCA5QNJTQQM0MAMdYAOb3VXWf4EimtFYtr63krzylFI4856+R/ox1n5H0d61R+rl5jPVOlBDEbVaSKcDzSZUKqI4nWC7heUS4vhNww8pqKFX6vV7BgMB5nPYbARstaDXkwOmU9jvnzU89nj8GlGtftDvg++LeDJBJ10nMBzK9/MZZjNIktvAzmRaOx65anGcxUa7WtmKim43q2ZsvYbdTuJGA9rtLGeqLhYE6YtxZw5y8YVuBEySP4nCjBfyQTqD512fMQ/+Xp9vL/dwkHacly2fM1rNGDCyFc09OS9bPid/OHILEOlWw3RbylWDIDtAKVmAwspBaGctz2s0orNQYVf/u+Q/AgwAoNqlLN4ecBEAAAAASUVORK5CYII='/>");
      } else if (jeClass.contains("jePanel_warning")) {
        p.prepend(
            "<img src='data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAA4AAAAOCAYAAAAfSC3RAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAATVJREFUeNp8kk9OwkAUxr8p0wJtCIYLoCfoEeAExp0bE125csEROIIbF3ZVjfeQK/QEsHJtIBYyBcb3OoxtGeQl075/v3zvdSq01nAsERf0fDhEKR7193GLcEADzdDrxWW8WmX0HB/DniuHKcIwxm6H8rDPubOKibiE583R6QB3Pyb3EQGbDbDfX5Hq4j/FFIOBO4PJpadHTcQNpBwhilyQc1zjnhOKz+j3AaVckHNc454GmIgpgmAIIYCicEHOcY17uJdMIv8a0XuCdruCdG4+ivUL3/jco9SEmE+hX2npILiH71cK3S6Q58YPQ2C9bqor9cagJtCMYq3Val4H36c1vj7aWZZBvWDBum23ztoMZgTGDUUe2+7Ifn1U88NkkoBrCp4ouP0rLpdVYx0y9k7n5VeAAQCqIWz7n3PyzQAAAABJRU5ErkJggg=='/>");
      } else if (jeClass.contains("jePanel_idea")) {
        p.prepend(
            "<img src='data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAK3RFWHRDcmVhdGlvbiBUaW1lAERpIDE2IEF1ZyAyMDA1IDIyOjU0OjMwICswMTAwXSnWnQAAAAd0SU1FB9MCGhQTCGkB4rYAAAAJcEhZcwAACvAAAArwAUKsNJgAAAAEZ0FNQQAAsY8L/GEFAAACBElEQVR42rVSTWsTURQ9k0z8iJBEU7HU2oSCWlvaFl11JQhupP4BFy6qbtyIYPE3uMzUhe78Cy4kICIRjKLR0kq1oNU01UabpE2aSZrJfLzMkitXQ0S2ccXAcSzvsBFnpL7ZZIblQOJYDviUvTp+DTBnrTLOoHq74L709hA5Z4DweraXYgxsbS7M27e7u3b4Y1FbWIapXUDmvfZ8R3/Orl4LxMMFNUGacuSNG4HW5Npjn/WHWakteuscX3oR8M5+R83JFtlg72xMHgLtrU7lTIFjUszoX4nGTTDKDUl09nutqZSsuksy2vwaXFug9/p6T7dg8HPqVx+0e2qPimhaZl7kdC87dUHIoq1Zrw8xGb3+8JQRtfEQn9QQAcm4Y1jrf46XyPETiO/KLI8IinV5S5+93QRAKIhaPOfe/LBAMwCRbjVMt6VcNQiyA5SSBSisHIR21vK8RiM6CxV29b9L/iPAAACqXbLe8R4AEQAAAABJRU5ErkJggg=='/>");

      }
    });
    Elements links = doc.getElementsByTag("a");

    links.forEach(link -> {
      String style = link.attr("style");
      // Missing parts are appended: "font-weight: bold" becomes "font-weight: bold; color: rgb(0,
      // 0, 255);; text-decoration: underline;". The check for "color" is also met by
      // "background-color".
      if (style.equals("")) {
        style = "color: rgb(0, 0, 255); text-decoration: underline;";
      } else {
        if (!style.contains("color")) {
          style = style + "; color: rgb(0, 0, 255);";
        }
        if (!style.contains("text-decoration")) {
          style = style + "; text-decoration: underline;";
        }
      }

      String linkText = link.text();
      if (linkText.length() > 0) {
        // Every occurrence of the visible text in the link's inner HTML is wrapped in a styled
        // span. A link with empty text is left unchanged.
        link.html(link.html().replace(linkText,
            String.format("<span style=\"%s\">%s</span>", style, linkText)));
      }
    });

    // Reverse the text of right-to-left elements
    Elements bdos = doc.getElementsByTag("bdo");
    bdos.forEach(bdo -> {
      if ("rtl".equals(bdo.attr("dir"))) {
        // Setting text replaces the element's children with one text node, so markup inside the
        // bdo is flattened.
        String backwards = new StringBuilder(bdo.text()).reverse().toString();
        bdo.text(backwards);
      }
    });

    // Only the body element is kept, placed after the style head.
    html = css.append(doc.getElementsByTag("body").outerHtml()).toString();
    // Deletes every "amp;" substring, so "&amp;" becomes a bare "&".
    html = html.replaceAll("amp;", "");
    // Replace the quote tags with quotation marks
    html = html.replaceAll("<q>", "\"").replaceAll("</q>", "\"");
    return html;
  }

  /**
   * A missing resource (try-with-resources accepts a null stream) or a read error yields an empty
   * string.
   */
  private String loadFileContent(String filename) {
    try (InputStream styleStream =
        ReplaceWithHtmlEvaluator.class.getClassLoader().getResourceAsStream(filename); StringWriter writer = new StringWriter()) {
      if (styleStream != null) {
        IOUtils.copy(styleStream, writer, StandardCharsets.UTF_8);
        return writer.toString();
      }
    } catch (IOException ex) {
      LOGGER.error("Error loading {} file", filename, ex);
    }

    return StringUtils.EMPTY;
  }


}
