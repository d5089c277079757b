package com.soldara.raven.service.search;

/**
 * Paging of issue searches that read many results: the first index, "no limit" (the host's
 * unlimited page size) and the batch size for bulk loads.
 */
public enum LuceneBulkPageSizes {
    START(0),
    UNLIMITED(-1),
    /**
     * Bulk loads read this many results per batch; START is the offset of the first batch.
     */
    LUCENE_BULK_PAGE_SIZE(1000);

    private final int value;

    LuceneBulkPageSizes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
