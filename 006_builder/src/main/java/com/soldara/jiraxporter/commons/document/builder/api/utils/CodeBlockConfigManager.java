package com.soldara.jiraxporter.commons.document.builder.api.utils;

import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroConstants;

import java.util.Arrays;
import java.util.List;

/**
 * Knows the blocks of sheet templates: "#{for" and "#{if" end with "#{end}", "&{for" with
 * "&{end}".
 */
public final class CodeBlockConfigManager {

    private static final CodeBlockConfigManager INSTANCE = new CodeBlockConfigManager();

    /**
     * Order matters, because the first block whose start prefixes the cell wins. Two kinds share
     * "#{end}", so an end cell does not tell which kind it closes.
     */
    private final List<CodeBlock> codeBlocks = Arrays.asList(
            new CodeBlock(XporterMacroConstants.HASHTAG_FOR_PREFIX, "#{end}"),
            new CodeBlock(XporterMacroConstants.IF_PREFIX, "#{end}"),
            new CodeBlock(XporterMacroConstants.STATIC_FOR_PREFIX, "&{end}"));

    private CodeBlockConfigManager() {
    }

    public static CodeBlockConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * The block the cell opens, or null when it opens none.
     */
    public CodeBlock codeBlockLookUp(String cellValue) {
        // cellValue must not be null.
        return codeBlocks.stream().filter(block -> cellValue.startsWith(block.getStart())).findFirst().orElse(null);
    }

    /**
     * Whether the cell ends a block.
     */
    public boolean isEndBlock(String cellValue) {
        // Exact match only: "#{end} " with a trailing space does not end a block.
        return codeBlocks.stream().anyMatch(block -> block.getEnd().equals(cellValue));
    }
}
