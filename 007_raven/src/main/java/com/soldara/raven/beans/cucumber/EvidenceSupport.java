package com.soldara.raven.beans.cucumber;

import java.util.List;

/**
 * Shared base so that hooks and steps both carry the report's embeddings list.
 */
public abstract class EvidenceSupport {
    private List<EmbeddingBean> embeddings;

    public List<EmbeddingBean> getEmbeddings() {
        return embeddings;
    }

    public void setEmbeddings(List<EmbeddingBean> embeddings) {
        this.embeddings = embeddings;
    }
}
