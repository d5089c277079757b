package com.soldara.raven.appmigration.beans.preflight;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.appmigration.beans.PreFlightCheckType;
import com.soldara.raven.appmigration.beans.ProjectBean;

import java.util.Collections;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Result of one pre-flight link check: sample issues on each side of the links that leave the
 * selected projects, the projects they lie in and how many there are.
 */
@DoNotObfuscate
public class LinkBean {

    @JsonProperty
    private final PreFlightCheckType check;

    @JsonProperty
    private final boolean success;

    @JsonProperty
    private final Set<String> targetIssues;

    @JsonProperty
    private final Set<ProjectBean> targetProjects;

    /**
     * The counts are passed in on their own and are not derived from the sets. The sets hold
     * sample issues, so a count can be larger than its set.
     */
    @JsonProperty
    private final int targetCount;

    @JsonProperty
    private final Set<String> sourceIssues;

    @JsonProperty
    private final Set<ProjectBean> sourceProjects;

    @JsonProperty
    private final int sourceCount;

    /**
     * Nothing here checks that success agrees with the counts or sets. Every collection is stored
     * as the caller passed it.
     */
    public LinkBean(PreFlightCheckType check, boolean success, Set<String> targetIssues, Set<ProjectBean> targetProjects,
                    int targetCount, Set<String> sourceIssues, Set<ProjectBean> sourceProjects, int sourceCount) {
        this.check = check;
        this.success = success;
        this.targetIssues = targetIssues;
        this.targetProjects = targetProjects;
        this.targetCount = targetCount;
        this.sourceIssues = sourceIssues;
        this.sourceProjects = sourceProjects;
        this.sourceCount = sourceCount;
    }

    /**
     * A passed check gets immutable empty sets and zero counts. Adding to what the getters return
     * for such a bean throws UnsupportedOperationException.
     */
    public static LinkBean ok(PreFlightCheckType check) {
        return new LinkBean(check, true, Collections.emptySet(), Collections.emptySet(), 0,
                Collections.emptySet(), Collections.emptySet(), 0);
    }

    public PreFlightCheckType getCheck() {
        return check;
    }

    public boolean isSuccess() {
        return success;
    }

    public Set<String> getTargetIssues() {
        return targetIssues;
    }

    public Set<ProjectBean> getTargetProjects() {
        return targetProjects;
    }

    public int getTargetCount() {
        return targetCount;
    }

    public Set<String> getSourceIssues() {
        return sourceIssues;
    }

    public Set<ProjectBean> getSourceProjects() {
        return sourceProjects;
    }

    public int getSourceCount() {
        return sourceCount;
    }
}
