package com.soldara.raven.parameterizedtest.dataset.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The type information of a list parameter: the id of its list (null for a list of its own) and the
 * values it offers.
 */
public class ListParamBean extends IssueLinkHelper {

    private final Integer listId;
    private final List<String> values;

    public ListParamBean(Integer listId, List<String> values) {
        super(ParamType.LIST);
        this.listId = listId;
        // A null list gives an empty list that cannot be changed. Any other list is copied into a
        // new modifiable list.
        this.values = values == null ? Collections.emptyList() : new ArrayList<>(values);
    }

    public Integer getListId() {
        return listId;
    }

    public List<String> getValues() {
        return values;
    }
}
