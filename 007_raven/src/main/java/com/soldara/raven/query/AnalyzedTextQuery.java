package com.soldara.raven.query;

import com.soldara.wrapper.BooleanQuery;
import com.soldara.wrapper.BooleanQueryBuilder;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

/**
 * Splits a text into tokens with the analyzer of the field and requires a match for every token,
 * each built by the given factory.
 */
class AnalyzedTextQuery {

    private final String text;
    private final String field;
    private final Analyzer analyzer;
    private final FieldQueryFactory queryFactory;
    private final BooleanQuery booleanQuery;

    AnalyzedTextQuery(String text, String field, Analyzer analyzer, FieldQueryFactory queryFactory, BooleanQuery booleanQuery) {
        this.text = text;
        this.field = field;
        this.analyzer = analyzer;
        this.queryFactory = queryFactory;
        this.booleanQuery = booleanQuery;
    }

    Query build() throws IOException {
        BooleanQueryBuilder builder = booleanQuery.getInstance();
        try (TokenStream tokens = analyzer.tokenStream(field, text)) {
            // One attribute instance is refilled by each incrementToken, so its text is read with
            // toString inside the loop, before the next token.
            CharTermAttribute term = tokens.addAttribute(CharTermAttribute.class);
            // The Lucene TokenStream contract needs reset before the first incrementToken and end
            // after the last; the try closes the stream.
            tokens.reset();
            while (tokens.incrementToken()) {
                builder.add(queryFactory.build(field, term.toString()), BooleanClause.Occur.MUST);
            }
            tokens.end();
        }
        return builder.build();
    }
}
