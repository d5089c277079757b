package com.soldara.raven.model;

import java.util.Date;

import net.java.ao.Entity;

/**
 * One entry of the activity of a test run: who did which action, on which sub element, when.
 */
public interface ActivityEntry extends Entity {

    /**
     * Each entry holds the foreign key to its run; a run's entries are found through this column.
     */
    TestRun getTestRun();
    void setTestRun(TestRun testRun);

    /**
     * The TestRunActivityType name.
     */
    String getAction();
    void setAction(String action);

    String getSubElement();
    void setSubElement(String subElement);

    String getAuthor();
    void setAuthor(String author);

    Date getCreated();
    void setCreated(Date created);
}
