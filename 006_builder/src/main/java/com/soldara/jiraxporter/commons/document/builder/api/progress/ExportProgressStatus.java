package com.soldara.jiraxporter.commons.document.builder.api.progress;

import java.util.Arrays;
import java.util.List;

/**
 * The states of an export process.
 */
public enum ExportProgressStatus {
    PROCESSING, SAVING, FINISHED, ABORTED;

    /**
     * The states of a process that has not ended yet.
     */
    public static List<ExportProgressStatus> running() {
        // FINISHED and ABORTED are the end states. A new state that has not ended belongs in this
        // list as well.
        return Arrays.asList(PROCESSING, SAVING);
    }
}
