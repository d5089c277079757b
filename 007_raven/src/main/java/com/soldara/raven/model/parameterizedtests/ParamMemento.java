package com.soldara.raven.model.parameterizedtests;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;

/**
 * DB model for named parameter and its value.
 * It keeps a record of a parameter that was used for an iteration of a run of an entity
 * (Test Step, Scenario, etc), designated by the <code>name</code>, while its value says
 * what's the value of that parameter.
 */
@Preload
public interface ParamMemento extends RawEntity<Long> {

    /**
     * One name/value pair recorded for an iteration or call.
     */
    String ID = "ID";
    String NAME = "NAME";
    String VALUE = "VALUE";

    @AutoIncrement
    @NotNull
    @PrimaryKey(ID)
    long getID();

    /**
     * Indexed so mementos can be looked up by parameter name.
     */
    @NotNull
    @Indexed
    String getName();
    void setName(String name);

    /**
     * The length annotation is on the setter and the value may be null.
     */
    String getValue();
    @StringLength(StringLength.UNLIMITED)
    void setValue(String value);
}
