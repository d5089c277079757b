package com.soldara.wrapper;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.junit.Test;

/**
 * The analyzer the issue search splits typed text with.
 */
public class WhitespaceAnalyzerFactoryImplTest {

    private final Analyzer analyzer = new WhitespaceAnalyzerFactoryImpl().get();

    private List<String> tokens(String text) throws IOException {
        List<String> tokens = new ArrayList<>();
        try (TokenStream stream = analyzer.tokenStream("summary", text)) {
            CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
            OffsetAttribute offset = stream.addAttribute(OffsetAttribute.class);
            // Lucene requires reset before the first incrementToken; end then sets the final
            // offset read below.
            stream.reset();
            while (stream.incrementToken()) {
                tokens.add(term + "@" + offset.startOffset() + "-" + offset.endOffset());
            }
            stream.end();
            tokens.add("end@" + offset.endOffset());
        }
        return tokens;
    }

    @Test
    public void splitsOnAnyWhitespaceKeepingCaseAndOffsets() throws IOException {
        // Offsets count every character: the leading space puts CALC-1 at 1, the space and tab put
        // Adds at 9, and the trailing space ends at 18. Case and punctuation are kept.
        assertEquals(List.of("CALC-1@1-7", "Adds@9-13", "x,y@14-17", "end@18"), tokens(" CALC-1 \tAdds\nx,y "));
    }

    @Test
    public void startsEveryTextAtOffsetZeroWhenTheAnalyzerIsReused() throws IOException {
        tokens("first text");
        // The same analyzer reuses its tokenizer, so the second text must start again at offset 0.
        assertEquals(List.of("ab@0-2", "end@2"), tokens("ab"));
    }
}
