package com.soldara.raven.parameterizedtest.list.bean;

import com.soldara.raven.model.parameterizedtests.ParamTestListOptDBBean;

/**
 * One option of a parameter value list: its id (-1 when not stored), value and rank.
 */
public class ParamListOptionBean {

    private final long id;
    private final String value;
    private final int rank;

    public ParamListOptionBean(long id, String value, int rank) {
        this.id = id;
        this.value = value;
        this.rank = rank;
    }

    public ParamListOptionBean(ParamTestListOptDBBean option) {
        // A stored option without a rank gets rank 0.
        this(option.getID(), option.getValue(), option.getRank() == null ? 0 : option.getRank());
    }

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public int getRank() {
        return rank;
    }
}
