package com.soldara.raven.email.item;

import com.soldara.raven.email.model.StepChange;

/**
 * A step change as the field services build it for the step emails.
 */
public class EmailChangeItem extends StepChange {

    /**
     * Adds nothing to StepChange, so a List<EmailChangeItem> must be copied into a
     * List<StepChange>.
     */
    public EmailChangeItem(String name, String before, String after) {
        super(name, before, after);
    }
}
