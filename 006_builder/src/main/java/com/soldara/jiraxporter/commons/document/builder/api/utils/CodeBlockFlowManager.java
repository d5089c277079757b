package com.soldara.jiraxporter.commons.document.builder.api.utils;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The blocks opened and not yet ended while a sheet is scanned, innermost last.
 */
public class CodeBlockFlowManager {

    private final Deque<CodeBlock> openBlocks = new ArrayDeque<>();

    public void addCodeBlock(CodeBlock codeBlock) {
        // push adds at the head and poll takes from the head, so the block added last is removed
        // first.
        openBlocks.push(codeBlock);
    }

    /**
     * Drops the innermost open block, if any.
     */
    public void removeCodeBlock() {
        // poll returns null on an empty deque, so removing with nothing open does nothing.
        openBlocks.poll();
    }

    public boolean isEmpty() {
        return openBlocks.isEmpty();
    }
}
