package com.soldara.wrapper;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * An analyzer whose tokens are the runs of text between whitespace, unchanged.
 */
public class WhitespaceAnalyzerFactoryImpl implements WhitespaceAnalyzerFactory {

    @Override
    public Analyzer get() {
        return new Analyzer() {
            @Override
            protected TokenStreamComponents createComponents(String fieldName) {
                return new TokenStreamComponents(new WhitespaceTokenizer());
            }
        };
    }

    private static final class WhitespaceTokenizer extends Tokenizer {

        private final CharTermAttribute termAttribute = addAttribute(CharTermAttribute.class);
        private final OffsetAttribute offsetAttribute = addAttribute(OffsetAttribute.class);
        private int offset = 0;

        @Override
        public boolean incrementToken() throws IOException {
            // Clearing is needed because the term is built by append, and without it each token
            // would carry on the previous one.
            clearAttributes();
            int c = input.read();
            while (c != -1 && Character.isWhitespace(c)) {
                offset++;
                c = input.read();
            }
            if (c == -1) {
                return false;
            }
            int start = offset;
            while (c != -1 && !Character.isWhitespace(c)) {
                termAttribute.append((char) c);
                offset++;
                c = input.read();
            }
            if (c != -1) {
                // The whitespace that ended the token has been read, so it is counted. For
                // example, " ab c" gives ab@1-3 and c@4-5.
                offset++;
            }
            // start plus the term length is the offset just before the ending whitespace, because
            // the cast appends one char per read.
            offsetAttribute.setOffset(correctOffset(start), correctOffset(start + termAttribute.length()));
            return true;
        }

        @Override
        public void end() throws IOException {
            super.end();
            // The final offset counts every character read, trailing whitespace included, so " ab
            // " ends at 4.
            offsetAttribute.setOffset(correctOffset(offset), correctOffset(offset));
        }

        @Override
        public void reset() throws IOException {
            super.reset();
            // The analyzer reuses this tokenizer, and without this reset the next text would start
            // at the old offset.
            offset = 0;
        }
    }
}
