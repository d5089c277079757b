package com.soldara.raven.model;

import net.java.ao.Entity;

/**
 * Links a library step to one of its labels.
 */
public interface AutomatedStepLabel extends Entity {

    /**
     * One row per step and label pair; AutomatedStep.getAutomatedLabels reads through these rows.
     */
    AutomatedStep getAutomatedStep();
    void setAutomatedStep(AutomatedStep automatedStep);

    AutomatedLabel getAutomatedLabel();
    void setAutomatedLabel(AutomatedLabel automatedLabel);
}
