package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;

/**
 * Handles one kind of template statement found in a word document.
 */
public interface IStatementProcessor {

    /**
     * Applies the statement held by the node model to its node.
     */
    void process(ProcessingNodeModel pnm) throws XporterInterruptException;
}
