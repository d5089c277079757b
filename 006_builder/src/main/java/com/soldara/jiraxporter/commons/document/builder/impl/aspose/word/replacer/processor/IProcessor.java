package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Document;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;

/**
 * Builds a word document from its template.
 */
public interface IProcessor {

    /**
     * Returns the built document.
     */
    Document process(Document docTemplate, ProcessParameters processParameters, ExportProgressInfo epi)
            throws ProcessException;
}
