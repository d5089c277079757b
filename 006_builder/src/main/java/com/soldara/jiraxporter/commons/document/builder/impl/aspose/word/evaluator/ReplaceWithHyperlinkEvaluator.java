/*
 * Inserts a hyperlink at the first match of an Aspose Words replace run, deletes the matched text
 * and skips every later match. HyperLinkProcessor, built with dataProcessing, receives the match
 * node, title and href. The counter is held per instance, so one instance serves one replace run.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.evaluator;

import com.aspose.words.IReplacingCallback;
import com.aspose.words.ReplaceAction;
import com.aspose.words.ReplacingArgs;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor.HyperLinkProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplaceWithHyperlinkEvaluator implements IReplacingCallback {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReplaceWithHyperlinkEvaluator.class);

  private String title;

  private String href;

  private DataProcessingModel dataProcessing;

  private int matches = 0;

  public ReplaceWithHyperlinkEvaluator(String title, String href,
      DataProcessingModel dataProcessing) {
    super();
    this.title = title;
    this.href = href;
    this.dataProcessing = dataProcessing;
    this.matches = 0;
  }

  @Override
  public int replacing(ReplacingArgs e) {
    LOGGER.debug("Start ReplaceWithHyperlinkEvaluator replacing.");
    this.matches++;
    if (this.matches == 1) {
      HyperLinkProcessor hyperLinkProcessor = new HyperLinkProcessor(dataProcessing);
      hyperLinkProcessor.insertLink(e.getMatchNode(), title, href);

      // An empty replacement removes the placeholder text after insertLink has run.
      e.setReplacement("");
      LOGGER.debug("End ReplaceWithHyperlinkEvaluator replacing.");
      return ReplaceAction.REPLACE;
    }

    LOGGER.debug("End ReplaceWithHyperlinkEvaluator replacing.");
    return ReplaceAction.SKIP;
  }
}
