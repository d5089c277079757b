package com.soldara.raven.service;

import java.util.Objects;

/**
 * A defect of a test run: the id of a local defect issue, or of a remote one with the id of its application.
 */
public class DefectReference {
    /**
     * Null for a local defect. Two local defects with the same id are therefore equal.
     */
    private final String appId;
    private final Long defectId;

    public DefectReference(String appId, Long defectId) {
        this.appId = appId;
        this.defectId = defectId;
    }

    /**
     * Null for a local defect.
     */
    public String getAppId() {
        return appId;
    }

    public Long getDefectId() {
        return defectId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DefectReference)) {
            return false;
        }
        DefectReference that = (DefectReference) o;
        // Objects.equals makes two null app ids equal, and a null app id unequal to a non-null
        // one.
        return Objects.equals(appId, that.appId) && Objects.equals(defectId, that.defectId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so references behave as set and map keys.
        return Objects.hash(appId, defectId);
    }
}
