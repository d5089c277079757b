// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

/** Called for each match of {@link Range#replace}; returns a {@link ReplaceAction}. */
public interface IReplacingCallback {
    int replacing(ReplacingArgs args) throws Exception;
}
