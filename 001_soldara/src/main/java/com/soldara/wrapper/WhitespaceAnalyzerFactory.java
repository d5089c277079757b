package com.soldara.wrapper;

import org.apache.lucene.analysis.Analyzer;

/**
 * Supplies an analyzer that splits text on whitespace only.
 */
public interface WhitespaceAnalyzerFactory {

    /**
     * Only whitespace splits tokens; case and punctuation stay in the text.
     */
    Analyzer get();
}
