package com.soldara.raven.cmj.status;

import com.botronsoft.cmj.spi.issue.IssueImportContext;

/**
 * Maps exported test run and test step status ids to the ids of the target instance, through the
 * mappings Configuration Manager recorded; an unmapped id (a native status) stays as it is.
 */
public final class StatusMapping {

    /**
     * These keys must match the keys the mappings were recorded under. Renaming one leaves every
     * status id unmapped.
     */
    public static final String TEST_RUN_STATUS_MAPPING_KEY = "test-run-status-id-mapping-key";
    public static final String TEST_STEP_STATUS_MAPPING_KEY = "test-step-status-id-mapping-key";

    private StatusMapping() {
    }

    public static int toStatusId(IssueImportContext context, int statusId) {
        return map(context, TEST_RUN_STATUS_MAPPING_KEY, statusId);
    }

    public static int toStepStatusId(IssueImportContext context, int statusId) {
        return map(context, TEST_STEP_STATUS_MAPPING_KEY, statusId);
    }

    private static int map(IssueImportContext context, String mappingKey, int statusId) {
        // Unmapped ids pass through: with 5 mapped to 12, 5 gives 12 and 7 stays 7. intValue keeps
        // only the low 32 bits of the mapped value.
        return context.getAppMappingContext().lookupMapping(mappingKey, (long) statusId)
                .map(Long::intValue)
                .orElse(statusId);
    }
}
