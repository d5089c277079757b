/*
 * Immutable JSON payload for one step result: its numeric id, status, linked defects, actual
 * result, comment, evidences and unique step id. The two collections are wrapped read-only at
 * construction, so callers of the getters cannot add or remove entries.
 */
package com.soldara.raven.appmigration.beans.testrun.iteration;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.appmigration.beans.testrun.MigrationEvidenceBean;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class StepBean {

    @JsonProperty
    private final int id;
    @JsonProperty
    private final String status;
    @JsonProperty
    private final Set<String> defects;
    @JsonProperty
    private final String actualResult;
    @JsonProperty
    private final String comment;
    @JsonProperty
    private final List<MigrationEvidenceBean> evidences;
    @JsonProperty
    private final String uniqueStepId;

    public StepBean(final int id, final String status, final Set<String> defects,
                    final String actualResult, final String comment, final List<MigrationEvidenceBean> evidences,
                    final String uniqueStepId) {
        this.id = id;
        this.status = status;
        // unmodifiableSet wraps the set without copying it, so later changes the caller makes to
        // the set passed in still show through. A null set throws NullPointerException here.
        this.defects = Collections.unmodifiableSet(defects);
        this.actualResult = actualResult;
        this.comment = comment;
        // Same view behaviour as defects: later changes to the caller's list show through, and a
        // null list makes construction fail.
        this.evidences = Collections.unmodifiableList(evidences);
        this.uniqueStepId = uniqueStepId;
    }

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public Set<String> getDefects() {
        return defects;
    }

    public String getActualResult() {
        return actualResult;
    }

    public String getComment() {
        return comment;
    }

    public List<MigrationEvidenceBean> getEvidences() {
        return evidences;
    }

    public String getUniqueStepId() {
        return uniqueStepId;
    }
}
