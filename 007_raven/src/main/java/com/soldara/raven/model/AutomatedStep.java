package com.soldara.raven.model;

import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;

/**
 * A Gherkin step of a project's step library, keyed by a long id.
 */
public interface AutomatedStep extends RawEntity<Long> {

    /**
     * A long auto-increment key of its own, instead of the int ID that Entity gives.
     */
    @AutoIncrement
    @NotNull
    @PrimaryKey("ID")
    long getID();

    @Indexed
    long getEntityId();
    void setEntityId(long entityId);

    @StringLength(StringLength.UNLIMITED)
    String getStep();
    @StringLength(StringLength.UNLIMITED)
    void setStep(String step);

    /**
     * The step text in upper case, for case-insensitive search.
     */
    @StringLength(StringLength.UNLIMITED)
    String getSearchableStep();
    @StringLength(StringLength.UNLIMITED)
    void setSearchableStep(String searchableStep);

    /**
     * Indexed, unlike the unlimited step text, so lookups go through this column.
     */
    @Indexed
    String getLookupHash();
    void setLookupHash(String lookupHash);

    /**
     * Read through AutomatedStepLabel rows: reverse names their getter back to this step, and
     * through names their getter to the label.
     */
    @ManyToMany(value = AutomatedStepLabel.class, reverse = "getAutomatedStep", through = "getAutomatedLabel")
    AutomatedLabel[] getAutomatedLabels();

    /**
     * All AutomatedStepIssue rows whose getAutomatedStep points at this step.
     */
    @OneToMany(reverse = "getAutomatedStep")
    AutomatedStepIssue[] getStepIssueReferences();
}
